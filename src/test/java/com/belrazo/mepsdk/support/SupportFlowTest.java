/*
 * A single Robolectric test signs Ann up, opens help and support from the last main tab, types a
 * message and checks the mail intent the send button starts. The support address is set through
 * the SDK core before sign-up, and a mail activity with a mailto SENDTO filter is registered, so
 * the intent has an activity to resolve to. Robolectric records started intents instead of
 * launching them, so the check reads the next started intent from the application shadow, and no
 * mail app runs.
 */
package com.belrazo.mepsdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.contacts.Org;
import app.kit.ApplicationDelegate;

/** From the profile, help and support: a message goes by mail to the org's support address. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SupportFlowTest {

    @Test
    public void messageToSupport() throws Exception {
        AppDriver d = new AppDriver().start();
        // The org admin names the org's support contact.
        MxBinderSdkCoreWrapper.setSupportEmail(
                ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret(), "help@pestdaily.portal.example");
        // The device has a mail app.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // Action, mailto scheme and the DEFAULT category together match an implicit SENDTO intent;
        // implicit activity starts only resolve to filters that carry DEFAULT.
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        Org.signUp(d, "ann@example.com", "Ann Lee");
        // The component is added to the package manager before its filter, since the filter is
        // attached to an activity the package manager already knows.
        shadowOf(d.app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(d.app.getPackageManager()).addIntentFilterForActivity(mail, mailto);

        TabLayout tabs = d.view("main_tabs");
        // Selecting by tab count minus one reaches the last tab however many tabs come before it;
        // idle lets the switch settle before the click.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        d.click("support_view");
        assertTrue(String.valueOf(d.activity), d.activity instanceof SupportActivity);
        d.type("support_message", "The calendar shows no meetings");
        d.screenshot("support");
        // performClick returns true only when a click listener ran, so this also checks that the
        // button is wired.
        assertTrue(d.view("support_send").performClick());
        Intent sent = shadowOf(d.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The address set at the top comes back as the intent's data, with the scheme the filter
        // matches.
        assertEquals("mailto:help@pestdaily.portal.example", String.valueOf(sent.getData()));
        assertEquals("The calendar shows no meetings", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
