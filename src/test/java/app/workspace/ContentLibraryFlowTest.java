/*
 * Creates two workspaces from the main screen and fills one with two files. From the other
 * workspace's add-file sheet it walks into the content library, checks its rows, its search filter
 * and its loading dialog, then picks a file. The static helpers turn the visible rows of a
 * RecyclerView into text, and other tests reuse them. For example, a row holding one text
 * "notes.txt" dumps as "[notes.txt;]".
 */
package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepwl.bundle.AppDriver;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Adding from the content library: a workspace's add-file sheet, Content Library, the other
 * workspace, its file; the file is copied into the first workspace and shows in its files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ContentLibraryFlowTest {

    @Test
    public void addFromLibrary() throws Exception {
        AppDriver d = new AppDriver().pictures().start();
        Workspaces.allowWorkspaces(d);
        Workspaces.signUp(d);
        Activity main = d.activity;
        Intent kitchen = Workspaces.newWorkspace(d, main, "Kitchen job");
        Intent garden = Workspaces.newWorkspace(d, main, "Garden plan");
        // The bundle held in each intent's extras is changed in place before the intent is opened,
        // so both workspaces open on tab index 1.
        kitchen.getBundleExtra("primary_fragment_args").putInt("arg_jump_to_tab", 1);
        garden.getBundleExtra("primary_fragment_args").putInt("arg_jump_to_tab", 1);
        d.open(kitchen);
        Workspaces.addTwoFiles(d);
        assertEquals("[Files][plan][notes]", FilesFlowTest.titles(d.view("files_list")));

        d.open(garden);
        // Kept so the driver can be pointed back at this screen once the library screens finish.
        Activity files = d.activity;
        RecyclerView list = d.view("files_list");
        d.idle();
        d.click("btn_add_file");
        FilesFlowTest.entry(d, "Content Library");
        FileMovesFlowTest.openStack(d);
        d.screenshot("cl_library");
        Activity library = d.activity;
        RecyclerView rows = d.view("content_library_list");
        // The expected row texts are built from the BE format with each workspace name, so this
        // check follows whatever that format produces.
        String gardenRow = d.app.getString(R.string.BE, "Garden plan"), kitchenRow = d.app.getString(R.string.BE, "Kitchen job");
        // Both workspaces have the same times here, so they keep the order they are listed in.
        assertEquals("[" + kitchenRow + ";][" + gardenRow + ";]", dump(rows));
        // The count of dialogs shown so far lets the next check see exactly one new dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        row(rows, kitchenRow).performClick();
        FileMovesFlowTest.openStack(d);
        // The workspace's list shows its spinner while it loads and closes it once loaded.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Fetched again because the workspace's file list belongs to the screen that openStack
        // just opened.
        rows = d.view("content_library_list");
        d.screenshot("cl_workspace");
        assertEquals("[plan.txt;][notes.txt;]", dump(rows));
        // A search key naming no file shows none; the file's name finds it.
        d.type("content_library_search", "invoice");
        d.idle();
        // An empty dump means the list has no visible child rows at all.
        assertEquals("", dump(rows));
        d.type("content_library_search", "notes");
        d.idle();
        assertEquals("[notes.txt;]", dump(rows));
        row(rows, "notes.txt").performClick();
        d.idle();
        // The picked file is copied in; both library screens close on it.
        assertTrue(d.activity.isFinishing());
        assertTrue(library.isFinishing());
        // The driver still points at the finishing library screen, so it is moved back to the
        // files screen before idling.
        d.activity = files;
        d.idle();
        assertEquals("[Files][notes]", FilesFlowTest.titles(list));
        d.open(kitchen);
        // The kitchen workspace still lists both files, so the pick copied the file and did not
        // move it.
        assertEquals("[Files][plan][notes]", FilesFlowTest.titles(d.view("files_list")));
    }

    /**
     * Searches only the laid-out children. A row matches only when its whole flattened text equals
     * the title plus ';', so a row with two texts never matches a single title. With no match it
     * fails with the current dump.
     */
    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).equals(title + ";")) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " in " + dump(list));
    }

    static String dump(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            b.append('[').append(texts(list.getChildAt(i))).append(']');
        }
        return b.toString();
    }

    /**
     * Walks the view tree depth first in child order. Each TextView, including subclasses such as
     * buttons, adds its text plus ';'. A view that is neither a TextView nor a group adds nothing.
     */
    static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + ";";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
