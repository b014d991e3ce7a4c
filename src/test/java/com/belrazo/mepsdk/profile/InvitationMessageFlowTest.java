/*
 * The test opens the details from the last main tab, then runs the editor twice through send. Each
 * round first checks the text the editor opens with, so every round proves what the previous one
 * stored. The details screen is kept in a field so that send can return the driver to it once the
 * editor finishes. open then reaches the editor again from there.
 */
package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Linked accounts in the profile's details open the invitation message: a message sent is kept and
 * shown again next time, a second one replaces it; the message unchanged can't be sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class InvitationMessageFlowTest {
    private AppDriver d;
    /**
     * Set once before any send or open call, which rely on it to return to and start from.
     */
    private Activity details;

    @Test
    public void invitationMessageKeptAndReplaced() throws Exception {
        d = new AppDriver().start();
        d.signUp("ann@example.com", "Ann Lee");
        TabLayout tabs = d.view("main_tabs");
        // Picked by position, the last tab, not by its label.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        d.click("details_view");
        details = d.activity;
        d.screenshot("profile_details");

        // The first round expects an empty editor, since nothing was sent yet; the second expects
        // the first message.
        send("", "Welcome to Pest Daily!");
        send("Welcome to Pest Daily!", "Hello from Ann's team");
        open();
        assertEquals("Hello from Ann's team", d.text("editInput"));
        // The text as stored, unchanged, leaves send off.
        assertFalse(sendItem().isEnabled());
    }

    /** Opens the message, checks what it holds, types the new one and sends it. */
    private void send(String shown, String message) throws Exception {
        open();
        assertEquals(shown, d.text("editInput"));
        assertFalse(sendItem().isEnabled());
        d.type("editInput", message);
        // Send turns on only once the text differs from what the editor opened with.
        assertTrue(sendItem().isEnabled());
        d.screenshot("invitation_message");
        // Goes through the menu's action path; it returns true only if the item was handled.
        assertTrue(d.<MaterialToolbar>view("editToolbar").getMenu().performIdentifierAction(R.id.menuSend, 0));
        d.idle();
        assertTrue(d.activity.isFinishing());
        // Back on the details screen, so the next open clicks its row.
        d.returnTo(details);
    }

    private void open() {
        d.click("linked_accounts_row");
        assertEquals(d.app.getString(R.string.invitationMessageTitle), d.text("editTitle"));
    }

    private android.view.MenuItem sendItem() {
        return d.<MaterialToolbar>view("editToolbar").getMenu().findItem(R.id.menuSend);
    }
}
