package com.belrazo.mepwl.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;
import com.talmelor.pestdaily.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.activity.ActivityStack;
import app.contacts.Org;
import app.kit.ApplicationDelegate;
import app.util5.GroupJoinLinkHandler;

/** A link to a conversation (of two), handed on from outside the app, opens it, its message showing; an in-app link that lacks the conversation's id is refused as invalid. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkFlowTest {

    @Test
    public void linkOpensConversation() {
        AppDriver d = Org.signUp("ann@example.com", "Ann Lee");
        String board = Org.send("CREATE_BOARD", null, "name", "Alpha").getString("board_id");
        Org.send("CREATE_BOARD", null, "name", "Beta");
        d.idle();
        Activity main = d.activity;
        assertEquals(Arrays.asList("Beta", "Alpha"), Timeline.titles(d));
        String portal = ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret();

        // As a scanned QR code or an in-app link is routed: the app's deep-link listener, WLApplication.openMoxoScheme.
        GroupJoinLinkHandler.routeLink(d.activity, Uri.parse(portal + "/applink/binder?action=view"));
        d.follow();
        Dialog invalid = ShadowDialog.getLatestDialog();
        assertTrue(Org.shows(invalid.getWindow().getDecorView(), d.app.getString(R.string.Invalid_Link)));
        // The alert recreated, as on turning the device: its button still closes the link's screen.
        Activity link = ActivityStack.getInstance().getActivities().stream().filter(a -> a instanceof MoxoSchemeActivity).findFirst().get();
        d.activity.recreate();
        d.idle();
        d.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(link.isFinishing());

        // The same link handed on from a mail app, as the system resolves it.
        d.openLink(Uri.parse(portal + "/applink/binder?action=view&id=" + board));
        assertTrue(String.valueOf(d.activity), d.activity instanceof OpenChat.ChatActivity);
        d.type("input_message", "Plans for Alpha").click("h4");
        assertTrue(Org.shows(d.activity.getWindow().getDecorView(), "Plans for Alpha"));
        // The conversation written in is Alpha: it moves to the top of the list.
        d.activity.finish();
        d.returnTo(main).idle();
        assertEquals(Arrays.asList("Alpha", "Beta"), Timeline.titles(d));

        // A calendar sign-in that comes back unsuccessful closes the link's screen.
        d.openLink(Uri.parse("pestdaily://pestdaily.portal.example?action=google_calendar&success=false"));
        assertTrue(String.valueOf(d.activity), d.activity.isFinishing());
    }
}
