package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import session.ServiceLocator;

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
        AppDriver d = signUp("ann@example.com", "Ann Lee");
        // Two colleagues sign up on the org, and the org admin makes a team of eleven (from the web console).
        List<String> crew = new ArrayList<>(Arrays.asList(register("bob@example.com", "Bob", "Stone"),
                register("carol@example.com", "Carol", "Reed")));
        for (int i = 1; i <= 9; i++) {
            crew.add(register("crew" + i + "@example.com", "Zed", "Crew " + i));
        }
        String team = send("CREATE_TEAM", null, "name", "Field crew").getString("id");
        send("GROUP_ADD_MEMBER", team, "user_ids", crew);

        TabLayout tabs = d.view("main_tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        d.click("contacts_item");
        Activity contacts = d.activity;
        RecyclerView list = d.view("contact_list");
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Carol Reed", "Field crew"), titles(list, R.id.txv_title).subList(0, 4));

        row(list, 1).findViewById(R.id.container).performClick();
        d.follow();
        assertTrue(d.activity instanceof ProfileDetailsActivity);
        assertTrue(shows(d.activity.getWindow().getDecorView(), "Bob Stone"));

        d.activity = contacts;
        row(list, 3).findViewById(R.id.container).performClick();
        d.follow();
        assertTrue(d.activity instanceof TeamProfileDetailsActivity);
        assertEquals("Field crew", d.text("teamName"));
        RecyclerView members = d.view("memberList");
        assertEquals(11, members.getAdapter().getItemCount()); // ten members and "View more"
        row(members, 10).performClick();
        d.idle();
        RecyclerView all = d.view("simple_list");
        assertEquals(11, all.getAdapter().getItemCount());
        assertTrue(titles(all, R.id.member_name).contains("Carol Reed"));

        // Clients only: the org has none.
        d.activity = contacts;
        d.click("filter_container").click("layout_filter_client");
        d.click("btn_confirm");
        shadowOf(contacts).receiveResult(shadowOf(contacts).getNextStartedActivityForResult().intent,
                shadowOf(d.activity).getResultCode(), shadowOf(d.activity).getResultIntent());
        d.activity = contacts;
        d.idle();
        assertEquals(0, list.getAdapter().getItemCount());
        ViewGroup noData = d.view("no_data_view");
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals(d.app.getString(R.string.no_results), ((TextView) noData.getChildAt(0)).getText().toString());
    }

    /** A new user signs up through the sign-up screens and reaches the main screen. */
    static AppDriver signUp(String email, String name) {
        AppDriver d = new AppDriver().start();
        d.click("unlocking_signup").type("signup_email_page_email", email).click("signup_email_page_continue");
        ViewGroup code = d.view("signup_verify_page_code");
        for (int i = 0; i < code.getChildCount(); i++) {
            ((TextView) code.getChildAt(i)).setText(String.valueOf(i + 1));
        }
        d.follow().type("passwordEditText", "Secret#2026x").type("signup_submit_page_full_name", name)
                .click("signup_submit_page_submit").press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.activity instanceof MainActivity);
        return d;
    }

    /** Another user signs up on the org (the sign-up screens' request). */
    static String register(String email, String first, String last) {
        return send("REGISTER", null, "email", email, "passcode", "Secret#2026x", "first_name", first, "last_name", last)
                .getString("user_id");
    }

    static JsonData send(String type, String objectId, Object... data) {
        ApiRequest r = new ApiRequest(type);
        r.setRequestId(UUID.randomUUID().toString());
        r.setObjectId(objectId);
        for (int i = 0; i < data.length; i += 2) {
            r.putData((String) data[i], data[i + 1]);
        }
        return ServiceLocator.getBinderSdkApi().sendRequest(r, null).getData();
    }

    /** The row at the position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of the rows' title views, in order. */
    static List<String> titles(RecyclerView list, int titleId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = row(list, i).findViewById(titleId);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
