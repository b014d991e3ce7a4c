/*
 * Handles the result of logging out a signed-in account so that another account can sign up. The
 * callback keeps the fragment, the new org info and three strings, and passes them unchanged, in
 * constructor order, to MoxoSchemeActivity. If no account is left after logout, it opens the
 * pending-text login screen. If the account was deleted or another account became current, it
 * opens join-with-code. On error it only shows the fragment's failure alert.
 */
package signup;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;

import app.model.AccountEntity;
import app.model.OrgInfo;

class SchemeLoginCallback implements AccountManager.AccountOperationListener {

    final SignUpFragment signUpFragment;
    final OrgInfo orgConfig;
    final String email;
    final String phone;
    final String qrToken;

    SchemeLoginCallback(SignUpFragment signUpFragment, OrgInfo orgConfig, String email, String phone, String qrToken) {
        this.signUpFragment = signUpFragment;
        this.orgConfig = orgConfig;
        this.email = email;
        this.phone = phone;
        this.qrToken = qrToken;
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        signUpFragment.onRequestFailed();
    }

    @Override
    public void onAccountDeleted(AccountEntity entity) {
        MoxoSchemeActivity.navigateToJoinWithCode(signUpFragment.domain, orgConfig, email, phone, qrToken, false);
    }

    @Override
    public void onNoAccountLeft(AccountEntity entity) {
        MoxoSchemeActivity.navigateToLoginWithPendingText(signUpFragment.domain, orgConfig, email, phone, qrToken);
    }

    @Override
    public void onAccountSwitched(AccountEntity removed, AccountEntity current) {
        MoxoSchemeActivity.navigateToJoinWithCode(signUpFragment.domain, orgConfig, email, phone, qrToken, false);
    }
}
