package signup;

import app.meet3.ResultListener;

import app.model.OrgConfig;

import app.sync.SessionManager;

/**
 * Chooses between submitting directly and asking for terms, based on the organisation's terms-skip
 * flag.
 */
class AccountCheckCallback implements ResultListener<OrgConfig> {

    final SignUpFragment signUpFragment;

    AccountCheckCallback(SignUpFragment signUpFragment) {
        this.signUpFragment = signUpFragment;
    }

    @Override
    public void onSuccess(OrgConfig result) {
        boolean termsSkipped = result.isTermsOfServiceSkipped();
        if (termsSkipped) {
            signUpFragment.submitSignUp();
        } else {
            // Ask the user to agree to the terms first
            signUpFragment.showTermsDialog();
        }
    }

    @Override
    public void onError2(int errorCode, String errorMsg) {
        // Just use cached data if we can
        boolean termsSkipped = SessionManager.getInstance().getMessageCache().getOrgConfig().isTermsOfServiceSkipped();
        if (termsSkipped) {
            signUpFragment.submitSignUp();
        } else {
            // Ask the user to agree to the terms first
            signUpFragment.showTermsDialog();
        }
    }
}
