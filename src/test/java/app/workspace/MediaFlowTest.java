package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.player.PlayerActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.mepwl.bundle.AppDriver;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A video file of a workspace played: opened from the files tab, its page's play button opens the
 * player on the uploaded file, which is on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MediaFlowTest {

    @Test
    public void playVideo() throws Exception {
        AppDriver d = Workspaces.filesTab("Garden plan");
        RecyclerView list = d.view("files_list");

        // A video from the device's storage.
        File video = new File(d.app.getCacheDir(), "walkthrough.mp4");
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'});
        d.click("btn_add_file");
        FilesFlowTest.entry(d, "Files");
        Intent picker = shadowOf(d.activity).getNextStartedActivityForResult().intent;
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("files", Uri.fromFile(video)));
        shadowOf(d.activity).receiveResult(picker, Activity.RESULT_OK, picked);
        d.idle();
        while (shadowOf(d.app).getNextStartedActivity() != null) {
            // The picker asked for is no screen of the program's.
        }

        // Its page in the viewer: the play button opens the player on the uploaded file.
        FilesFlowTest.row(list, "walkthrough").performClick();
        d.follow();
        assertTrue(d.activity instanceof PagerActivity);
        d.screenshot("media_page");
        d.click("play_button");
        assertTrue(d.activity.getClass().getName(), d.activity instanceof PlayerActivity);
        Uri played = d.activity.getIntent().getData();
        assertEquals("file", played.getScheme());
        assertTrue(new File(played.getPath()).isFile());
        assertEquals(video.length(), new File(played.getPath()).length());
        d.screenshot("player");
    }
}
