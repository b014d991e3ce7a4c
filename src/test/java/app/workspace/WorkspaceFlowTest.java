package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.flowlibrary.FlowLibraryActivity;
import com.belrazo.binder.ui.freemium.ClientProjectActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

import app.contacts.Org;
import app.model.Board;
import app.util4.DateFormatter;

/**
 * Two blank workspaces made from the main screen's button (flow library, its blank row, the new
 * workspace screen), each opened on its chat screen. With the dashboard as her home (the org's admin
 * turns auto recording on), Ann logs in again and lands on the project screen (ClientProjectActivity),
 * no workspace open: its drawer button stands out on the dark bar, Menu workspace leaves her there, and
 * the drawer's Garden plan opens that workspace, then Kitchen job and Garden plan again. Out of office, from
 * View profile, closes from its bar's back control; opened again and switched on, a message is added (the
 * editor's back control returns first), edited and deleted, and Ada chosen as the backup user the org requires
 * is saved; its start is then picked in the next month.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WorkspaceFlowTest {

    @Test
    public void twoBlankWorkspaces() throws Exception {
        AppDriver d = new AppDriver().start();
        Workspaces.allowWorkspaces(d);
        Workspaces.signUp(d);
        Activity main = d.activity;

        String first = null;
        for (String title : new String[] {"Garden plan", "Kitchen job"}) {
            d.activity = main;
            d.click("fab");
            assertEquals(View.VISIBLE, d.view("layout_new_flow_conversation").getVisibility());
            d.click("layout_new_flow_conversation");
            assertTrue(d.activity instanceof FlowLibraryActivity);
            RecyclerView rows = d.view("rv_templates");
            assertEquals(d.app.getString(com.talmelor.pestdaily.R.string.new_workspace),
                    ((TextView) rows.getChildAt(0).findViewById(com.talmelor.pestdaily.R.id.title)).getText().toString());
            rows.getChildAt(0).performClick();
            d.follow();

            View create = d.view("btn_menu");
            assertFalse(create.isEnabled());
            d.type("et_title", "  ");
            assertFalse(create.isEnabled());
            d.type("et_title", title).type("et_description", "for " + title);
            assertTrue(create.isEnabled());
            create.performClick();
            d.idle();

            // The new workspace opens on its chat screen.
            Intent chat = shadowOf(d.app).getNextStartedActivity();
            assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
            UserBinderVO vo = Parcels.unwrap(chat.getBundleExtra("primary_fragment_args").getParcelable("UserBinderVO"));
            String boardId = vo.toUserBinder().getBoardId();
            Board board = new Board(boardId);
            assertEquals(title, board.getName());
            assertEquals("for " + title, board.getDescription());
            assertNotEquals(first, boardId);
            first = boardId;
        }

        Org.admin(d, "group_settings", new JSONObject().put("enable_meet_auto_recording", true),
                "group_tags", new JSONObject().put("OOO_Mandate_Backup_User", "1").toString());
        d.activity = main;
        d.logOut().click("btn_login").type("login_site_name", "pestdaily").click("login_continue");
        d.type("login_email", "ann@example.com").type("login_password", "Secret#2026x").click("login_button");
        assertTrue(String.valueOf(d.activity), d.activity instanceof ClientProjectActivity);
        Toolbar bar = d.view("ws_toolbar");
        View drawerButton = find(bar, bar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue("drawer button contrast", contrast(drawerButton) >= 3);
        d.screenshot("project_landing");
        find(bar, "Menu workspace", View.FIND_VIEWS_WITH_TEXT).performClick();
        d.follow();
        assertTrue(String.valueOf(d.activity), d.activity instanceof ClientProjectActivity);

        // Garden plan, then Kitchen job, then Garden plan again: each switch opens that workspace.
        for (String title : new String[] {"Garden plan", "Kitchen job", "Garden plan"}) {
            drawerButton.performClick();
            d.idle();
            View row = find(d.view("navigation_drawer"), title, View.FIND_VIEWS_WITH_TEXT);
            while (!row.performClick()) {
                row = (View) row.getParent();
            }
            d.idle();
            drawerButton.performClick(); // the drawer closed
            d.idle();
            // Its chat and files under the bar (the tabs of the project's sheet, which the landing had not shown).
            assertTrue(Org.shows(d.view("tabs"), d.app.getString(com.talmelor.pestdaily.R.string.chat_tab)));
            assertEquals(title, String.valueOf(d.<SubtitleCollapsingToolbarLayout>view("toolbar_layout").getTitle()));
        }

        // Her profile's details (View profile): Out of office, whose bar's back control closes it.
        d.click("btn_profile");
        Activity details = d.activity;
        d.click("status_row");
        Activity ooo = d.activity;
        assertEquals(d.app.getString(com.talmelor.pestdaily.R.string.status_row), d.back("toolbar_ooo_settings"));
        assertTrue(ooo.isFinishing());

        // Out of office again, its switch (with its word) on: New ooo message, a control of its own size with its word,
        // opens the editor, whose bar's back control returns; a message added, edited and deleted from its "more" control.
        d.activity = details;
        d.click("status_row");
        ooo = d.activity;
        SwitchCompat on = d.view("switch_ooo");
        assertEquals(d.app.getString(com.talmelor.pestdaily.R.string.status_row), on.getText().toString());
        on.performClick();
        d.idle();
        View add = d.view("btn_add_ooo_message");
        assertTrue(Org.shows(add, d.app.getString(com.talmelor.pestdaily.R.string.new_ooo_message)));
        assertTrue(add.getWidth() < ((View) add.getParent()).getWidth());
        d.click("btn_add_ooo_message");
        assertEquals(d.app.getString(com.talmelor.pestdaily.R.string.new_ooo_message), d.back("toolbar_ooo_message"));
        assertTrue(d.view("switch_ooo").isShown());
        d.click("btn_add_ooo_message").type("et_ooo_title", "Away").type("et_ooo_message", "Back Monday").click("menu_save");
        d.screenshot("ooo_settings");
        more(d, "Away", "Presence menu edit");
        d.type("et_ooo_message", "Back Tuesday").click("menu_save");
        assertTrue(Org.shows(d.view("rv_ooo_messages"), "Back Tuesday"));
        more(d, "Away", "Presence menu delete");
        d.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Org.shows(d.view("rv_ooo_messages"), "Away"));

        // The org requires a backup user (its title marked so): Save asks for one; Ada chosen, Save keeps her.
        assertEquals(d.app.getString(com.talmelor.pestdaily.R.string.tv_backup_user_title) + "*", d.text("tv_backup_user_title"));
        d.click("menu_save");
        assertEquals(d.app.getString(com.talmelor.pestdaily.R.string.backup_user_required), d.text("tv_backup_user_error"));
        d.click("tv_select_backup_user");
        Activity picker = d.activity;
        RecyclerView contacts = d.view("contact_list");
        View ada = find(contacts, "Ada Admin", View.FIND_VIEWS_WITH_TEXT);
        while (!ada.performClick()) {
            ada = (View) ada.getParent();
        }
        d.idle();
        shadowOf(ooo).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        d.activity = ooo;
        d.idle();
        assertTrue(Org.shows(d.view("backup_user_item"), "Ada"));
        d.click("menu_save");
        assertTrue(ooo.isFinishing());
        // Her details show her out of office from today; opened again, Out of office shows it on, with Ada.
        d.activity = details;
        d.idle();
        assertTrue(d.text("time_range_text").startsWith(d.app.getString(com.talmelor.pestdaily.R.string.presence_from_date, "")));
        d.click("status_row");
        assertTrue(d.<SwitchCompat>view("switch_ooo").isChecked());
        assertTrue(Org.shows(d.view("backup_user_item"), "Ada"));
        // Its start may lie ahead of today: the picker goes on to next month, whose 15th becomes the start.
        d.click("layout_ooo_start_date");
        View calendar = ShadowDialog.getLatestDialog().findViewById(com.talmelor.pestdaily.R.id.calendarView);
        for (String control : new String[]{"\u203A", "15"}) {
            assertTrue(control, find(calendar, control, View.FIND_VIEWS_WITH_TEXT).isEnabled());
            find(calendar, control, View.FIND_VIEWS_WITH_TEXT).performClick();
        }
        d.press(DialogInterface.BUTTON_POSITIVE);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, 1);
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 15, 0, 0, 1);
        start.set(Calendar.MILLISECOND, 0);
        assertEquals(DateFormatter.formatDateHeader(start.getTimeInMillis()), d.text("tv_ooo_start_date"));
    }

    /** The "more" control (shown, sized, with its picture) of Out of office's message of that title, pressed; its menu's item. */
    private static void more(AppDriver d, String title, String item) throws Exception {
        RecyclerView list = d.view("rv_ooo_messages");
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Org.row(list, i);
            if (Org.shows(row, title)) {
                ImageView more = row.findViewById(com.talmelor.pestdaily.R.id.presence_message_more);
                assertTrue("more " + more.getWidth() + "x" + more.getHeight(), more.isShown() && more.getWidth() > 0 && more.getHeight() > 0 && more.getDrawable() != null);
                more.performClick();
                d.idle();
                FilesFlowTest.menu(d, item);
                d.follow();
                return;
            }
        }
        throw new AssertionError("no message " + title);
    }

    private static View find(View in, CharSequence text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        in.findViewsWithText(found, text, flags);
        assertFalse("no " + text, found.isEmpty());
        return found.get(0);
    }

    /** The view's most contrasting pixel against its corner's (the bar behind it), as the screen draws it. */
    private static double contrast(View view) {
        View root = view.getRootView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        double back = Color.luminance(shot.getPixel(at[0] + 1, at[1] + 1)), contrast = 1;
        for (int x = at[0]; x < at[0] + view.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + view.getHeight(); y++) {
                double l = Color.luminance(shot.getPixel(x, y));
                contrast = Math.max(contrast, (Math.max(l, back) + 0.05) / (Math.min(l, back) + 0.05));
            }
        }
        return contrast;
    }
}
