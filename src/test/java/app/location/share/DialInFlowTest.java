package app.location.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepwl.bundle.AppDriver;
import com.talmelor.pestdaily.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.contacts.Org;
import app.model.SessionRoster;

/**
 * Dial-in: the org holds its dial-in numbers; in a meeting, Ann's own roster menu "Call using phone"
 * shows the default number with the meeting's code, the location picker lists the numbers and a
 * picked one shows; the number dials after a confirm, with the code. A number left empty is ignored.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DialInFlowTest {

    @Test
    public void dialIn() throws Exception {
        AppDriver d = Org.signUp("ann@example.com", "Ann Lee");
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // As the org's admin would (web console): its phone bridge's numbers.
        JSONArray numbers = new JSONArray()
                .put(new JSONObject().put("location", "Boston").put("number", "+1 617 555 0100").put("is_default", true))
                .put(new JSONObject().put("location", "London").put("number", "+44 20 7946 0000"))
                .put(new JSONObject().put("location", "Nowhere").put("number", ""));
        Org.admin(d, "telephone_conf", new JSONObject().put("numbers", numbers).toString());

        // Meet Now's bar's back control closes it; opened again, it starts the meeting.
        Activity main = d.activity;
        d.click("fab").click("layout_start_meeting");
        Activity callNow = d.activity;
        // Its invite picker's search: an address that is no contact's is added by the "+Add" beside it.
        ViewGroup invitees = d.view("invitees_layout");
        assertTrue(invitees.getChildAt(invitees.getChildCount() - 1).performClick());
        d.follow();
        MenuItem search = d.<Toolbar>view("toolbar").getMenu().findItem(R.id.item_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("dan@example.com", false);
        d.idle();
        d.click("add_button").click("btn_send");
        shadowOf(callNow).receiveResult(shadowOf(callNow).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(d.activity).getResultIntent());
        d.activity = callNow;
        // The address's row above the invite row.
        assertEquals(2, invitees.getChildCount());
        d.back("toolbar");
        assertTrue(callNow.isFinishing());
        d.activity = main;
        d.click("fab").click("layout_start_meeting").type("meet_name_input", "Gate check").click("menu_item_btn");
        assertTrue(d.activity instanceof LiveMeetActivity);
        String key = MeetManager.getInstance().getSessionKey();
        String me = MeetManager.getInstance().getMyRoster().getParticipantId();
        menu(d, MeetManager.getInstance().getMyRoster().getDisplayName(), "Call using phone");
        d.follow();
        Activity share = d.activity;
        assertEquals("Boston", d.text("tv_location"));
        assertEquals("+1 617 555 0100", d.text("tv_number"));
        assertEquals(key.replaceAll("(.{3})", "$1 "), d.text("tv_code"));
        d.screenshot("dialin_share");

        // The picker lists the numbers; London is picked.
        d.click("location_picker");
        ListView list = d.activity.findViewById(android.R.id.list);
        assertEquals(List.of("Boston", "London", "Nowhere"), rows(list));
        d.screenshot("dialin_list");
        pick(d, share, list, 1);
        assertEquals("London", d.text("tv_location"));
        assertEquals("+44 20 7946 0000", d.text("tv_number"));

        // An entry without a number leaves the number shown as it was.
        d.click("location_picker");
        pick(d, share, d.activity.findViewById(android.R.id.list), 2);
        assertEquals("+44 20 7946 0000", d.text("tv_number"));
        // The picker's bar's back control closes it, back to the dial-in screen.
        d.click("location_picker");
        Activity picker = d.activity;
        d.back("list_toolbar");
        assertTrue(picker.isFinishing());
        d.activity = share;

        // The number dials after a confirm, with the meeting's code and Ann's participant number.
        d.click("tv_number");
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.idle();
        Intent dial = shadowOf(d.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+44 20 7946 0000,,," + key + "#,," + me + "#", dial.getData().toString().replace("%23", "#"));
        // The bar's back control closes the screen.
        d.activity = share;
        assertEquals(d.app.getString(com.talmelor.pestdaily.R.string.call_in_title), d.back("toolbar"));
        assertTrue(share.isFinishing());
    }

    /** Picks the list's row; the list screen's result goes back to the dial-in screen. */
    private static void pick(AppDriver d, Activity share, ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, row);
        d.idle();
        Activity picker = d.activity;
        assertTrue(picker.isFinishing());
        shadowOf(share).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        d.activity = share;
        d.idle();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(com.talmelor.pestdaily.R.id.tv_location)).getText().toString());
        }
        return rows;
    }

    /** Opens the roster row's menu and picks the item so titled. */
    private static void menu(AppDriver d, String name, String pick) {
        AbsListView grid = d.activity.findViewById(android.R.id.list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((SessionRoster) grid.getAdapter().getItem(i)).getDisplayName())) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                d.idle();
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                ListView items = dialog.getListView();
                List<String> titles = new ArrayList<>();
                for (int k = 0; k < items.getAdapter().getCount(); k++) {
                    titles.add(String.valueOf(items.getAdapter().getItem(k)));
                }
                assertTrue(titles.toString(), titles.contains(pick));
                items.performItemClick(null, titles.indexOf(pick), 0);
                d.idle();
                return;
            }
        }
        throw new AssertionError("no roster " + name);
    }
}
