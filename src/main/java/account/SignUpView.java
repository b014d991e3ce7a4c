package account;

import java.util.List;

import app.model.BizGroupMember;
import app.ui.base.BaseView;

/**
 * The view of the verification-code step: it shows the code entry, the suggested orgs, the
 * account found for the code, and the outcome.
 */
public interface SignUpView extends BaseView {
    void showLoading();

    void hideLoading();

    void showSignUpForm();

    void showCodeInput();

    void showSuccess();

    void showNextStep();

    void showSuggestions(List<String> paths);

    void showAccountInfo(String newVersionToken, BizGroupMember member);

    void onSignUpSuccess();

    void onCodeSent();

    void showError(int code);
}
