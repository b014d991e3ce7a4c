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
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.player.PlayerActivity;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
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
        ClipFlowTest.Projection.class, ClipFlowTest.MirrorDisplay.class, ClipFlowTest.Recorder.class, ClipFlowTest.Reader.class})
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
     * written to its output file when it stops, each with its time (microseconds from the start)
     * and length before its JPEG.
     */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        static Surface mirrored;
        private final List<Bitmap> frames = new ArrayList<>();
        private final List<Long> times = new ArrayList<>();
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
            frame();
        }

        @Implementation
        @Override
        protected void stop() {
            frame();
            super.stop();
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(getOutputPath()))) {
                for (int i = 0; i < frames.size(); i++) {
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    frames.get(i).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
                    out.writeLong(times.get(i));
                    out.writeInt(jpeg.size());
                    jpeg.writeTo(out);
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
                times.add((SystemClock.uptimeMillis() - started) * 1000);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The device's media reader: a recording's frames, size and length, as the recorder wrote them. */
    @Implements(MediaMetadataRetriever.class)
    public static class Reader extends ShadowMediaMetadataRetriever {
        private final List<Long> times = new ArrayList<>();
        private final List<byte[]> frames = new ArrayList<>();

        @Implementation
        @Override
        protected void setDataSource(String path) {
            try (InputStream in = new FileInputStream(path)) {
                read(in);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Implementation
        @Override
        protected void setDataSource(FileDescriptor fd, long offset, long length) {
            read(new FileInputStream(fd));
        }

        private void read(InputStream in) {
            DataInputStream data = new DataInputStream(in);
            try {
                while (true) {
                    long time = data.readLong();
                    byte[] jpeg = new byte[data.readInt()];
                    data.readFully(jpeg);
                    times.add(time);
                    frames.add(jpeg);
                }
            } catch (IOException end) {
                // the last frame read
            }
        }

        @Implementation
        @Override
        protected String extractMetadata(int key) {
            if (frames.isEmpty()) {
                return null;
            }
            Bitmap first = frame(0);
            switch (key) {
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    return String.valueOf(times.get(times.size() - 1) / 1000);
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                    return String.valueOf(first.getWidth());
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                    return String.valueOf(first.getHeight());
                default:
                    return null;
            }
        }

        /** The frame shown at that time (the first for a time before it, or none given). */
        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            int shown = 0;
            for (int i = 0; i < times.size() && times.get(i) <= timeUs; i++) {
                shown = i;
            }
            return frames.isEmpty() ? null : frame(shown);
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime() {
            return getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        }

        private Bitmap frame(int i) {
            return BitmapFactory.decodeByteArray(frames.get(i), 0, frames.get(i).length);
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
        // The posted clip opens in the page viewer: its page, with the recording's first frame, plays it.
        assertTrue(d.activity instanceof PagerActivity);
        d.screenshot("clip_page");
        d.click("play_button");
        assertTrue(d.activity instanceof PlayerActivity);
        assertTrue(new File(d.activity.getIntent().getData().getPath()).length() > 0);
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
