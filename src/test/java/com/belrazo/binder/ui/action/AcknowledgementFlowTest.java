package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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

        a.pick(form, "layout_select", "Bob Ray");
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
