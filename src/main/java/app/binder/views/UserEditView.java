/*
 * View contract that learns whether the name save succeeded.
 */
package app.binder.views;

import app.ui.base.BaseView;

public interface UserEditView extends BaseView {

    void onSaveResult(boolean success);
}
