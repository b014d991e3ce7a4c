package app.workspace;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Two new whiteboards from the add-file sheet (CREATE_FILE): each a new file in the workspace's
 * files, named by the time it was made.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WhiteboardFlowTest {

    @Test
    public void twoWhiteboards() throws Exception {
        AppDriver d = Workspaces.filesTab("Garden plan");
        Activity files = d.activity;
        RecyclerView list = d.view("files_list");
        for (int i = 0; i < 2; i++) {
            d.click("btn_add_file");
            FilesFlowTest.entry(d, "Label new page");
            // The wait it shows is started after the stand-in has already answered (here at once).
            d.follow();
            assertTrue(d.activity instanceof MXAlertDialog);
            d.activity = files;
        }
        d.screenshot("whiteboards");
        String titles = FilesFlowTest.titles(list);
        assertTrue(titles, titles.matches("\\[Files\\](\\[Whiteboard_\\d{8}_\\d{6}\\]){2}"));
    }
}
