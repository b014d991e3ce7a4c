package app.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.contacts.Org;

/**
 * The invite broadcast: the search filter's "Shared by" row sends it, the app's receiver opens the
 * people picker, and the person picked there comes back to the filter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class InviteBroadcastFlowTest {

    @Test
    public void sharedByPicksThroughTheBroadcast() throws Exception {
        AppDriver d = Org.signUp("ann@example.com", "Ann Lee");
        Org.register("bob@example.com", "Bob", "Stone");
        Org.register("carol@example.com", "Carol", "Reed");
        Org.send("CREATE_RELATION", null, "email", "bob@example.com", "first_name", "Bob", "last_name", "Stone");
        Org.send("CREATE_RELATION", null, "email", "carol@example.com", "first_name", "Carol", "last_name", "Reed");
        d.idle();
        // The search's filter screen, as the search screen opens it (that screen's results page,
        // where its filter is, is the search job's).
        d.open(new Intent(d.activity, com.belrazo.binder.ui.common.MXStackActivity.class)
                .putExtra("primary_fragment_clazz", ui.filter.FilterFragment.class.getName())
                .putExtra("primary_fragment_args", new android.os.Bundle()));
        Activity filter = d.activity;
        d.screenshot("search_filter");
        d.click("shared_by_row");
        assertTrue(d.activity instanceof InviteActivity);
        // With no one picked there is nothing to send.
        Activity picker = d.activity;
        assertTrue(!d.view("btn_send").isShown());
        androidx.recyclerview.widget.RecyclerView list = d.view("contact_list");
        java.util.List<String> people = Org.titles(list, R.id.txv_title);
        assertTrue(people.toString(), people.contains("Bob Stone") && people.contains("Carol Reed"));
        Org.row(list, people.indexOf("Bob Stone")).performClick();
        d.idle();
        d.screenshot("invite_picker");
        d.click("btn_send");
        assertTrue(picker.isFinishing());
        d.returnTo(filter);
        assertEquals("Bob Stone", d.text("shared_by_text"));
    }
}
