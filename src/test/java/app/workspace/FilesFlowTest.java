package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepwl.bundle.AppDriver;
import com.talmelor.pestdaily.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A workspace's files tab: a new folder (a blank name keeps Create off), two files from the
 * device's storage uploaded into it, one renamed and one deleted from their menus. Opened, a file
 * at the top, in the folder or in a folder of it shows its own page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FilesFlowTest {

    @Test
    public void foldersAndFiles() throws Exception {
        AppDriver d = Workspaces.filesTab("Garden plan");
        RecyclerView list = d.view("files_list");

        // A new folder from the add-file sheet; a blank name keeps Create off. The new folder opens.
        d.click("btn_add_file");
        entry(d, "New folder");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button create = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        TextView name = dialog.findViewById(R.id.folder_name_edit);
        assertFalse(create.isEnabled());
        name.setText("  ");
        assertFalse(create.isEnabled());
        name.setText("Photos");
        assertTrue(create.isEnabled());
        create.performClick();
        d.idle();
        assertEquals("Photos", d.text("folder_title"));

        // Two files picked from the device's storage go into it.
        Workspaces.addTwoFiles(d);
        row(list, "notes");

        // Rename one, delete the other, from their menus.
        row(list, "plan").findViewById(R.id.actionButton).performClick();
        menu(d, "Rename file");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.rename_edit_text)).setText("garden plan");
        d.press(DialogInterface.BUTTON_POSITIVE);
        row(list, "notes").findViewById(R.id.actionButton).performClick();
        menu(d, "Delete file");
        d.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Files][garden plan]", titles(list));

        // Back at the top: the folder.
        d.click("folder_back");
        assertEquals("[Photos][Files]", titles(list));

        // Files at the top too. A file opened shows its own page, named on the viewer's bar: one at
        // the top, the folder's (not one of the top's), and one of a folder in the folder.
        Workspaces.addTwoFiles(d);
        assertEquals("plan.txt", open(d, "plan"));
        row(list, "Photos").performClick();
        d.idle();
        assertEquals("garden plan.txt", open(d, "garden plan"));
        d.click("btn_add_file");
        entry(d, "New folder");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.folder_name_edit)).setText("Sheds");
        d.press(DialogInterface.BUTTON_POSITIVE);
        File shed = new File(d.app.getCacheDir(), "shed.txt");
        java.nio.file.Files.write(shed.toPath(), "the shed".getBytes());
        d.click("btn_add_file");
        entry(d, "Files");
        pick(d, shed);
        d.idle();
        assertEquals("shed.txt", open(d, "shed"));
    }

    /** Opens the row's file in the page viewer: the name on its bar, whose arrow leaves it (taken down as a device does). */
    static String open(AppDriver d, String title) {
        Activity files = d.activity;
        while (org.robolectric.Shadows.shadowOf(d.app).getNextStartedActivity() != null) {
            // The file pickers asked for are no screens of the program's.
        }
        row(d.view("files_list"), title).performClick();
        Activity viewer = d.follow().activity;
        String shown = d.back("toolbar");
        AppDriver.destroy(viewer);
        d.returnTo(files);
        return shown;
    }

    /** The names shown in the list, in order. */
    public static String titles(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.title);
            if (t != null && t.getVisibility() == View.VISIBLE) {
                b.append('[').append(t.getText()).append(']');
            }
        }
        return b.toString();
    }

    public static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.title);
            if (t != null && title.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    /** Presses the add-file sheet's entry of that label, scrolling the sheet to it. */
    public static void entry(AppDriver d, String label) {
        RecyclerView entries = d.view("entryList");
        for (int i = 0; i < entries.getAdapter().getItemCount(); i++) {
            entries.scrollToPosition(i);
            d.idle();
            RecyclerView.ViewHolder row = entries.findViewHolderForAdapterPosition(i);
            TextView title = row == null ? null : row.itemView.findViewById(R.id.item_title);
            if (title != null && label.contentEquals(title.getText())) {
                row.itemView.performClick();
                d.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** The device's file picker, started last by the screen, hands these files back to it. */
    public static void pick(AppDriver d, File... files) {
        Intent picker = org.robolectric.Shadows.shadowOf(d.activity).getNextStartedActivityForResult().intent;
        ClipData clip = ClipData.newRawUri("files", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        org.robolectric.Shadows.shadowOf(d.activity).receiveResult(picker, Activity.RESULT_OK, picked);
    }

    /** Taps the item of that title in the popup menu shown last (the newest window's list). */
    public static void menu(AppDriver d, String title) throws Exception {
        ListView items = popup();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) items.getAdapter().getItem(i);
            titles.append('[').append(item.getTitle()).append(']');
            if (title.contentEquals(item.getTitle())) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                d.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title + " in " + titles);
    }

    /** The list of the popup menu shown last (the newest window's). */
    public static ListView popup() throws Exception {
        List<?> roots = windows();
        return find((View) roots.get(roots.size() - 1), ListView.class);
    }

    /** The root views of the windows shown, oldest first (popups included). */
    public static List<?> windows() throws Exception {
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        return (List<?>) views.get(WindowManagerGlobal.getInstance());
    }

    public static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
