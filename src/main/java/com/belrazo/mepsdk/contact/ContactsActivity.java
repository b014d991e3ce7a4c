/*
 * The factory builds the intent, and onCreate adds a ContactsFragment to the container only on a
 * fresh start.
 */
package com.belrazo.mepsdk.contact;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talmelor.pestdaily.R;

import app.contacts.ContactsFragment;
import app.ui.base.BaseFragmentHostActivity;

/**
 * The contacts list on its own screen.
 */
public class ContactsActivity extends BaseFragmentHostActivity {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ContactsActivity.class);
        // An activity started from an application context needs FLAG_ACTIVITY_NEW_TASK. Activity
        // callers keep their own task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // After recreation the fragment manager restores the earlier fragment, so adding another
        // would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new ContactsFragment(), "ContactsFragment")
                    .commit();
        }
    }
}
