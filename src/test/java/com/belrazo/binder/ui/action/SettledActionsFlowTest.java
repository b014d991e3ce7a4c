package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.belrazo.binder.ui.search.global.GlobalSearchFlowTest;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepsdk.transaction.TransactionListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The org's billing system posts two invoices to approve into Ann's conversation with Bob, Bob their
 * approver. Ann, whose home is the dashboard, opens the list of her actions from its summary: both
 * open, none settled; once Bob approves one, the list shows it settled, apart from the open one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SettledActionsFlowTest {

    @Test
    public void settledApartFromOpen() throws Exception {
        // As the org's admin would (web console): the dashboard on (it is the root screen with auto record).
        Actions a = new Actions("group_settings", new JSONObject().put("enable_meet_auto_recording", true));
        Activity dashboard = a.d.activity;
        assertTrue(String.valueOf(dashboard), dashboard instanceof DashboardActivity);
        String board = Timeline.conversation("Pest plan", "bob@example.com");
        invoice(a, board, "Invoice 1042");
        invoice(a, board, "Invoice 1043");

        Activity list = openList(a, dashboard, "0");
        assertEquals(List.of("Invoice 1042", "Invoice 1043"), sorted(GlobalSearchFlowTest.texts(a.d.view("transactions_list"))));
        assertEquals("0", a.d.text("pending_count"));
        list.finish();

        a.bobActs(board, "approve");
        list = openList(a, dashboard, "1");
        a.d.screenshot("settled_list");
        assertEquals(List.of("Invoice 1043"), GlobalSearchFlowTest.texts(a.d.view("transactions_list")));
        assertEquals(List.of("Invoice 1042"), GlobalSearchFlowTest.texts(a.d.view("pending_list")));
        assertEquals("1", a.d.text("pending_count"));

        // Ann opens Filters from the list's Add and types an amount from "1,000" down to "500": the range error shows, no crash.
        a.d.click("add_button").click("summary_filter").type("et_min_amount", "1,000").type("et_max_amount", "500");
        assertEquals(View.VISIBLE, a.d.view("tv_amount_err").getVisibility());
    }

    /** Back on the dashboard (it follows Ann's actions as they change): its summary of them opens their list. */
    private static Activity openList(Actions a, Activity dashboard, String settled) throws Exception {
        a.d.activity = dashboard;
        a.d.idle();
        a.d.screenshot("settled_dashboard");
        assertEquals(settled, GlobalSearchFlowTest.texts(a.d.view("btn_settled")).get(5));
        a.d.click("btn_settled");
        a.d.follow();
        assertTrue(String.valueOf(a.d.activity), a.d.activity instanceof TransactionListActivity);
        return a.d.activity;
    }

    /** The billing system (through the server's API, as Bob's device) posts an invoice for Bob to approve. */
    private static void invoice(Actions a, String board, String title) throws Exception {
        String bob = a.bob("RETRIEVE_PROPERTY", null, null, "property", "id").getString("id");
        String card = new JSONArray().put(new JSONObject().put("id", "HF1").put("title", title)).toString();
        JSONObject approve = new JSONObject().put("id", "approve").put("label", "Approve").put("is_primary", true);
        a.bob("CREATE_TRANSACTION", board, null, "title", title, "status", 10, "card", card, "content", card,
                "steps", new JSONArray().put(new JSONObject().put("assignee_user_id", bob)
                        .put("actions", new JSONArray().put(approve).toString())));
        a.d.idle();
    }

    private static List<String> sorted(List<String> texts) {
        List<String> copy = new java.util.ArrayList<>(texts);
        java.util.Collections.sort(copy);
        return copy;
    }
}
