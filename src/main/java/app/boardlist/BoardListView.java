/*
 * Screen contract the presenter drives: a binder list, one loaded binder, or an error code with
 * message.
 */
package app.boardlist;

import java.util.Collection;

import app.model.UserBinder;

import app.ui.base.BaseView;

public interface BoardListView extends BaseView {
    void showError(int errorCode, String message);

    void showBinders(Collection<UserBinder> binders);

    void showBinder(UserBinder binder);
}
