/*
 * Runs a portal-URL retrieval flow in one fragment container: RetrievePortalUrlFragment first,
 * then a VerifyCodeFragment for the entered contact, then YourPortalsFragment listing the portals
 * reported by the code page's CodeSentListener. onLoginFinished restarts the flow at the retrieval
 * page and runs both on a fresh create and for every new intent. Back finishes from the retrieval
 * page and returns there from the portals page.
 */
package com.belrazo.mepwl.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talmelor.pestdaily.R;
import com.belrazo.mepsdk.profile.password.VerifyCodeFragment;

import java.util.ArrayList;
import java.util.List;

import app.ui.base.BaseActivity;

public class PortalUrlHelpActivity extends BaseActivity implements LoginView {

    private void popAllFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reads the count once and pops that many entries one at a time, leaving the back stack
        // empty.
        int count = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            fragmentManager.popBackStackImmediate();
        }
    }

    private void popFragmentToTag(String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(tag, 0);
    }

    @Override
    public void onLoginFinished() {
        FragmentManager fmgr = getSupportFragmentManager();
        fmgr.getBackStackEntryCount();
        Fragment f = fmgr.findFragmentByTag("RetrievePortalUrlFragment");
        FragmentTransaction tx = fmgr.beginTransaction();
        // If a retrieval page already exists, the whole back stack is popped before a new one is
        // added, so repeated calls start over.
        if (f != null) {
            popAllFragments();
        }
        tx.add(R.id.fragment_container, RetrievePortalUrlFragment.Factory.create(), "RetrievePortalUrlFragment")
            .addToBackStack("RetrievePortalUrlFragment")
            .commit();
    }

    @Override
    public void onCredentialsReady(String account, String contact, boolean isEmail) {
        // Replaces any existing code page with a new one for this account and contact. When the
        // code is sent, the listener opens the portals page with the contact and the returned
        // portal list.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentByTag(VerifyCodeFragment.TAG27);
        FragmentTransaction tx = fragmentManager.beginTransaction();
        if (f != null) {
            tx.remove(f);
        }
        tx.add(R.id.fragment_container,
                        VerifyCodeFragment.newInstanceWithContact(account, contact, isEmail, new VerifyCodeFragment.CodeSentListener() {
                            @Override
                            public void onCodeSentTo(List<String> portals) {
                                showYourPortalsPage(contact, isEmail, portals);
                            }
                        }),
                        VerifyCodeFragment.TAG27)
            .addToBackStack(VerifyCodeFragment.TAG27)
            .commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fmgr = getSupportFragmentManager();
        Fragment top = fmgr.findFragmentById(R.id.fragment_container);
        if (top instanceof RetrievePortalUrlFragment) {
            finish();
        } else if (top instanceof YourPortalsFragment) {
            // Flag 0 keeps the retrieval entry, so back from the portals page lands on the
            // retrieval page rather than the code page.
            popFragmentToTag("RetrievePortalUrlFragment");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portal_url_help);
        if (savedInstanceState == null) {
            onLoginFinished();
        } else if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VerifyCodeFragment) {
            // A restored code page has lost its CodeSentListener, so it goes back to the retrieval page.
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onLoginFinished();
    }

    public void showYourPortalsPage(String username, boolean isEmail, List<String> portals) {
        FragmentManager fmgr = getSupportFragmentManager();
        Fragment f = fmgr.findFragmentByTag("YourPortalsFragment");
        // Shown once: a second report while the page exists is ignored. replace removes the code
        // page from the container, and commitAllowingStateLoss lets the commit run even after the
        // activity state was saved, where commit would throw.
        if (f == null) {
            f = YourPortalsFragment.newInstance(username, isEmail, new ArrayList<>(portals));
            fmgr.beginTransaction()
                .replace(R.id.fragment_container, f, "YourPortalsFragment")
                .addToBackStack("YourPortalsFragment")
                .commitAllowingStateLoss();
        }
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, PortalUrlHelpActivity.class);
    }
}
