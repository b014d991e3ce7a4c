/*
 * Hosts the Contact Us screen, passing an optional domain from the intent into a single
 * ContactUsFragment.
 */
package com.belrazo.mepwl.contactus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.talmelor.pestdaily.R;

import app.contactus.ContactUsFragment;

import app.ui.base.BaseFragmentHostActivity;

/**
 * Activity for Contact Us.
 */
public class ContactUsActivity extends BaseFragmentHostActivity {

    /**
     * A null domain is still put as an extra, so getStringExtra returns null and the fragment
     * receives null.
     */
    public static Intent createIntent(Context context, @Nullable String domain) {
        Intent intent = new Intent(context, ContactUsActivity.class);
        intent.putExtra("domain", domain);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wl_activity_contact_us);
        FragmentManager fm = getSupportFragmentManager();
        // Skipped when the container already holds a fragment, as after the system restores one on
        // recreation, so a second copy is not added.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            ContactUsFragment mainFragment = ContactUsFragment.newInstance(getIntent().getStringExtra("domain"));
            fm.beginTransaction().add(R.id.fragment_container, mainFragment, "ContactUsFragment").commit();
        }
    }
}
