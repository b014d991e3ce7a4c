/*
 * Caps conversations per user at two through the SDK wrapper, signs up, and makes two workspaces,
 * each of which must return an intent. A third attempt from the main screen's fab must then show
 * the limit fragment. Its texts are checked against the app's string resources, filled with the
 * first workspace's name and the cap.
 */
package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.kit.ApplicationDelegate;
import plan.limit.ReachMaxBoardsLimitFragment;

/** The org's plan allows two conversations: both are made, a third one is stopped by the plan's limit page, naming the earliest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PlanLimitFlowTest {

    @Test
    public void thirdConversationHitsThePlanLimit() throws Exception {
        AppDriver d = new AppDriver().start();
        // Billing's word: the org's plan holds two conversations per user.
        MxBinderSdkCoreWrapper.setPlanCap(
                ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret(), "user_boards_max", 2);
        Workspaces.allowWorkspaces(d);
        Workspaces.signUp(d);
        Activity main = d.activity;

        Intent chat = Workspaces.newWorkspace(d, main, "Garden plan");
        assertNotNull(chat); // under the limit, they are made
        assertNotNull(Workspaces.newWorkspace(d, main, "Kitchen plan"));

        // The driver looks up views in d.activity, so it is set back to the main screen before its
        // fab is clicked.
        d.activity = main;
        d.click("fab");
        // If the fab's click left the driver on the same activity, the new conversation is started
        // from the choice shown there.
        if (d.activity == main) {
            d.click("layout_new_flow_conversation");
        }
        d.idle();
        // The flag ends true once any fragment of the current activity is the limit page; the
        // or-assignment keeps it true.
        boolean shown = false;
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) d.activity).getSupportFragmentManager().getFragments()) {
            shown |= f instanceof ReachMaxBoardsLimitFragment;
        }
        assertTrue(shown);
        d.screenshot("plan_limit");
        // Garden plan, the first workspace made, is the name expected here; the instructions carry
        // the cap of 2 set above.
        assertEquals(d.app.getString(com.talmelor.pestdaily.R.string.boards_limit_reached_description, "Garden plan"), d.text("tv_description"));
        assertEquals(d.app.getString(com.talmelor.pestdaily.R.string.boards_limit_member_instructions, 2), d.text("tv_instructions"));
    }
}
