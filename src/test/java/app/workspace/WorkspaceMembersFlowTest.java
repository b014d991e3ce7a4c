package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.freemium.ClientProjectActivity;
import com.belrazo.binder.ui.freemium.memberlist.WorkspaceMembersActivity;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;
import com.talmelor.pestdaily.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.contacts.Org;
import app.kit.ApplicationDelegate;
import app.res.IdRes;

/**
 * A workspace's members, from its project screen's header: Bob and Cy invited show in the list,
 * Bob removed leaves it; cancelling the removal keeps him.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WorkspaceMembersFlowTest {

    @Test
    public void inviteAndRemove() throws Exception {
        AppDriver d = new AppDriver().start();
        Workspaces.allowWorkspaces(d);
        // The org's admin: the org enabled (MeetFeatures.isEnabled), which sharing a workspace needs.
        Org.admin(d, "enabled", true);
        Workspaces.signUp(d);
        // Ann administers the org, as the vendor made her: the project screen's Share is for an org admin who edits members.
        MxBinderSdkCoreWrapper.setOrgAdmin(ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret(), "ann@example.com");
        Timeline.signsUpElsewhere(d, "bob@example.com", "Bob");
        Timeline.signsUpElsewhere(d, "cy@example.com", "Cy");
        Intent chat = Workspaces.newWorkspace(d, d.activity, "Garden plan");

        // The project screen (opened by nothing: its own entry, with the chat's intent); its header's members.
        d.open(ClientProjectActivity.createIntent(d.app).putExtras(chat));
        d.click("btn_share");
        d.follow();
        assertTrue(d.activity instanceof WorkspaceMembersActivity);
        RecyclerView list = d.view("rv_members");
        assertEquals(Arrays.asList("Ann Lee (host)"), names(list));
        d.screenshot("ws_members");

        // The internal members' Edit (the last action; an admin's list starts with its Share): Bob and Cy picked.
        actions(list).get(actions(list).size() - 1).performClick();
        d.idle();
        RecyclerView contacts = d.view("contact_list");
        for (int i = 0; i < contacts.getChildCount(); i++) {
            TextView title = contacts.getChildAt(i).findViewById(IdRes.txv_title);
            if (title != null && Arrays.asList("Bob", "Cy").contains(title.getText().toString())) {
                contacts.getChildAt(i).findViewById(IdRes.container).performClick();
            }
        }
        d.idle();
        d.click("btn_send");
        d.idle();
        assertEquals(Arrays.asList("Ann Lee (host)", "Bob", "Cy"), names(list));

        // Bob's menu: remove, cancelled once, then confirmed.
        row(list, "Bob").findViewById(R.id.iv_more).performClick();
        FilesFlowTest.menu(d, "Remove from workspace");
        d.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Ann Lee (host)", "Bob", "Cy"), names(list));
        row(list, "Bob").findViewById(R.id.iv_more).performClick();
        FilesFlowTest.menu(d, "Remove from workspace");
        d.press(DialogInterface.BUTTON_POSITIVE);
        d.screenshot("ws_members_removed");
        assertEquals(Arrays.asList("Ann Lee (host)", "Cy"), names(list));
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_title);
            if (name != null && list.getChildAt(i).findViewById(R.id.iv_more) != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tv_title);
            if (t != null && name.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no member " + name);
    }

    /** The Edit buttons shown, clients' first. */
    private static List<View> actions(RecyclerView list) {
        List<View> actions = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View a = list.getChildAt(i).findViewById(R.id.tv_action);
            if (a != null && a.isShown()) {
                actions.add(a);
            }
        }
        return actions;
    }
}
