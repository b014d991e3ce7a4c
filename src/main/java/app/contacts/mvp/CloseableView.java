/*
 * Declares a view contract that adds a close request to the base view.
 */
package app.contacts.mvp;

import app.ui.base.BaseView;

public interface CloseableView extends BaseView {

    void close();
}
