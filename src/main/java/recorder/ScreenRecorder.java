/*
 * Puts screen capture behind the camera recorder interface. The caller supplies the RecordService
 * and the output path; start sizes the video to the display and asks the service to record, and
 * stop ends the recording and reports the file and its length. The recording flag and the start
 * time are shared by start, stop and getDuration and measure the clip on the elapsed-realtime
 * clock.
 */
package recorder;

import android.content.Context;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.clip2.RecordService;

import app.camera.CameraRecorder;

import java.io.File;

/**
 * Records the screen into a clip through RecordService, which holds the media projection.
 */
public class ScreenRecorder implements CameraRecorder {

    private static final int FRAME_RATE = 30;

    private final Context context;
    private final int densityDpi;
    private RecordService recordService;
    private RecorderListener listener;
    private String outputPath;
    private boolean recording;
    private long startTime;
    private long duration;

    public ScreenRecorder(Context context, int densityDpi) {
        this.context = context;
        this.densityDpi = densityDpi;
    }

    public void setRecordService(RecordService recordService) {
        this.recordService = recordService;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void start() {
        // Without a service nothing can record, so the listener is told of an error instead of a
        // start.
        if (recordService == null) {
            if (listener != null) {
                listener.onRecordingError();
            }
            return;
        }
        // The whole display is mirrored, so the video takes the display's size.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        recordService.setVideoParams(metrics.widthPixels, metrics.heightPixels, densityDpi, FRAME_RATE);
        // The flag and start time are set only when the service accepts, so after a refused start,
        // stop does nothing.
        if (recordService.startRecord(outputPath)) {
            recording = true;
            startTime = SystemClock.elapsedRealtime();
            if (listener != null) {
                listener.onRecordingStarted();
            }
        } else if (listener != null) {
            listener.onRecordingError();
        }
    }

    @Override
    public void stop() {
        // The flag guard means a second stop, or a release with no recording running, reports
        // nothing.
        if (!recording) {
            return;
        }
        recording = false;
        if (recordService != null) {
            recordService.stopRecord();
        }
        // Started at 10000 ms and stopped at 25000 ms of elapsed realtime gives a duration of
        // 15000 ms, whatever changes are made to the wall clock.
        duration = SystemClock.elapsedRealtime() - startTime;
        if (listener != null) {
            listener.onRecordingStopped();
            listener.onRecordingFinished(outputPath, duration);
        }
    }

    @Override
    public long getDuration() {
        // While recording this is the live elapsed time; afterwards it is the last clip's length,
        // and 0 before any clip.
        return recording ? SystemClock.elapsedRealtime() - startTime : duration;
    }

    @Override
    public long getFileSize() {
        // File.length gives 0 for a missing file, so a path not yet written reads as 0.
        return outputPath == null ? 0 : new File(outputPath).length();
    }

    @Override
    public void setOutputPath(String path) {
        this.outputPath = path;
    }

    /**
     * The screen is the source, so no camera is opened; the recorder is ready at once. A camera
     * view attached or taken away while recording changes nothing.
     */
    @Override
    public void attachCameraView(CameraView cameraView) {
        if (listener != null && !recording) {
            listener.onCameraReady();
        }
    }

    /**
     * The whole screen is recorded, not the given view.
     */
    @Override
    public void attachPreview(View previewView) {
    }

    @Override
    public void prepare() {
    }

    @Override
    public void release() {
        // Stop runs first so that any running recording is ended and reported before the service
        // is dropped.
        stop();
        recordService = null;
    }

    @Override
    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }
}
