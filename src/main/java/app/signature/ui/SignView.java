/*
 * Callback the presenter invokes when the tracked document is deleted.
 */
package app.signature.ui;

import app.ui.base.BaseView;

public interface SignView extends BaseView {
    void showConfirmDialog();
}
