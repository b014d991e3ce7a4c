package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.workspace.FilesFlowTest;

/**
 * Ann asks Bob and herself to sign a lease in that order, due today, and looks at each signer's state: the
 * request, opened from the e-sign folder, has a Signature status in the page viewer's menu, which
 * lists both with their state, Ann's turn after Bob's (the lease itself, no signature file, offers none in its row's
 * menu), and no Sign for her before it; once Bob's device has signed, his state there changes; Ann then declines, with a reason,
 * and her row says so; the page then offers neither Decline nor Sign.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SignStatusFlowTest {

    @Test
    public void signersStatus() throws Exception {
        Actions a = new Actions("group_tags", "{\"Show_Todo\":\"1\",\"Show_Share\":\"0\"}",
                "user_role", new JSONObject().put("file", new JSONObject().put("can_create_sign", true))).conversation("Lease");
        ESignFlowTest.openLease(a);
        ESignFlowTest.menuItem(a, "Menu More");
        FilesFlowTest.menu(a.d, a.d.app.getString(R.string.signDocument));
        a.d.follow();
        Activity signers = a.d.activity;
        a.pick(signers, "add_signer_button", "Bob Ray");
        a.pick(signers, "add_signer_button", "Ann Lee");
        // They sign in order, Bob first, as listed.
        a.d.click("toggle_switch");
        assertTrue(((android.widget.CompoundButton) a.d.view("toggle_switch")).isChecked());
        a.d.screenshot("sign_status_order");
        ESignFlowTest.menuItem(a, a.d.app.getString(R.string.next));
        a.d.follow();
        RecyclerView strip = a.d.view("recycler_page_menu");
        // Bob's field, kept by Next (Ann has none yet: no request), then Ann's; Next goes on.
        ESignFlowTest.placeField(a, strip, 0, 0, "signature");
        a.d.click("btn_menu");
        a.d.press(DialogInterface.BUTTON_POSITIVE);
        ESignFlowTest.placeField(a, strip, 1, 0, "signature");
        a.d.click("btn_menu");
        a.d.follow();
        // The request's details: due today (the date picker opens on it), then its preview and Send.
        a.d.click("et_action_due_date");
        shot(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "sign_status_due");
        a.d.press(DialogInterface.BUTTON_POSITIVE);
        ESignFlowTest.menuItem(a, a.d.app.getString(R.string.next));
        ESignFlowTest.menuItem(a, a.d.app.getString(R.string.Send));
        a.d.follow();
        a.backToChat();
        TabLayout tabs = a.d.view("tabs");
        tabs.getTabAt(1).select();
        a.d.idle();
        // The lease itself is no signature file: its menu has no Sign status.
        FilesFlowTest.row(a.d.view("files_list"), "lease").findViewById(R.id.actionButton).performClick();
        a.d.idle();
        try {
            FilesFlowTest.menu(a.d, a.d.app.getString(R.string.sign_status));
            throw new IllegalStateException("the lease offers Sign status");
        } catch (AssertionError expected) {
            // Its menu lists none.
        }
        // The request in the e-sign folder opens on its page, whose menu has its Signature status.
        FilesFlowTest.row(a.d.view("files_list"), "App folder name").performClick();
        a.d.follow();
        a.d.screenshot("sign_status_folder");
        FilesFlowTest.row(a.d.view("files_list"), "lease").performClick();
        a.d.follow();
        // Bob signs first: Ann isn't offered Sign before her turn.
        assertFalse(a.d.view("rightActionButton").isEnabled());
        openStatus(a, "sign_status");
        assertEquals(List.of("Bob Ray: " + a.d.app.getString(R.string.sign_status_completed),
                "Ann Lee: " + a.d.app.getString(R.string.sign_status_assigned)), rows(a));
        // Bob's device signs his field: his row's state changes, Ann's stays.
        ESignFlowTest.bobSigns(a);
        a.d.screenshot("sign_status_bob_signed");
        assertEquals(List.of("Bob Ray: " + a.d.app.getString(R.string.sign_status_declined),
                "Ann Lee: " + a.d.app.getString(R.string.sign_status_completed_by_host)), rows(a));
        // Ann declines instead of signing: back on the page, Decline asks her reason; her row
        // then says declined, with it, and Bob's stays.
        a.d.activity.onBackPressed();
        Activity viewer = ESignFlowTest.started(com.belrazo.binder.ui.pageview.PagerActivity.class);
        a.d.returnTo(viewer);
        a.d.click("leftActionButton");
        a.d.screenshot("sign_status_decline");
        a.d.type("et_decline_reason", "Wrong address");
        Activity decline = a.d.activity;
        ESignFlowTest.menuItem(a, a.d.app.getString(R.string.Decline));
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivityForResult().intent,
                shadowOf(decline).getResultCode(), shadowOf(decline).getResultIntent());
        a.d.follow().returnTo(viewer);
        // Her signing is over: the page offers neither Decline nor Sign.
        assertFalse(a.d.<View>view("leftActionButton").isShown() || a.d.<View>view("rightActionButton").isShown());
        openStatus(a, "sign_status_declined");
        assertEquals(List.of("Bob Ray: " + a.d.app.getString(R.string.sign_status_declined),
                "Ann Lee: " + a.d.app.getString(R.string.sign_status_rejected)), rows(a));
        assertEquals("\"Wrong address\"", a.d.text("comment_text"));
        // Bob's device deletes the request while Ann looks at its status: the dialog names the file.
        String board = a.bob("RETRIEVE_LIST", null, null, "property", "user_boards").getObjectList("user_boards").get(0).getString("board_id");
        a.bob("DELETE_BOARD_SIGNATURE", board, null, "signature_id",
                a.bob("RETRIEVE_LIST", board, null, "property", "signatures").getObjectList("signatures").get(0).getString("id"));
        a.d.idle();
        assertEquals(a.d.app.getString(R.string.file_deleted_message, "lease"),
                String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));
    }

    /** Draws a dialog's window to target/NAME.png. */
    private static void shot(View view, String name) throws java.io.IOException {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File("target", name + ".png"))) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The status list's rows as shown: "name: state". */
    private static List<String> rows(Actions a) {
        ListView list = a.d.activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertTrue(row.isShown());
            rows.add(((TextView) row.findViewById(R.id.name_text)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.status_text)).getText());
        }
        return rows;
    }

    /** The page viewer's More menu, Signature status: the signers' status screen. */
    private static void openStatus(Actions a, String screenshot) throws Exception {
        ESignFlowTest.menuItem(a, "Menu More");
        FilesFlowTest.menu(a.d, a.d.app.getString(R.string.signature_status));
        a.d.follow();
        a.d.screenshot(screenshot);
    }
}
