package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Ann gives Bob two to-dos in a new conversation: "View completed" on the Actions tab has none yet;
 * once Bob has done both on his device, it lists the two.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CompletedActionsFlowTest {

    @Test
    public void viewCompleted() throws Exception {
        Actions a = new Actions().conversation("Pest plan");
        a.newTodo("Check bait stations", "Bob Ray");
        a.newTodo("Seal the shed door", "Bob Ray");

        // None done yet: the completed list says it is empty.
        Activity completed = a.viewCompleted();
        assertEquals(a.d.app.getString(R.string.empty_actions), a.d.text("completed_empty_textview"));
        completed.finish();
        a.backToChat();

        a.bobActsOnEach("1");
        assertEquals(List.of(), a.rowsUnder("Pending"));
        a.viewCompleted();
        a.d.screenshot("completed_actions");
        assertEquals(List.of("Seal the shed door", "Check bait stations"), Actions.texts(a.d.view("recyclerView"), R.id.tv_action_title));
    }
}
