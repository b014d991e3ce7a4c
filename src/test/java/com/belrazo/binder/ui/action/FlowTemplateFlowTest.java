package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.flowlibrary.FlowLibraryActivity;
import com.belrazo.binder.ui.search.global.GlobalSearchFlowTest;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.google.android.material.tabs.TabLayout;

import org.parceler.Parcels;

import java.util.List;
import java.util.Set;

import app.model.Board;
import com.talmelor.pestdaily.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The org's flow template (made on the web: the app makes none) used from the main screen's
 * button: its two roles given to Bob and Ann, the flow conversation made; Bob's step done on his
 * device starts Ann's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FlowTemplateFlowTest {

    @Test
    public void flowFromTemplate() throws Exception {
        Actions a = new Actions("group_settings", new JSONObject().put("enable_flow_template_library", true),
                "group_caps", new JSONObject().put("is_freemium", true),
                "user_role", new JSONObject().put("chat", new JSONObject().put("can_start_chat", true).put("can_invite_from_contact", true)));
        template(a, "Pest control visit");
        Activity main = a.d.activity;
        a.d.click("fab");
        if (a.d.activity == main) {
            a.d.click("layout_new_flow_conversation");
        }
        assertTrue(a.d.activity instanceof FlowLibraryActivity);
        a.d.screenshot("flow_library");
        // The template, a flow, has the flow's cover: its progress and status.
        assertTrue(a.d.view("rv_templates").findViewById(R.id.flow_progress_cover) != null);
        assertEquals(List.of("Search"), GlobalSearchFlowTest.shown(((Toolbar) a.d.view("toolbar")).getMenu()));
        Actions.clickRow(a.d.view("rv_templates"), R.id.title, "Pest control visit");
        a.d.follow();
        // The template's steps, before it is used.
        assertEquals(List.of("Inspect the site", "Approve the plan"), Actions.texts(a.d.view("rvSteps"), android.R.id.text1));
        a.d.screenshot("flow_use");
        a.d.click("btn_menu");
        Activity create = a.d.activity;

        // Next with the roles unassigned: Ann, who may invite, is asked to take them herself; she won't.
        a.d.click("btn_menu");
        assertEquals(a.d.app.getString(R.string.assign_current_user_title), Actions.dialogTitle());
        a.d.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.d.view("rv_roles").isShown());

        role(a, create, "Technician", "Bob Ray");
        role(a, create, "Client", "Ann Lee");
        assertEquals(List.of("Bob Ray", "Ann Lee"), Actions.texts(a.d.view("rv_roles"), R.id.tv_user_name));
        a.d.screenshot("flow_roles");
        a.d.click("btn_menu");
        assertEquals(a.d.app.getString(R.string.add_details), a.d.text("toolbar_title"));
        a.d.type("et_title", "Smith house").type("et_description", "Quarterly visit");
        a.d.screenshot("flow_details");
        a.d.click("btn_menu");
        assertEquals("Smith house", a.d.text("title"));
        assertEquals(a.d.app.getString(R.string.flow_preview), a.d.text("toolbar_title"));
        a.d.screenshot("flow_preview");
        a.d.click("btn_menu");

        // The flow conversation opens; its steps are its actions: Bob's first, then Ann's.
        a.d.screenshot("flow_conversation");
        UserBinderVO vo = Parcels.unwrap(a.d.activity.getIntent().getBundleExtra("primary_fragment_args").getParcelable("UserBinderVO"));
        String board = vo.toUserBinder().getBoardId();
        assertEquals("Smith house", new Board(board).getName());
        a.chat = a.d.activity;
        TabLayout tabs = a.d.view("tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        a.d.idle();
        assertEquals(List.of(), a.rowsUnder("Your turn"));
        // Newest first: both are made at once, so either may come first.
        assertEquals(Set.of("Inspect the site", "Approve the plan"), Set.copyOf(a.rowsUnder("Pending")));

        // Bob's step done on his device: Ann's starts.
        a.bobActs(board, "Button1");
        assertEquals(List.of("Approve the plan"), a.rowsUnder("Your turn"));
        assertEquals(List.of(), a.rowsUnder("Pending"));
        a.d.screenshot("flow_actions");

        // Ann's, from its detail: the flow is through.
        Actions.clickRow(a.d.view("recyclerview_actions"), R.id.tv_action_title, "Approve the plan");
        a.d.follow();
        Actions.clickText(a.d.view("id_buttons_container"), R.id.id_transaction_button, "Acknowledge");
        a.d.idle();
        a.backToChat();
        assertEquals(List.of(), a.rowsUnder("Your turn"));
        assertEquals(List.of(), a.rowsUnder("Pending"));
    }

    /** From the main screen: the button's flow library, the template of that name, Use; the screen it opens. */
    static Activity useTemplate(Actions a, String name) {
        Activity main = a.d.activity;
        a.d.click("fab");
        if (a.d.activity == main) {
            a.d.click("layout_new_flow_conversation");
        }
        Actions.clickRow(a.d.view("rv_templates"), R.id.title, name);
        a.d.follow();
        a.d.click("btn_menu");
        return a.d.activity;
    }

    /** The role's row: the picker lists the org's people, the one tapped fills the role. */
    static void role(Actions a, Activity create, String role, String name) throws Exception {
        RecyclerView roles = a.d.view("rv_roles");
        for (int i = 0; i < roles.getChildCount(); i++) {
            android.widget.TextView label = roles.getChildAt(i).findViewById(R.id.tv_role_name);
            if (role.contentEquals(label.getText())) {
                roles.getChildAt(i).findViewById(R.id.layout_select).performClick();
            }
        }
        a.d.follow();
        Activity picker = a.d.activity;
        Actions.clickRow(a.d.view("contact_list"), R.id.txv_title, name);
        a.d.idle();
        org.robolectric.shadows.ShadowActivity result = org.robolectric.Shadows.shadowOf(picker);
        org.robolectric.Shadows.shadowOf(create).receiveResult(org.robolectric.Shadows.shadowOf(create).getNextStartedActivityForResult().intent,
                result.getResultCode(), result.getResultIntent());
        a.d.activity = create;
        a.d.idle();
    }

    /**
     * As the org's admin makes one on the web: a template binder (board_type 200) whose flow has a
     * role for the technician and one for the client, and two steps, an acknowledgement for each
     * in turn (numbered 100 apart, as the app places steps); listed in the org's workflow templates.
     */
    static void template(Actions a, String name) throws Exception {
        String board = a.bob("CREATE_BOARD", null, null, "name", name, "board_type", 200).getString("board_id");
        JSONArray steps = new JSONArray();
        String[][] parts = {{"Inspect the site", "Technician"}, {"Approve the plan", "Client"}};
        for (int i = 0; i < parts.length; i++) {
            JSONArray actions = new JSONArray().put(new JSONObject().put("id", "Button1").put("type", "ACTION_TYPE_ACKNOWLEDGE")
                    .put("text", "Acknowledge").put("style", "branding").put("feed_msg", "acknowledged"));
            JSONObject ask = new JSONObject().put("order_number", 1).put("assignee_var_name", parts[i][1])
                    .put("actions", actions.toString());
            String action = a.bob("CREATE_TRANSACTION", board, null, "title", parts[i][0], "sub_title", "For the " + parts[i][1].toLowerCase(), "type", 20, "status", 0,
                    "steps", new JSONArray().put(ask)).getString("id");
            steps.put(new JSONObject().put("name", parts[i][0]).put("type", 41).put("base_object", action)
                    .put("order_number", (i + 1) * 100).put("assignees_var_name", new JSONArray().put(parts[i][1])));
        }
        JSONObject roles = new JSONObject().put("Technician", "Technician").put("Client", "Client");
        String flow = a.bob("CREATE_WORKFLOW", board, null, "name", name, "role_labels", roles.toString(), "steps", steps)
                .getString("id");
        a.bob("UPDATE_BOARD", board, null, "workflow", flow);
        String org = a.bob("RETRIEVE_PROPERTY", null, null, "property", "org_id").getString("org_id");
        a.bob("CREATE_WORKFLOW_TEMPLATE", org, null, "board_id", board, "inner_board_id", board);
    }
}
