/*
 * Runs the password change as two fragments in one container. onCreate adds a VerifyCodeFragment
 * for the user's email, or for the phone number when the email is empty. When that fragment
 * reports success, showChangePassword replaces it with a ChangePasswordFragment carrying the same
 * contact, the verified code and the action type. That fragment's completion callback finishes the
 * activity. The action type passes unchanged from the intent extra to both fragments.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.talmelor.pestdaily.R;

import app.model.Member;
import app.sync.SessionManager;
import app.ui.base.BaseFragmentHostActivity;

/**
 * Sets (1000) or changes (2000) the signed-in user's password: a code is sent to the user's email,
 * or phone when there is no email, and once verified the new password is entered.
 */
public class ChangePasswordActivity extends BaseFragmentHostActivity {

    public static Intent createIntent(Context context, int actionType) {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        intent.putExtra("arg_change_password_action_type", actionType);
        // An Application context has no task of its own, so the screen needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // On recreation the fragment manager restores the fragment already shown, so adding one
        // again would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        // An intent without the extra is treated as 2000.
        final int actionType = getIntent().getIntExtra("arg_change_password_action_type", 2000);
        Member me = SessionManager.getInstance().getCurrentUser();
        final String email = me.getEmail();
        // A null or empty email picks the phone path. For example, email "" with a phone number
        // set gives the phone instance, and contact holds that number.
        final boolean isPhoneNumber = TextUtils.isEmpty(email);
        final String contact = isPhoneNumber ? me.getPhoneNumber() : email;
        // The lambda captures contact, isPhoneNumber and actionType, so the second step uses the
        // values picked here. Of the callback's own arguments it uses only the verification code.
        VerifyCodeFragment.VerifySuccessListener callback = (groupObject, verificationCode, member) ->
                showChangePassword(contact, verificationCode, isPhoneNumber, actionType);
        Fragment fragment = isPhoneNumber
                ? VerifyCodeFragment.newPhoneInstance(null, contact, null, actionType, true, callback)
                : VerifyCodeFragment.newEmailInstance(null, contact, null, actionType, true, callback);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment, VerifyCodeFragment.TAG27)
                .commit();
    }

    private void showChangePassword(String contact, String verificationCode, boolean isPhoneNumber, int actionType) {
        // The fragment gets the verified code and the same contact, so the password is set against
        // what was just verified.
        ChangePasswordFragment fragment = ChangePasswordFragment.newInstance(null, contact, verificationCode,
                isPhoneNumber, true, actionType, changed -> finish());
        // replace takes the verify-code fragment out of the container, and the transaction is not
        // added to the back stack.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, "ChangePasswordFragment")
                .commit();
    }
}
