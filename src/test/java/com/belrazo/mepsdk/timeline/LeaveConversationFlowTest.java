/*
 * Checks a member leaving a conversation, then the owner seeing one member fewer. The driven user
 * signs up on this device, while the owner and a third user register on other clients. The owner
 * signs in on that client and makes the conversation with both users as members, and the driven
 * user makes a second board of their own. After the driven user leaves through the settings, the
 * test logs out and signs in on the screens as the owner to read the member count and names.
 */
package com.belrazo.mepsdk.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.res.IdRes;
import app.sdk.client.BinderSdkClient;

/** Bob, a member of Ann's conversation, leaves it from its settings: it leaves his list, and Ann's member list shows one fewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LeaveConversationFlowTest {

    @Test
    public void memberLeaves() throws Exception {
        AppDriver d = Timeline.signUp("bob@example.com", "Bob");
        BinderSdkClient ann = Timeline.signsUpElsewhere(d, "ann@example.com", "Ann Lee");
        Timeline.signsUpElsewhere(d, "cy@example.com", "Cy");
        // The owner must be signed in on that client before the conversation call, which sends its
        // requests as that client's user.
        Timeline.logsIn(ann, "ann@example.com");
        Timeline.conversation(ann, "Garden plans", "bob@example.com", "cy@example.com");
        // Sent through the service locator, so this board belongs to the driven user and not to
        // the owner.
        Timeline.send("CREATE_BOARD", "name", "Kitchen rota");
        d.idle();
        Activity main = d.activity;
        // The order of the two rows is not asserted, so a sorted copy is compared.
        assertEquals(Arrays.asList("Garden plans", "Kitchen rota"), sorted(Timeline.titles(d)));

        Timeline.settings(d, "Garden plans");
        assertEquals("3 members", d.text("member_count"));
        d.screenshot("conversation_settings_member");
        // Leave, then Cancel: Bob stays.
        d.click("invite_button");
        d.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("3 members", d.text("member_count"));
        d.click("invite_button");
        d.press(DialogInterface.BUTTON_POSITIVE);
        // The settings screen is finished by the test before the driver is switched back to the
        // list.
        d.activity.finish();
        d.returnTo(main);
        d.idle();
        // Only the driven user's own board remains in their list.
        assertEquals(Arrays.asList("Kitchen rota"), Timeline.titles(d));

        d.logOut();
        // The login goes through the screens with the same password the other-client sign-up
        // requests use.
        d.click("btn_login").type("login_site_name", "pestdaily").click("login_continue");
        d.type("login_email", "ann@example.com").type("login_password", "Secret#2026y").click("login_button");
        assertTrue(String.valueOf(d.activity), d.activity instanceof MainActivity);
        Timeline.settings(d, "Garden plans");
        // Three members, less the one who left, gives two.
        assertEquals("2 members", d.text("member_count"));
        // The remaining members in list order, with the owner first.
        assertEquals(Arrays.asList("Ann Lee", "Cy"), names(d.view("member_list")));
    }

    private static List<String> sorted(List<String> list) {
        // Sorts a copy, so the caller's list keeps its order.
        List<String> copy = new ArrayList<>(list);
        java.util.Collections.sort(copy);
        return copy;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(IdRes.name)).getText().toString());
        }
        return names;
    }
}
