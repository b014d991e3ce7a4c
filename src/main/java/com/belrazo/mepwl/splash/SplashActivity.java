package com.belrazo.mepwl.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import app.res.MepClient;
import app.res.MepClientInternal;

/**
 * The launcher screen: a linked (logged-in) user goes on to the main window, anyone else to
 * onboarding (login and sign-up).
 */
public class SplashActivity extends AppCompatActivity {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As on the onboarding screen, the session is set up before the linked check reads it.
        MepClientInternal.initSession();
        if (MepClient.isLinked()) {
            MepClientInternal.showMepDefault(this);
        } else {
            startActivity(OnBoardingActivity.createLogoutIntent(this, false));
        }
        finish();
    }
}
