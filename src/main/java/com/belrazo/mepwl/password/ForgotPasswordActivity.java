/*
 * Hosts the forgot-password flow in one code-built container. SendResetLinkFragment is shown first
 * for the intent's "domain". When it reports through onSendResetLink, a phone or email
 * verification screen replaces it on the back stack. The verified code then opens
 * ChangePasswordFragment, and a successful change finishes the activity. The two sign-up callbacks
 * do nothing here.
 */
package com.belrazo.mepwl.password;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.mepsdk.profile.password.ChangePasswordFragment;
import com.belrazo.mepsdk.profile.password.VerifyCodeFragment;

import app.model.BizGroupMember;
import app.ui.AuthNavigator;
import app.ui.SendResetLinkFragment;
import app.ui.base.BaseFragmentHostActivity;

/**
 * "Forgot password" screen: shows SendResetLinkFragment for the portal the user was signing in to
 * ("domain"); once the code is sent (AuthNavigator.onSendResetLink), the code is checked and the new
 * password set with it (reset password: verify action 800, password action 1000).
 */
public class ForgotPasswordActivity extends BaseFragmentHostActivity implements AuthNavigator {
    /**
     * The generated id of the fragment container. It is saved and restored so that, after
     * recreation, every replace targets the same container the restored fragments live in.
     */
    private int containerId;

    public static Intent createIntent(Context context, String domain) {
        return new Intent(context, ForgotPasswordActivity.class).putExtra("domain", domain);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // After recreation the saved id is reused. If the saved state lacks it, a fresh id is
        // generated.
        container.setId(containerId = savedInstanceState != null
                ? savedInstanceState.getInt("containerId", View.generateViewId())
                : View.generateViewId());
        setContentView(container);
        // Only the first creation adds the first screen; afterwards the fragment manager restores
        // it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), SendResetLinkFragment.newInstance(getIntent().getStringExtra("domain")))
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("containerId", containerId);
    }

    @Override
    public void onSendResetLink(String domain, String account, boolean isPhoneNum, boolean isResendEmail) {
        // On success the verification screen is replaced by the change-password screen, which gets
        // the verified code. This transaction is not on the back stack. The change callback closes
        // the whole activity.
        VerifyCodeFragment.VerifySuccessListener verified = (org, verificationCode, member) ->
                getSupportFragmentManager().beginTransaction()
                        .replace(containerId, ChangePasswordFragment.newInstance(domain, account, verificationCode, isPhoneNum,
                                false, 1000, changed -> finish()))
                        .commit();
        // isPhoneNum picks the phone or email verification variant. The back stack entry lets Back
        // return to the send-reset-link screen.
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, isPhoneNum
                        ? VerifyCodeFragment.newPhoneInstance(domain, account, null, 800, isResendEmail, verified)
                        : VerifyCodeFragment.newEmailInstance(domain, account, null, 800, isResendEmail, verified))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onSignUpWithObject(String domain, BizGroupMember member, boolean isPhoneNum, String verificationCode) {
        // Sign-up is not started from this screen.
    }

    @Override
    public void onSignUpWithAccount(String domain, String account, boolean isPhoneNum, String verificationCode, String country) {
        // Sign-up is not started from this screen.
    }
}
