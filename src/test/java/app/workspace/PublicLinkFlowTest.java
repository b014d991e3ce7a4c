package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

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
 * A file's public link, from its menu's Share: the share dialog cancelled sends nothing; its Share
 * link hands the file's link (GET_PAGES_FILES_FOLDERS_PUBLIC_URL) to the apps that share text, one
 * link a file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PublicLinkFlowTest {

    @Test
    public void shareLink() throws Exception {
        AppDriver d = Workspaces.filesTab("Garden plan");
        RecyclerView list = d.view("files_list");
        Workspaces.addTwoFiles(d);
        // Share from the file's menu, cancelled: nothing goes out.
        FilesFlowTest.row(list, "plan").findViewById(R.id.actionButton).performClick();
        FilesFlowTest.menu(d, "Share");
        d.screenshot("pl_share");
        d.press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(d.app).getNextStartedActivity());

        // Again, its link: handed to the apps that share text.
        FilesFlowTest.row(list, "plan").findViewById(R.id.actionButton).performClick();
        FilesFlowTest.menu(d, "Share");
        pick("Share link");
        d.idle();
        Intent send = shadowOf(d.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.matches("https://.+/view/[0-9a-f]{32}"));

        // The other file's link is another.
        FilesFlowTest.row(list, "notes").findViewById(R.id.actionButton).performClick();
        FilesFlowTest.menu(d, "Share");
        pick("Share link");
        d.idle();
        String other = shadowOf(d.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(other, other.matches("https://.+/view/[0-9a-f]{32}"));
        assertNotEquals(link, other);
    }

    /** Taps the choice of that label in the list dialog shown last. */
    private static void pick(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            String item = String.valueOf(items.getAdapter().getItem(i));
            seen.append('[').append(item).append(']');
            if (label.equals(item)) {
                items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no choice " + label + " in " + seen);
    }
}
