package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Ann asks Bob and herself to approve a quote, anyone of them enough; Bob is slow, Ann approves it
 * from its detail and the approval is settled. One she declines reads as declined (cancelled), not done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ApprovalFlowTest {

    @Test
    public void approvalByAnyone() {
        Actions a = new Actions().conversation("Pest plan");
        Activity form = a.newAction("Approval");
        // Nothing to go on with before the approval has a name.
        assertFalse(a.d.view("btn_menu").isEnabled());
        a.d.type("tie_name", "Quote for March").type("tie_description", "Two visits, bait and traps");
        assertTrue(a.d.view("btn_menu").isEnabled());
        a.d.click("btn_menu");

        a.pick(form, "Bob Ray");
        a.pick(form, "Ann Lee");
        // Not one after the other: both at once, with how many of them are needed.
        a.d.<CompoundButton>view("action_assignees_order_switch").toggle();
        a.d.idle();
        a.d.click("action_assignees_option_needed");
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getChildAt(0), 0, 0);
        a.d.idle();
        assertEquals(a.d.app.getString(R.string.Anyone), a.d.text("action_assignees_option_needed_subtitle"));
        a.d.click("btn_menu");
        assertEquals("Quote for March", a.d.text("title_text_view"));
        a.d.click("btn_menu");
        assertTrue(form.isFinishing());

        a.backToChat();
        assertEquals(List.of("Quote for March"), a.rowsUnder("Your turn"));
        Actions.clickRow(a.d.view("recyclerview_actions"), R.id.tv_action_title, "Quote for March");
        a.d.follow();
        assertEquals("Quote for March", a.d.text("id_title_2"));
        Actions.clickText(a.d.view("id_buttons_container"), R.id.id_transaction_button, "Approve");
        a.d.idle();
        assertEquals(a.d.app.getString(R.string.statusDone), a.d.text("id_transaction_participants_progress"));

        a.backToChat();
        assertEquals(List.of(), a.rowsUnder("Your turn"));
        assertEquals(List.of(), a.rowsUnder("Pending"));

        // Ann's own, declined with its Decline button: the detail reads it so, not done.
        a.openNewApproval("Buy a 24-foot extension ladder", "Ann Lee");
        Actions.clickText(a.d.view("id_buttons_container"), R.id.id_transaction_button, "Decline");
        a.d.idle();
        assertEquals(a.d.app.getString(R.string.statusCancelled), a.d.text("id_transaction_participants_progress"));
    }
}
