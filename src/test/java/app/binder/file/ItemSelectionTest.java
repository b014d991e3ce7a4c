/*
 * Checks that toggling a row does nothing while selection mode is off, and with it on marks the
 * row's view selected and records its position, then clears both on a second toggle.
 */
package app.binder.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemSelectionTest {
    @Test
    public void tapTogglesARowOnlyInSelectionMode() {
        ItemSelection selection = new ItemSelection();
        View row = new View(RuntimeEnvironment.getApplication());
        BaseViewHolder holder = new BaseViewHolder(row, selection);

        // Selection mode starts off: the toggle returns false and records nothing.
        assertFalse(selection.toggleSelection(holder));
        assertTrue(selection.getSelected().isEmpty());

        selection.setSelectionMode(true);
        assertTrue(selection.toggleSelection(holder));
        assertTrue(row.isSelected());
        // The expected list is built from the holder's own layout position, so it matches whatever
        // position this holder, attached to no list, reports.
        assertEquals(Collections.singletonList(holder.getLayoutPosition()), selection.getSelected());

        // A second toggle in selection mode still returns true and undoes the first.
        assertTrue(selection.toggleSelection(holder));
        assertFalse(row.isSelected());
        assertTrue(selection.getSelected().isEmpty());
    }
}
