package app.workspace;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

import app.contacts.Org;

/** The steps the workspace jobs share: an org that allows workspaces, a signed-up user, a new workspace. */
final class Workspaces {

    private Workspaces() {
    }

    /** The org's admin: the flow template library on, the free plan, members may start conversations. */
    static void allowWorkspaces(AppDriver d) throws Exception {
        Org.admin(d, "group_settings", new JSONObject().put("enable_flow_template_library", true),
                "group_caps", new JSONObject().put("is_freemium", true), "user_role", new JSONObject().put("chat",
                        new JSONObject().put("can_start_chat", true).put("can_invite_from_contact", true)));
    }

    static void signUp(AppDriver d) {
        d.signUp("ann@example.com", "Ann Lee");
        assertTrue(d.activity instanceof MainActivity);
    }

    /** From the app's start: Ann signs up and makes a workspace of that title; its screen, on its files tab (tab 1). */
    static AppDriver filesTab(String title) throws Exception {
        AppDriver d = new AppDriver().start();
        allowWorkspaces(d);
        signUp(d);
        Intent chat = newWorkspace(d, d.activity, title);
        chat.getBundleExtra("primary_fragment_args").putInt("arg_jump_to_tab", 1);
        return d.open(chat);
    }

    /** From the main screen: the button's new workspace row, the blank row, a title; the chat screen it opens. */
    static Intent newWorkspace(AppDriver d, Activity main, String title) {
        d.activity = main;
        d.click("fab");
        if (d.activity == main) {
            // The button runs the new workspace row at once when that is the user's only action.
            d.click("layout_new_flow_conversation");
        }
        RecyclerView rows = d.view("rv_templates");
        rows.getChildAt(0).performClick();
        d.follow().type("et_title", title);
        d.view("btn_menu").performClick();
        d.idle();
        return shadowOf(d.app).getNextStartedActivity();
    }

    /** Two files (notes.txt, plan.txt) picked from the device's storage through the files tab's Add file, Files. */
    static void addTwoFiles(AppDriver d) throws Exception {
        File a = new File(d.app.getCacheDir(), "notes.txt");
        File b = new File(d.app.getCacheDir(), "plan.txt");
        Files.write(a.toPath(), "the notes".getBytes());
        Files.write(b.toPath(), "the plan".getBytes());
        d.click("btn_add_file");
        FilesFlowTest.entry(d, "Files");
        FilesFlowTest.pick(d, a, b);
        d.idle();
    }
}
