/*
 * Callbacks the quick-link presenter uses to report pin changes, link creation and rejected
 * uploads.
 */
package com.belrazo.mepsdk.quicklink;

import app.model.Board;
import app.ui.base.BaseView;

public interface QuickLinkView extends BaseView {

    void onPinUpdated(boolean pinned);

    void onQuickLinkCreated(Board board);

    void onAccessDenied();

    void onEditDenied();

}
