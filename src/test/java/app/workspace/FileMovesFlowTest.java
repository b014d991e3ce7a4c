package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepwl.bundle.AppDriver;
import com.talmelor.pestdaily.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A workspace's files: sorted by name both ways; one file moved into a folder through the folder
 * picker, another copied to a second workspace through the workspace picker (its confirmation
 * answered), each list showing the result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FileMovesFlowTest {

    @Test
    public void moveCopySort() throws Exception {
        AppDriver d = new AppDriver().start();
        Workspaces.allowWorkspaces(d);
        Workspaces.signUp(d);
        Activity main = d.activity;
        Intent kitchen = Workspaces.newWorkspace(d, main, "Kitchen job");
        Intent garden = Workspaces.newWorkspace(d, main, "Garden plan");
        garden.getBundleExtra("primary_fragment_args").putInt("arg_jump_to_tab", 1);
        d.open(garden);
        Activity files = d.activity;
        RecyclerView list = d.view("files_list");
        d.click("btn_add_file");
        FilesFlowTest.entry(d, "New folder");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.folder_name_edit)).setText("Photos");
        d.press(DialogInterface.BUTTON_POSITIVE);
        d.click("folder_back");

        Workspaces.addTwoFiles(d);
        assertEquals("[Photos][Files][plan][notes]", FilesFlowTest.titles(list));

        // Sorted by name, then (the same field again) the other way.
        d.click("sort_label");
        FilesFlowTest.menu(d, "Name");
        assertEquals("Sort by name", d.text("sort_label"));
        assertEquals("[Photos][Files][notes][plan]", FilesFlowTest.titles(list));
        d.click("sort_label");
        FilesFlowTest.menu(d, "Name\t↑");
        assertEquals("[Photos][Files][plan][notes]", FilesFlowTest.titles(list));
        d.screenshot("fm_sorted");

        // notes moved into Photos from its menu: the folder picker, Photos, Move.
        FilesFlowTest.row(list, "notes").findViewById(R.id.actionButton).performClick();
        FilesFlowTest.menu(d, "Move");
        openStack(d);
        d.screenshot("fm_move");
        RecyclerView folders = d.view("Ir");
        assertEquals("[Photos][plan][notes]", FilesFlowTest.titles(folders));
        // The new folder reads as updated when it was made (not at time 0).
        String updated = ((TextView) FilesFlowTest.row(folders, "Photos").findViewById(R.id.details)).getText().toString();
        assertTrue(updated, updated.startsWith("Updated ") && !updated.contains("1970"));
        FilesFlowTest.row(folders, "Photos").performClick();
        d.idle();
        d.click("n2");
        d.idle();
        assertTrue(d.activity.isFinishing());
        d.activity = files;
        d.idle();
        assertEquals("[Photos][Files][plan]", FilesFlowTest.titles(list));
        FilesFlowTest.row(list, "Photos").performClick();
        d.idle();
        assertEquals("[Files][notes]", FilesFlowTest.titles(list));
        d.click("folder_back");

        // plan copied to the other workspace: the workspace picker, Kitchen job, its top, Copy.
        FilesFlowTest.row(list, "plan").findViewById(R.id.actionButton).performClick();
        FilesFlowTest.menu(d, "Copy");
        openStack(d);
        d.screenshot("fm_copy");
        RecyclerView binders = (RecyclerView) ((android.view.ViewGroup) d.view("fragment_container")).getChildAt(0);
        List<String> names = new ArrayList<>();
        TextView target = null;
        for (int i = 0; i < binders.getChildCount(); i++) {
            TextView row = (TextView) binders.getChildAt(i);
            names.add(row.getText().toString());
            target = "Kitchen job".contentEquals(row.getText()) ? row : target;
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Kitchen job", "Garden plan")));
        target.performClick();
        openStack(d);
        d.screenshot("fm_copy_folder");
        assertEquals(d.app.getString(R.string.b5), d.text("n2"));
        assertEquals("", FilesFlowTest.titles((RecyclerView) d.view("Ir")));
        d.click("n2");
        d.idle();
        // The target is asked for once more.
        d.press(DialogInterface.BUTTON_POSITIVE);
        d.idle();
        assertTrue(d.activity.isFinishing());
        // Kitchen job's files show the copy; Garden plan keeps its own.
        d.activity = files;
        d.idle();
        assertEquals("[Photos][Files][plan]", FilesFlowTest.titles(list));
        kitchen.getBundleExtra("primary_fragment_args").putInt("arg_jump_to_tab", 1);
        d.open(kitchen);
        assertEquals("[Files][plan]", FilesFlowTest.titles((RecyclerView) d.view("files_list")));
    }

    /** Opens the stack screen started last (the progress alert the files screen starts too is left). */
    static void openStack(AppDriver d) {
        d.idle();
        Intent stack = null;
        for (Intent i; (i = shadowOf(d.app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().endsWith("MXStackActivity")) {
                stack = i;
            }
        }
        d.open(stack);
    }
}
