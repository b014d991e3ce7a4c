package app.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.sr.SRListActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.contacts.Org;
import app.util4.DateTimeUtils;

/**
 * Service requests: the dashboard's requests section opens the request list; its create button
 * opens the form (channel, name, description); two requests made there show under Open with the
 * count, and in the dashboard's section; two messages in a request's conversation are rows, with their avatars, under its header.
 * A picture attached with "+" is posted there, opens on its own page, and is left by its bar's arrow and the Back key.
 * A request with no name is not made. Closed and opened again, the request's conversation still holds its messages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ServiceRequestFlowTest {

    @Test
    public void serviceRequests() throws Exception {
        AppDriver d = new AppDriver().pictures().start();
        // As the org's admin would (web console): the dashboard and service requests on, messages editable and
        // deletable at any time, two request channels.
        String org = app.sync.SessionManager.getInstance().getMessageCache().getOrgConfig().getOrgId();
        Org.admin(d, "group_settings", new JSONObject().put("enable_client_self_signup", true)
                .put("enable_meet_auto_recording", true).put("content_editable_interval", -1), "group_caps", new JSONObject().put("enable_service_request", true));
        Org.send("CREATE_SR_CHANNEL", org, "name", "Repairs");
        Org.send("CREATE_SR_CHANNEL", org, "name", "Billing");

        d.signUp("ann@example.com", "Ann Lee");
        assertTrue(d.activity instanceof DashboardActivity);
        Activity dashboard = d.activity;
        d.screenshot("sr_dashboard");
        d.click("your_wait_for_signature_layout");
        assertTrue(d.activity instanceof SRListActivity);
        Activity list = d.activity;
        d.screenshot("sr_list");

        create(d, list, 0, "Leaking pipe", "Kitchen sink");
        d.screenshot("sr_create");
        create(d, list, 1, "Invoice question", "March invoice");
        // No name: nothing is made and the form stays.
        d.activity = list;
        d.click("createButton").type("et_description", "No name");
        Activity form = d.activity;
        d.click("createButton");
        assertTrue(!form.isFinishing());

        d.activity = list;
        TabLayout tabs = d.view("tabLayout");
        assertEquals("Open (2)", String.valueOf(tabs.getTabAt(0).getText()));
        RecyclerView rows = d.view("recyclerView");
        assertTrue(Org.titles(rows, R.id.titleView).containsAll(Arrays.asList("Leaking pipe", "Invoice question")));
        // The tip above them is a row of its picture, not a screen.
        View tip = Org.row(rows, 0);
        assertTrue(tip.findViewById(R.id.titleView) == null && tip.getHeight() < rows.getHeight() / 4);
        d.screenshot("sr_list_two");
        // A new request was last updated today, and it opens open: its button closes it.
        String today = d.activity.getString(R.string.Calendar_lastUpdatedRecentLabel,
                DateTimeUtils.formatDateTimeFull(System.currentTimeMillis(), false, false));
        View row = row(rows, "Leaking pipe");
        String date = ((TextView) row.findViewById(R.id.dateView)).getText().toString();
        assertTrue(date, date.startsWith(today));
        row.performClick();
        d.follow();
        d.type("input_text", "Wrong request").click("send_button");
        d.type("input_text", "Water under the sink").click("send_button").type("input_text", "Since Monday").click("send_button");
        // The first message, long-pressed, offers Delete in its menu: confirmed, that message goes and the two after
        // it stay.
        RecyclerView messages = d.view("recycler_view");
        messages.getChildAt(1).performLongClick();
        d.idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int delete = 0;
        while (!d.activity.getString(R.string.delete).contentEquals(((MenuItem) menu.getAdapter().getItem(delete)).getTitle())) {
            delete++;
        }
        menu.performItemClick(menu.getChildAt(delete), delete, 0);
        d.follow().press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Water under the sink", "Since Monday"), Arrays.asList(message(messages, 1), message(messages, 2)));
        d.screenshot("sr_conversation");
        // The header and the two messages, each a row of the conversation, not a screen; a message shows its avatar.
        assertEquals(3, messages.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(messages.getChildAt(i).getHeight() < messages.getHeight() / 4);
            assertTrue(i == 0 || ((ImageView) messages.getChildAt(i).findViewById(R.id.cover_image)).getDrawable() != null);
        }
        assertEquals(d.activity.getString(R.string.close), d.text("btn_menu"));
        // "+" shows the add-file sheet; a picture picked from the device's storage is posted in the request, a row.
        Activity request = d.activity;
        d.click("attach_button");
        d.screenshot("sr_add_file");
        app.workspace.FilesFlowTest.entry(d, "Files");
        app.workspace.FilesFlowTest.pick(d, new java.io.File(com.belrazo.binder.ui.meet.LiveMeetShareFlowTest.picture(d, "sink.jpg", android.graphics.Color.BLUE)));
        d.idle();
        while (shadowOf(d.app).getNextStartedActivity() != null) {
            // The picker asked for is no screen of the program's.
        }
        assertEquals(4, messages.getChildCount());
        // The picture opens from its row on its own page; the bar's arrow, then the Back key, return to the request.
        for (int leave = 0; leave < 2; leave++) {
            d.click("link_text");
            d.screenshot("sr_file");
            assertEquals("sink.jpg", String.valueOf(((androidx.appcompat.app.AppCompatActivity) d.activity).getSupportActionBar().getTitle()));
            app.workspace.PageViewFlowTest.leave(d, leave == 0);
            d.returnTo(request);
        }
        // Closed (confirmed): the list counts it under Closed; opened from there, it reads closed.
        d.click("btn_menu").press(android.content.DialogInterface.BUTTON_POSITIVE);
        d.activity = list;
        assertEquals("Closed (1)", String.valueOf(tabs.getTabAt(1).getText()));
        tabs.getTabAt(1).select();
        d.idle();
        row(rows, "Leaking pipe").performClick();
        d.follow();
        d.screenshot("sr_closed");
        assertEquals(d.activity.getString(R.string.request_closed_message), d.text("status_text"));
        assertEquals(4, d.<RecyclerView>view("recycler_view").getChildCount()); // its header, its two messages and the picture

        d.activity = dashboard;
        d.screenshot("sr_dashboard_two");
        assertTrue(Org.shows(d.view("your_wait_for_signature_layout"), "Invoice question"));
    }

    /** The list's row of that title. */
    private static View row(RecyclerView rows, String name) {
        for (int i = 0; ; i++) {
            TextView title = Org.row(rows, i).findViewById(R.id.titleView);
            if (title != null && name.contentEquals(title.getText())) {
                return Org.row(rows, i);
            }
        }
    }

    /** The text of the conversation's row at that position. */
    private static String message(RecyclerView messages, int row) {
        ViewGroup text = messages.getChildAt(row).findViewById(R.id.rich_text);
        return ((TextView) text.getChildAt(0)).getText().toString();
    }

    /** The list's create button, the form filled in a channel, Create. */
    private static void create(AppDriver d, Activity list, int channel, String name, String description) {
        d.activity = list;
        d.click("createButton");
        Spinner channels = d.view("selection_spinner");
        assertEquals(2, channels.getAdapter().getCount());
        channels.setSelection(channel);
        d.type("et_name", name).type("et_description", description).click("createButton");
        assertTrue(d.activity.isFinishing());
    }
}
