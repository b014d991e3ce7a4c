package com.belrazo.mepwl.password;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import app.ui.SendResetLinkFragment;
import app.ui.base.BaseActivity2;

/**
 * "Forgot password" screen: shows SendResetLinkFragment for the portal the user was signing in to
 * ("domain").
 */
public class ForgotPasswordActivity extends BaseActivity2 {
    public static Intent createIntent(Context context, String domain) {
        return new Intent(context, ForgotPasswordActivity.class).putExtra("domain", domain);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), SendResetLinkFragment.newInstance(getIntent().getStringExtra("domain")))
                    .commit();
        }
    }
}
