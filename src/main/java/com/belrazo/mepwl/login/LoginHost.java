package com.belrazo.mepwl.login;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import app.data.PortalAccount;
import app.model.BizGroupMember;
import signup.SignupData;

/**
 * The activity hosting the login and sign-up fragments: each step asks it to show the next
 * screen, passing its arguments and its own title as the next screen's "previous page".
 */
public interface LoginHost {
    void showPendingUserPromptFragment(SignupData signupData, BizGroupMember inviter);

    void showInvalidUserTypeFragment(SignupData signupData);

    void showExistingUserSignupFragment(SignupData signupData);

    void showPwdLoginFragment(Bundle bundle, String previousPageTag);

    void showConfirmSignupFragment(Bundle bundle, SignupData signupData, BizGroupMember inviter, String previousPageTag);

    void showV8ConfirmSignupFragment(Bundle bundle, SignupData signupData, BizGroupMember inviter);

    void showVerifyVerificationCodeFragment(Bundle bundle, int verifyType, LoginData loginData, SignupData signupData);

    void showSingleOrgLoginFragment(Bundle bundle, String previousPageTag);

    void showGlobalLoginFragment(Bundle bundle, boolean forceShow);

    void showV8SamlSsoLoginFragment(Bundle bundle, String previousPageTag);

    void showSamlSsoLoginFragment(Bundle bundle, String previousPageTag);

    void showPortalListFragment(Bundle bundle, LoginData loginData, List<PortalAccount> transferredAccounts);

    void showInputPortalUrlFragment(Bundle bundle, String previousPageTag);

    void dispatchResult(int requestCode, int resultCode, Bundle data);

    void openSsoLoginUrl(Uri uri);
}
