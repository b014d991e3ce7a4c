/*
 * Bob signs up through the screens while Ann, on a separate client, makes a conversation with him;
 * a second conversation is added, and both show in Bob's list. The test opens the shared
 * conversation and starts its settings screen with the chat fragment's arguments. It cancels the
 * leave dialog once, then confirms it and checks that only the other conversation is left.
 */
package app.conversation.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.search.global.GlobalSearchFlowTest;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.sdk.client.BinderSdkClient;

/**
 * Bob, a member of Ann's conversation, leaves it from the chat's settings screen (opened as the chat's
 * openChatDetail opens it, with the chat's arguments): Cancel keeps it, Leave takes it out of his list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ConversationLeaveFlowTest {

    @Test
    public void memberLeavesFromTheChatSettings() throws Exception {
        AppDriver d = Timeline.signUp("bob@example.com", "Bob");
        BinderSdkClient ann = Timeline.signsUpElsewhere(d, "ann@example.com", "Ann Lee");
        Timeline.logsIn(ann, "ann@example.com");
        Timeline.conversation(ann, "Garden plans", "bob@example.com");
        Timeline.send("CREATE_BOARD", "name", "Kitchen rota");
        d.idle();
        Activity main = d.activity;
        // The list is compared in order, with Kitchen rota above Garden plans.
        assertEquals(Arrays.asList("Kitchen rota", "Garden plans"), Timeline.titles(d));

        // The row is picked by its title's index rather than a fixed position.
        Timeline.rows(d).get(Timeline.titles(d).indexOf("Garden plans")).performClick();
        d.follow();
        // Settings are started by hand with the arguments of the chat fragment found by chat(d),
        // so they target the same conversation.
        UiUtils.startStackActivityWithFragmentClass(d.activity, Navigator.getActivityClass(8), ConversationSettingsFragment.class, chat(d).getArguments());
        d.follow();
        d.screenshot("conversation_leave_settings");
        assertEquals("Garden plans", d.text("OE"));
        assertEquals("Leave or delete", d.text("Z2"));

        // Leave, then Cancel: the conversation stays.
        d.click("Z2");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(GlobalSearchFlowTest.texts(dialog.getWindow().getDecorView()).containsAll(
                Arrays.asList(d.app.getString(R.string.me), d.app.getString(R.string.Hu))));
        d.press(DialogInterface.BUTTON_NEGATIVE);
        // Checked on the first dialog after Cancel: its confirming button carries the R.string.ke
        // text.
        assertEquals(d.app.getString(R.string.ke), ((TextView) ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).getText().toString());
        // A fresh click opens the dialog again; confirming it closes the settings screen.
        d.click("Z2");
        d.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.activity.isFinishing());
        // Control returns to the main screen, and idling lets its list drop the conversation Bob
        // left.
        d.activity = main;
        d.idle();
        assertEquals(Arrays.asList("Kitchen rota"), Timeline.titles(d));
    }

    /** The chat shown in the conversation screen. */
    private static Fragment chat(AppDriver d) {
        // Only the children of each top-level fragment are searched, one level down; the first
        // ChatFragment found is returned.
        for (Fragment f : ((FragmentActivity) d.activity).getSupportFragmentManager().getFragments()) {
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (c instanceof ChatFragment) {
                    return c;
                }
            }
        }
        throw new AssertionError("no chat shown");
    }
}
