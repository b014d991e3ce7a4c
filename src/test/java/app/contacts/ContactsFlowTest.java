package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * Contacts and teams: the Settings tab's contacts list shows the org's people and its team; a
 * contact opens the profile, the team its detail and the full member list; a filter that matches
 * nothing says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ContactsFlowTest {

    @Test
    public void contactsAndTeams() throws Exception {
        AppDriver d = Org.signUp("ann@example.com", "Ann Lee");
        // Two colleagues sign up on the org, and the org admin makes a team of eleven (from the web console).
        List<String> crew = new ArrayList<>(Arrays.asList(Org.register("bob@example.com", "Bob", "Stone"),
                Org.register("carol@example.com", "Carol", "Reed")));
        for (int i = 1; i <= 9; i++) {
            crew.add(Org.register("crew" + i + "@example.com", "Zed", "Crew " + i));
        }
        String team = Org.send("CREATE_TEAM", null, "name", "Field crew").getString("id");
        Org.send("GROUP_ADD_MEMBER", team, "user_ids", crew);

        TabLayout tabs = d.view("main_tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        d.click("contacts_item");
        Activity contacts = d.activity;
        RecyclerView list = d.view("contact_list");
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Carol Reed", "Field crew"), Org.titles(list, R.id.txv_title).subList(0, 4));

        Org.row(list, 1).findViewById(R.id.container).performClick();
        d.follow();
        assertTrue(d.activity instanceof ProfileDetailsActivity);
        assertTrue(Org.shows(d.activity.getWindow().getDecorView(), "Bob Stone"));

        d.activity = contacts;
        Org.row(list, 3).findViewById(R.id.container).performClick();
        d.follow();
        assertTrue(d.activity instanceof TeamProfileDetailsActivity);
        assertEquals("Field crew", d.text("teamName"));
        RecyclerView members = d.view("memberList");
        assertEquals(11, members.getAdapter().getItemCount()); // ten members and "View more"
        Org.row(members, 10).performClick();
        d.idle();
        RecyclerView all = d.view("simple_list");
        assertEquals(11, all.getAdapter().getItemCount());
        assertTrue(Org.titles(all, R.id.member_name).contains("Carol Reed"));

        // Clients only: the org has none.
        d.activity = contacts;
        d.click("filter_container").click("layout_filter_client");
        // With presence on, clients are all clients or the available ones only.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        d.press(DialogInterface.BUTTON_POSITIVE).click("btn_confirm");
        shadowOf(contacts).receiveResult(shadowOf(contacts).getNextStartedActivityForResult().intent,
                shadowOf(d.activity).getResultCode(), shadowOf(d.activity).getResultIntent());
        d.activity = contacts;
        d.idle();
        assertEquals(0, list.getAdapter().getItemCount());
        ViewGroup noData = d.view("no_data_view");
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals(d.app.getString(R.string.no_results), ((TextView) noData.getChildAt(0)).getText().toString());
    }
}
