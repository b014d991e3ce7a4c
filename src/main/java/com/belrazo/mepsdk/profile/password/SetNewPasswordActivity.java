/*
 * Hosts a ChangePasswordFragment built from the domain and token extras that start() puts on the
 * intent. The fragment's completion callback closes the activity.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talmelor.pestdaily.R;

import app.ui.base.BaseFragmentHostActivity;

/**
 * Reset-password link: the user enters a new password, which is set with the link's token on the
 * link's domain.
 */
public class SetNewPasswordActivity extends BaseFragmentHostActivity {

    /**
     * The activity is used as the context, so the intent needs no new-task flag.
     */
    public static void start(Activity activity, String domain, String token) {
        Intent intent = new Intent(activity, SetNewPasswordActivity.class);
        intent.putExtra("domain", domain);
        intent.putExtra("token", token);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // On recreation the restored fragment is kept instead of a second one being added.
        if (savedInstanceState != null) {
            return;
        }
        // A missing extra reaches the fragment as null.
        ChangePasswordFragment fragment = ChangePasswordFragment.newInstanceForToken(getIntent().getStringExtra("domain"),
                getIntent().getStringExtra("token"), changed -> finish());
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment, "ChangePasswordFragment")
                .commit();
    }
}
