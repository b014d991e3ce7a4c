package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.binder.ui.freemium.ClientProjectActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import java.util.List;
import com.talmelor.pestdaily.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A flow conversation (made from the org's template) on its project screen: its workflow steps
 * under the header, Bob's step done starting Ann's there; the chat in the bottom sheet its tab opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WorkflowStepsFlowTest {

    @Test
    public void steps() throws Exception {
        Actions a = projectOfFlow();
        a.d.screenshot("project");
        assertEquals(List.of("Inspect the site", "Approve the plan"), Actions.texts(a.d.view("rvSteps"), android.R.id.text1));
        assertEquals(List.of("For the technician · In progress", "For the client · Not started"), Actions.texts(a.d.view("rvSteps"), android.R.id.text2));
        // Its Share is for an org admin who edits members: Ann is not the org's admin (Bob is).
        assertFalse(a.d.view("btn_share").isShown());

        // Bob's step done on his device: Ann's starts, shown on the steps page.
        String board = ((UserBinderVO) Parcels.unwrap(a.d.activity.getIntent().getParcelableExtra("UserBinderVO"))).toUserBinder().getBoardId();
        a.bobActs(board, "Button1");
        a.d.idle();
        a.d.screenshot("project_next");
        assertEquals(List.of("For the technician · Completed", "For the client · In progress"), Actions.texts(a.d.view("rvSteps"), android.R.id.text2));

        // The chat tab opens the bottom sheet over the steps, with the chat in it.
        TabLayout tabs = a.d.view("tabs");
        tabs.getTabAt(0).select();
        a.d.idle();
        a.d.screenshot("project_chat");
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(a.d.view("bottom_drawer")).getState());
        assertTrue(a.d.view("chat_container").isShown());
    }

    /**
     * The org's template "Pest control visit" used from the main screen's button, its roles given
     * to Bob and Ann, the flow conversation "Smith house" made; then its project screen (opened by
     * nothing: its own entry, with the chat's intent), the flow's steps under its header.
     */
    static Actions projectOfFlow() throws Exception {
        Actions a = new Actions("group_settings", new JSONObject().put("enable_flow_template_library", true),
                "group_caps", new JSONObject().put("is_freemium", true),
                "user_role", new JSONObject().put("chat", new JSONObject().put("can_start_chat", true).put("can_invite_from_contact", true)));
        FlowTemplateFlowTest.template(a, "Pest control visit");
        Activity create = FlowTemplateFlowTest.useTemplate(a, "Pest control visit");
        FlowTemplateFlowTest.role(a, create, "Technician", "Bob Ray");
        FlowTemplateFlowTest.role(a, create, "Client", "Ann Lee");
        a.d.click("btn_menu");
        a.d.type("et_title", "Smith house");
        a.d.click("btn_menu");
        a.d.click("btn_menu");
        a.d.open(ClientProjectActivity.createIntent(a.d.app).putExtras(a.d.activity.getIntent()));
        return a;
    }
}
