package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * Ann asks Bob to acknowledge the treatment plan: his slot must be filled first; it waits on him
 * until he acknowledges it on his device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AcknowledgementFlowTest {

    @Test
    public void acknowledgedByBob() {
        Actions a = new Actions().conversation("Pest plan");
        Activity form = a.newAction("Acknowledgement");
        a.d.type("tie_name", "Treatment plan").type("tie_description", "Read before the visit");
        a.d.click("btn_menu");

        // Next with the slot empty: the roles are not assigned yet.
        a.d.click("btn_menu");
        assertEquals(a.d.app.getString(R.string.roles_not_assigned_title), Actions.dialogTitle());
        a.d.press(DialogInterface.BUTTON_POSITIVE);

        a.d.click("layout_select");
        Activity picker = a.d.activity;
        Actions.clickRow(a.d.view("rv_member_list"), R.id.tv_item_username, "Bob Ray");
        a.d.idle();
        ShadowActivity result = shadowOf(picker);
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, result.getResultCode(), result.getResultIntent());
        a.d.activity = form;
        a.d.idle();
        assertEquals("Bob", a.d.text("tv_user_name"));
        a.d.click("btn_menu");
        assertEquals("Treatment plan", a.d.text("title_text_view"));
        a.d.click("btn_menu");
        assertTrue(form.isFinishing());

        a.backToChat();
        assertEquals(List.of("Treatment plan"), a.rowsUnder("Pending"));
        a.bobActs("Button1");
        assertEquals(List.of(), a.rowsUnder("Pending"));
    }
}
