/*
 * Callbacks the web note presenter uses to report failures and editor type updates.
 */
package com.belrazo.binder.ui.webnote;

import app.ui.base.BaseView;

public interface WebNoteView extends BaseView {
    void showError(int errorCode, String message);
    void showAutoSaveError();
    void onEditorTypeUpdated();
}
