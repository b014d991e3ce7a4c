package app.workspace;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.files.FileAdapter;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.NoteAutoSaveSettingsActivity;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import app.model.BinderItem;
import app.model.Page;

/**
 * A web note's page settings: its auto-save (UPDATE_PAGE_TAG; the new note starts with it off) and
 * who may edit it (UPDATE_PAGE_EDITOR_TYPE), each changed, saved and shown so when opened again.
 * Save stays off while the choice is the one the page has.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PageSettingsFlowTest {

    @Test
    public void autoSaveAndEditableBy() throws Exception {
        AppDriver d = Workspaces.filesTab("Garden plan");
        Activity files = d.activity;
        WebNoteFlowTest.note(d, files, "<p>Water the roses</p>", false);
        Page page = firstPage(d.view("files_list"), "NOTE.html");

        // Note auto-save: off as the note was made; turned on.
        d.open(NoteAutoSaveSettingsActivity.createIntent(d.activity, page));
        assertTrue(d.<RadioButton>view("rb_disable").isChecked());
        // Closed without saving: unchanged.
        check(d, "rb_enable");
        d.activity.onBackPressed();
        d.open(NoteAutoSaveSettingsActivity.createIntent(d.activity, page));
        assertTrue(d.<RadioButton>view("rb_disable").isChecked());
        check(d, "rb_enable");
        d.screenshot("note_auto_save");
        d.click("btn_menu");
        assertTrue(d.activity.isFinishing());
        d.open(NoteAutoSaveSettingsActivity.createIntent(d.activity, page));
        assertTrue(d.<RadioButton>view("rb_enable").isChecked());
        // Turned after a change, the screen keeps the choice, and Save with it.
        ActivityController<NoteAutoSaveSettingsActivity> turned = Robolectric.buildActivity(
                NoteAutoSaveSettingsActivity.class, NoteAutoSaveSettingsActivity.createIntent(d.activity, page)).setup();
        d.activity = turned.get();
        check(d, "rb_disable");
        d.activity = turned.recreate().get();
        d.idle();
        assertTrue(d.<RadioButton>view("rb_disable").isChecked() && d.view("btn_menu").isEnabled());

        // Editable by: type 0 at first; type 10 chosen (back and forth: Save off again), saved.
        d.open(EditableByActivity.createIntentForPage(d.activity, page));
        assertTrue(d.<RadioButton>view("type_zero_button").isChecked());
        check(d, "type_ten_button");
        check(d, "type_zero_button");
        assertFalse(d.view("btn_menu").isEnabled());
        check(d, "type_ten_button");
        d.screenshot("editable_by");
        assertTrue(d.view("btn_menu").isEnabled());
        d.click("btn_menu");
        assertTrue(d.activity.isFinishing());
        d.open(EditableByActivity.createIntentForPage(d.activity, page));
        assertTrue(d.<RadioButton>view("type_ten_button").isChecked());
    }

    /** Taps a radio button (which has no click listener of its own: its group hears it). */
    private static void check(AppDriver d, String id) {
        RadioButton button = d.view(id);
        assertTrue(id + " is not shown", button.isShown());
        button.performClick();
        d.idle();
    }

    /** The first page of the file of that name, as its row in the files list holds it. */
    private static Page firstPage(RecyclerView list, String name) {
        FileAdapter adapter = (FileAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object target = adapter.getItem(i) == null ? null : adapter.getItem(i).getTarget();
            if (target instanceof BinderItem && name.equals(((BinderItem) target).getName())) {
                return ((BinderItem) target).getFirstPage();
            }
        }
        throw new AssertionError("no file " + name + " in " + FilesFlowTest.titles(list));
    }
}
