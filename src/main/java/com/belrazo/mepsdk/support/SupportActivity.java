/*
 * Shows a screen hosting one ContactSupportFragment and passes it a tip-off flag, which launch
 * stores as an intent extra and onCreate reads back.
 */
package com.belrazo.mepsdk.support;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui.base.BaseFragmentHostActivity;

import app.res.IdRes;
import app.res.LayoutRes;

import supportui.ContactSupportFragment;

public class SupportActivity extends BaseFragmentHostActivity {

    public static void launch(Context context, boolean isTipOffEnabled) {
        Intent intent = new Intent(context, SupportActivity.class);
        intent.putExtra("tip_off_enabled", isTipOffEnabled);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_support);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("ContactSupportFragment");
        boolean isTipOffEnabled = false;
        // The flag stays false when the extra is absent, as when the activity is started other
        // than through launch.
        if (null != getIntent()) {
            isTipOffEnabled = getIntent().getBooleanExtra("tip_off_enabled", false);
        }

        // After recreation the fragment manager has already restored the fragment under this tag,
        // so a new one is added only on first creation; without the check each configuration
        // change would add another copy.
        if (fragment == null) {
            fragment = ContactSupportFragment.newInstance(isTipOffEnabled);
            fragmentManager.beginTransaction().add(IdRes.fragment_container, fragment, "ContactSupportFragment").commit();
        }
    }
}
