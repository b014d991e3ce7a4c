package app.contactedit;

import app.model.Member;
import app.ui.base.BaseView;

/**
 * View of the profile edit screen: shows the account, and the outcome of a save.
 */
public interface AccountView extends BaseView {

    void showAccount(Member member);

    void onSuccess();

    void showUpdateError(int code);
}
