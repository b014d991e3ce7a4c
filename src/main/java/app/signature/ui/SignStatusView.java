/*
 * Lets the presenter reload the signee list or report the document deleted.
 */
package app.signature.ui;

import app.ui.base.BaseView;

public interface SignStatusView extends BaseView {
    void refreshSignees();

    void showConfirmDialog();
}
