package com.belrazo.mepsdk.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.contacts.Org;

/**
 * Invitations: from the main screen's menu Ann invites two clients, each becomes her contact and
 * the chat with them opens; an email that is in use already is said so on the form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class InvitationFlowTest {

    @Test
    public void inviteTwoClients() throws Exception {
        AppDriver d = Org.signUp("ann@example.com", "Ann Lee");
        Org.register("bob@example.com", "Bob", "Stone");
        Activity main = d.activity;

        assertChatOpened(invite(d, "Dan Field", "dan@example.com"), d);
        d.activity = main;
        assertChatOpened(invite(d, "Eve Moss", "eve@example.com"), d);

        d.activity = main;
        invite(d, "Bob Stone", "bob@example.com");
        assertNull(shadowOf(d.app).getNextStartedActivity());
        TextInputLayout email = d.view("email_input_layout");
        assertEquals(d.app.getString(R.string.email_already_in_use), String.valueOf(email.getError()));

        d.activity = main;
        TabLayout tabs = d.view("main_tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        d.click("contacts_item");
        List<String> contacts = Org.titles(d.view("contact_list"), R.id.txv_title);
        assertTrue(contacts.toString(), contacts.contains("Dan Field") && contacts.contains("Eve Moss"));
    }

    /** The invite screen closed and opened the chat with the client (the chat screen itself is the conversations' job). */
    private static void assertChatOpened(Activity invite, AppDriver d) {
        assertTrue(invite.isFinishing());
        Intent chat = shadowOf(d.app).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertNotNull(chat.getBundleExtra("primary_fragment_args").getParcelable("UserBinderVO"));
    }

    /** The menu's "invite a client", the form filled in, and its Invite item; the invite screen. */
    private static Activity invite(AppDriver d, String name, String email) {
        d.click("fab_home");
        Org.shown(d, "layout_invite_client").performClick();
        d.follow();
        TabLayout by = d.view("tab_layout");
        for (int i = 0; i < by.getTabCount(); i++) {
            if ("email_addr".equals(by.getTabAt(i).getTag())) {
                by.getTabAt(i).select();
            }
        }
        d.type("name_edit_text", name).type("email_edit_text", email);
        androidx.appcompat.widget.Toolbar bar = d.view("toolbar");
        assertTrue(bar.getMenu().performIdentifierAction(R.id.menu_send, 0));
        d.idle();
        return d.activity;
    }
}
