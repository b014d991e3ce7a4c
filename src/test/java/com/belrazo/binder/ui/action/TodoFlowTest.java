package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Ann makes a to-do in a new conversation with Bob, for Bob and then herself; Bob does his part on
 * his device, the to-do becomes Ann's turn, she opens it and marks it done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TodoFlowTest {

    @Test
    public void newTodoAssignedDone() {
        Actions a = new Actions().conversation("Pest plan");
        Activity form = a.newAction("To-Do");
        a.d.type("tie_name", "Check bait stations").type("tie_description", "All twelve, north side first");
        a.d.click("btn_menu");

        // Next is off while nobody is assigned.
        assertFalse(a.d.view("btn_menu").isEnabled());

        a.pick(form, "Bob Ray");
        a.pick(form, "Ann Lee");
        assertEquals(List.of("Bob Ray", "Ann Lee"), Actions.texts(a.d.view("action_assignees_list"), R.id.assignee_name));
        a.d.click("btn_menu");
        assertEquals("Check bait stations", a.d.text("title_text_view"));
        a.d.click("btn_menu");
        assertTrue(form.isFinishing());

        a.backToChat();
        assertEquals(List.of("Your turn", "Pending"), a.headers());
        assertEquals(List.of("Check bait stations"), a.rowsUnder("Pending"));

        a.bobActs("1");
        assertEquals(List.of("Check bait stations"), a.rowsUnder("Your turn"));

        Actions.clickRow(a.d.view("recyclerview_actions"), R.id.tv_action_title, "Check bait stations");
        a.d.follow();
        assertEquals("Check bait stations", a.d.text("id_title_2"));
        a.d.click("id_transaction_button");
        assertEquals(a.d.app.getString(R.string.statusDone), a.d.text("id_transaction_participants_progress"));

        a.backToChat();
        assertEquals(List.of(), a.rowsUnder("Your turn"));
        assertEquals(List.of(), a.rowsUnder("Pending"));
    }
}
