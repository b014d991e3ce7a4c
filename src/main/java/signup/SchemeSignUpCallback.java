/*
 * Resumes sign-up after MepClient.unlink finishes. On success it opens MoxoSchemeActivity's
 * pending-text login for the fragment's domain, passing the org info and the three strings from
 * the constructor in their stored order. On error it shows the fragment's failed-operation alert.
 */
package signup;

import com.belrazo.mepwl.integration.MoxoSchemeActivity;

import app.model.OrgInfo;

import app.ui.listener.ResultCallback;

class SchemeSignUpCallback implements ResultCallback<Void> {

    final SignUpFragment signUpFragment;
    final OrgInfo orgConfig;
    final String email;
    final String phone;
    final String qrToken;

    SchemeSignUpCallback(SignUpFragment signUpFragment, OrgInfo orgConfig, String email, String phone, String qrToken) {
        this.signUpFragment = signUpFragment;
        this.orgConfig = orgConfig;
        this.email = email;
        this.phone = phone;
        this.qrToken = qrToken;
    }

    @Override
    public void onSuccess(Void aVoid) {
        MoxoSchemeActivity.navigateToLoginWithPendingText(signUpFragment.domain, orgConfig, email, phone, qrToken);
    }

    @Override
    public void onError(int i, String s) {
        signUpFragment.onRequestFailed();
    }
}
