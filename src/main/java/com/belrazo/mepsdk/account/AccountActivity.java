/*
 * Hosts the account flow in one fragment container, starting with SwitchAccountFragment and moving
 * to EditAccountFragment once the SimpleCallback onComplete fires. Back from the edit screen
 * returns to the switch screen, and back from anywhere else leaves the activity.
 */
package com.belrazo.mepsdk.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.account.SimpleCallback;
import app.ui.base.BaseFragmentHostActivity;
import app.res.IdRes;
import app.res.LayoutRes;

public class AccountActivity extends BaseFragmentHostActivity implements SimpleCallback {

    public static void start(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        context.startActivity(intent);
    }

    /**
     * Uses replace rather than add so the container holds one fragment, and the tag lets it be
     * found again.
     */
    public void showSwitchAccountFragment() {
        FragmentManager fm = getSupportFragmentManager();
        SwitchAccountFragment fragment = SwitchAccountFragment.newInstance();
        fm.beginTransaction().replace(IdRes.fragment_container, fragment, "SwitchAccountFragment").commit();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
        if (fragment instanceof SwitchAccountFragment) {
            super.onBackPressed();
        } else if (fragment instanceof EditAccountFragment){
            showSwitchAccountFragment();
        } else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_account);
        // Runs only on first creation, because after recreation the FragmentManager restores the
        // current fragment and adding one here would replace it.
        if (savedInstanceState == null) {
            showSwitchAccountFragment();
        }
    }

    @Override
    public void onComplete() {
        FragmentManager fm = getSupportFragmentManager();
        EditAccountFragment fragment = EditAccountFragment.newInstance();
        fm.beginTransaction().replace(IdRes.fragment_container, fragment, "EditAccountFragment").commit();
    }
}
