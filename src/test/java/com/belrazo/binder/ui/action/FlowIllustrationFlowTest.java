/*
 * Runs a Robolectric UI flow. The shared helpers in FlowTemplateFlowTest make the template and
 * open its create screen. The test then steps through roles, details, the illustration and the
 * preview, and finally opens the welcome page straight from its intent to check its title and
 * where its open-chat button leads.
 */
package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.belrazo.binder.ui.flowlibrary.FlowIllustrationActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.chat.FlowWelcomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.model.UserBinder;
import com.talmelor.pestdaily.R;

/**
 * A flow made from the org's template by a user who may not invite: Next with the roles empty
 * says so (no_assigned_roles_title); the details step (AddDetailsFragment) links to the flow
 * illustration; the new flow conversation's welcome page (FlowWelcomeActivity, which nothing
 * opens: started as its newIntent offers) shows its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FlowIllustrationFlowTest {

    @Test
    public void illustrationAndWelcome() throws Exception {
        // The user role grants can_start_chat but, unlike FlowTemplateFlowTest, leaves out
        // can_invite_from_contact, so Next with no roles shows a different dialog.
        Actions a = new Actions("group_settings", new JSONObject().put("enable_flow_template_library", true),
                "user_role", new JSONObject().put("chat", new JSONObject().put("can_start_chat", true)));
        FlowTemplateFlowTest.template(a, "Pest control visit");
        Activity create = FlowTemplateFlowTest.useTemplate(a, "Pest control visit");

        a.d.click("btn_menu");
        assertEquals(a.d.app.getString(R.string.no_assigned_roles_title), Actions.dialogTitle());
        // The negative button closes the dialog and stays on the create screen, where the roles
        // are then filled.
        a.d.press(DialogInterface.BUTTON_NEGATIVE);

        FlowTemplateFlowTest.role(a, create, "Technician", "Bob Ray");
        FlowTemplateFlowTest.role(a, create, "Client", "Ann Lee");
        a.d.click("btn_menu");
        a.d.type("et_title", "Smith house").type("et_description", "Quarterly visit");
        assertEquals(a.d.app.getString(R.string.Learn_more_flow_illustration), a.d.text("view_illustration"));
        a.d.screenshot("flow_add_details");
        a.d.click("view_illustration");
        a.d.follow();
        assertTrue(a.d.activity instanceof FlowIllustrationActivity);
        a.d.screenshot("flow_illustration");
        // Back from the illustration to the details step on the create screen.
        a.d.activity.onBackPressed();
        a.d.returnTo(create);

        // The first Next leaves the details for the preview, and the second makes the
        // conversation, the same two clicks FlowTemplateFlowTest uses.
        a.d.click("btn_menu");
        a.d.click("btn_menu");
        // The new conversation's binder is read from the chat screen's intent extras, as
        // FlowTemplateFlowTest reads its board.
        UserBinderVO vo = Parcels.unwrap(a.d.activity.getIntent().getBundleExtra("primary_fragment_args").getParcelable("UserBinderVO"));
        UserBinder binder = vo.toUserBinder();

        Activity chat = a.d.activity;
        // The chat's own intent is handed to the welcome page, and Open chat must then land on a
        // screen of the same class as the chat.
        a.d.open(FlowWelcomeActivity.newIntent(a.d.app, binder, chat.getIntent()));
        a.d.screenshot("flow_welcome");
        assertEquals("Smith house", a.d.text("title"));
        a.d.click("btn_open_chat");
        a.d.follow();
        assertEquals(chat.getClass(), a.d.activity.getClass());
    }
}
