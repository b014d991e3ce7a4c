/*
 * Checks that a tool selection saved to the tool store reaches the presenter's attached view,
 * which is given only the items flagged true, in their saved order.
 */
package app.binder.fileviewer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import annotation.ToolItem;
import annotation.ToolStorePrefs;

@RunWith(RobolectricTestRunner.class)
public class AnnotationToolsPresenterImplTest {

    @Test
    public void savedToolSelectionReachesTheToolbar() {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous view keep the list it is given, since a captured
        // local must be effectively final.
        final List<ToolItem>[] shown = new List[1];
        AnnotationToolsPresenterImpl presenter = new AnnotationToolsPresenterImpl();
        // The model is bound and the view attached before the save, so the view can only learn of
        // the selection from the save itself, with no later call to the presenter.
        presenter.bindModel(context);
        presenter.attachView(new AnnotationToolsView() {
            public void setActiveTools(List<ToolItem> toolItems) { shown[0] = toolItems; }
            public void showProgress() { }
            public void hideProgress() { }
            public void showToast(String msg) { }
        });

        ToolStorePrefs store = new ToolStorePrefs();
        store.attach(context);
        // Of three items, 3 and 7 carry true and 4 carries false; the checks below expect 3 then
        // 7.
        store.saveSelection(Arrays.asList(new ToolItem(3, true), new ToolItem(4, false), new ToolItem(7, true)));

        assertEquals(2, shown[0].size());
        assertEquals(3, shown[0].get(0).getType());
        assertEquals(7, shown[0].get(1).getType());
    }
}
