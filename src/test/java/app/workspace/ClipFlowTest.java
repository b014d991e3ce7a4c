package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen-recording clips made from the add-file sheet (entry 70: the page viewer's clip panel, the
 * screen recorded through the media projection, stopped, the clip's preview): each posted one is a
 * new file in the workspace's files (CREATE_FILE) and opens in the page viewer; one deleted from
 * its preview makes none. The device's screen capture, display mirror and recorder are stand-ins
 * (shadows below): the recorder writes the frames the mirrored screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = {ClipFlowTest.ScreenCapture.class,
        ClipFlowTest.Projection.class, ClipFlowTest.MirrorDisplay.class, ClipFlowTest.Recorder.class})
public class ClipFlowTest {

    /** The device's screen capture consent: the projection it grants. */
    @Implements(MediaProjectionManager.class)
    public static class ScreenCapture {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                return null;
            }
            return Shadow.newInstance(MediaProjection.class,
                    new Class<?>[]{Context.class, IMediaProjection.class, DisplayManager.class},
                    new Object[]{null, null, null});
        }
    }

    /** A projection mirrors the device's screen into the surface it is given. */
    @Implements(MediaProjection.class)
    public static class Projection {
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displays) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, android.os.Handler handler) {
            Recorder.mirrored = surface;
            return Shadow.newInstanceOf(VirtualDisplay.class);
        }

        @Implementation
        protected void stop() {
        }
    }

    @Implements(VirtualDisplay.class)
    public static class MirrorDisplay {
        @Implementation
        protected void release() {
            Recorder.mirrored = null;
        }
    }

    /**
     * The device's recorder: the frames the mirrored screen shows into its surface while it records,
     * written to its output file (one JPEG a frame) when it stops.
     */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        static Surface mirrored;
        private final List<Bitmap> frames = new ArrayList<>();

        @Implementation
        @Override
        protected void start() {
            super.start();
            frame();
        }

        @Implementation
        @Override
        protected void stop() {
            frame();
            super.stop();
            try (OutputStream out = new FileOutputStream(getOutputPath())) {
                for (Bitmap f : frames) {
                    f.compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The screen as the mirror shows it now, when a surface of this recorder takes it. */
        private void frame() {
            if (mirrored == null || mirrored != getSurface()) {
                return;
            }
            try {
                Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
                views.setAccessible(true);
                List<?> roots = (List<?>) views.get(WindowManagerGlobal.getInstance());
                View screen = (View) roots.get(0);
                Bitmap frame = Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(frame);
                canvas.scale((float) getVideoWidth() / screen.getWidth(), (float) getVideoHeight() / screen.getHeight());
                for (Object root : roots) {
                    ((View) root).draw(canvas);
                }
                frames.add(frame);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void clip() throws Exception {
        AppDriver d = Workspaces.filesTab("Garden plan");
        Activity files = d.activity;
        RecyclerView list = d.view("files_list");
        int rows = list.getAdapter().getItemCount();
        // The device: a front camera, the microphone allowed; the record service as the system binds it.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        RecordService service = Robolectric.buildService(RecordService.class).create().get();
        shadowOf(d.app).setComponentNameAndServiceForBindService(new ComponentName(d.app, RecordService.class),
                service.onBind(null));

        record(d, true);
        d.click("btn_post_clip");
        assertTrue(d.activity instanceof PagerActivity);
        d.activity = files;
        d.idle();
        assertEquals(rows + 1, list.getAdapter().getItemCount());

        // A clip deleted instead of posted makes no file.
        record(d, false);
        d.click("btn_delete_clip");
        d.activity = files;
        d.idle();
        assertEquals(rows + 1, list.getAdapter().getItemCount());

        record(d, false);
        d.click("btn_post_clip");
        d.activity = files;
        d.idle();
        assertEquals(FilesFlowTest.titles(list), rows + 2, list.getAdapter().getItemCount());
        String day = android.text.format.DateFormat.format("MM-dd-yyyy", System.currentTimeMillis()).toString();
        FilesFlowTest.row(list, "Recording " + day);
        FilesFlowTest.row(list, "Recording " + day + "_1");
    }

    /** From the files tab: Add file, clip, the screen recorded, stopped; ends on the clip's preview. */
    private static void record(AppDriver d, boolean shots) throws Exception {
        d.click("btn_add_file");
        FilesFlowTest.entry(d, "Label clip");
        d.follow();
        assertTrue(d.activity instanceof PagerActivity);
        d.click("cameraButton");
        // The camera bubble asks to draw over other apps; the user comes back without allowing it.
        answer(d, android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Activity.RESULT_CANCELED);
        if (shots) {
            d.screenshot("clip_panel");
        }
        assertTrue(d.view("clipTouchArea").isShown());
        d.view("clipTouchArea").performClick();
        d.idle();
        // The system asks whether the app may record the screen: Start now.
        answer(d, null, Activity.RESULT_OK);
        // Recording: a tap on the clip pauses it, which offers Stop. The clip's icon blinks while
        // paused, with no end: frames are drawn as the clock goes, not at once.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        d.view("clipTouchArea").performClick();
        d.idle();
        if (shots) {
            d.screenshot("clip_paused");
        }
        d.click("clipStopButton");
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        if (shots) {
            d.screenshot("clip_preview");
        }
        assertTrue(d.text("content_size"), d.text("content_size").endsWith("KB"));
    }

    /** The screen the app started for a result (of that action, else the system's), answered. */
    private static void answer(AppDriver d, String action, int result) {
        Intent asked = shadowOf(d.activity).getNextStartedActivityForResult().intent;
        if (action != null) {
            assertEquals(action, asked.getAction());
        }
        shadowOf(d.activity).receiveResult(asked, result, result == Activity.RESULT_OK ? new Intent() : null);
        // That screen has closed: it is not one to follow.
        while (shadowOf(d.app).getNextStartedActivity() != null) {
        }
        d.idle();
    }
}
