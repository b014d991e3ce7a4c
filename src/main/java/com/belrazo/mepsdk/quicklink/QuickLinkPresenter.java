/*
 * Presenter contract for the quick-link screen: it toggles a chat pin, creates a quick link as a
 * file in a binder, and opens a shared chat URL.
 */
package com.belrazo.mepsdk.quicklink;

import app.model.Folder;
import app.model.UserBinder;
import app.ui.base.Presenter;

public interface QuickLinkPresenter extends Presenter<QuickLinkView, String> {

    void updatePin(String boardId, String pin, boolean checked, String sessionId);

    void createQuickLink(UserBinder binder, Folder folder, String url, String thumbnail, long lastModified, long fileSize, String fileName,
                         String messageId);

    void shareQuickLink(String chatUrl);
}
