/*
 * Records a camera clip with MediaRecorder while a CameraView supplies the preview and the ready
 * signal. The intended order is setOutputPath, then attachCameraView, then start, which prepares
 * the recorder on demand, then stop. start first has prepare release the view's camera so the
 * recorder can take it. stop measures the length with the monotonic clock, frees the recorder and
 * reports either the finished file or an error. The recording flag guards start and stop against
 * repeats, and mediaRecorder is non-null only between a successful prepare and the next release.
 */
package camera;

import android.content.Context;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.View;

import com.belrazo.android.cameraview.CameraView;

import app.camera.CameraRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records a clip from the device camera and microphone into the output path with MediaRecorder.
 * The camera view shows the preview; the recorder reports ready once the view's camera is open.
 */
public class CameraRecorderImpl implements CameraRecorder {

    private final Context context;
    private MediaRecorder mediaRecorder;
    private CameraView cameraView;
    /**
     * The listener may be null, and every callback checks for it.
     */
    private RecorderListener listener;
    private String outputPath;
    private boolean recording;
    private long startTime;
    /**
     * This holds the length of the last finished clip and is read by getDuration when not
     * recording.
     */
    private long duration;

    private final CameraView.Callback cameraCallback = new CameraView.Callback() {
        @Override
        public void onCameraOpened(CameraView view) {
            if (listener != null) {
                listener.onCameraReady();
            }
        }
    };

    public CameraRecorderImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void start() {
        // A start while already recording is ignored.
        if (recording) {
            return;
        }
        prepare();
        // prepare leaves the recorder null when there is no output path or preparation failed, and
        // both cases are reported as an error.
        if (mediaRecorder == null) {
            if (listener != null) {
                listener.onRecordingError();
            }
            return;
        }
        try {
            mediaRecorder.start();
        } catch (RuntimeException e) {
            // The failed recorder is freed, so the next start prepares a new one.
            releaseRecorder();
            if (listener != null) {
                listener.onRecordingError();
            }
            return;
        }
        recording = true;
        // elapsedRealtime is monotonic, so changing the wall clock does not affect the measured
        // duration.
        startTime = SystemClock.elapsedRealtime();
        if (listener != null) {
            listener.onRecordingStarted();
        }
    }

    @Override
    public void stop() {
        if (!recording) {
            return;
        }
        // The flag is cleared first, so a second stop, including the one inside release, returns
        // early.
        recording = false;
        duration = SystemClock.elapsedRealtime() - startTime;
        boolean failed = false;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was captured, for
            // example when it is stopped right after starting.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            failed = true;
        }
        releaseRecorder();
        if (listener != null) {
            // onRecordingStopped always comes first, then either the error or the finished file.
            listener.onRecordingStopped();
            if (failed) {
                listener.onRecordingError();
            } else {
                listener.onRecordingFinished(outputPath, duration);
            }
        }
    }

    @Override
    public long getDuration() {
        // While recording this gives the live elapsed time. Afterwards it gives the last clip's
        // length, which stays 0 before any clip.
        return recording ? SystemClock.elapsedRealtime() - startTime : duration;
    }

    @Override
    public void setOutputPath(String path) {
        this.outputPath = path;
    }

    @Override
    public void attachCameraView(CameraView cameraView) {
        // The old view's callback is removed, so it can no longer report ready.
        if (this.cameraView != null) {
            this.cameraView.removeCallback(cameraCallback);
        }
        this.cameraView = cameraView;
        if (cameraView == null) {
            return;
        }
        cameraView.addCallback(cameraCallback);
        // A camera that is already open will not fire onCameraOpened again, so readiness is
        // reported at once. Otherwise it is reported by the callback once start opens the camera.
        if (cameraView.isCameraOpened()) {
            cameraCallback.onCameraOpened(cameraView);
        } else {
            cameraView.start();
        }
    }

    /**
     * The camera view is the preview; another view is not used.
     */
    @Override
    public void attachPreview(View previewView) {
    }

    @Override
    public void prepare() {
        // This does nothing when a recorder already exists or when there is nowhere to write.
        if (mediaRecorder != null || outputPath == null) {
            return;
        }
        // The camera view holds the camera for its preview; it is given up while recording.
        if (cameraView != null && cameraView.isCameraOpened()) {
            cameraView.stop();
        }
        MediaRecorder recorder = new MediaRecorder();
        try {
            // MediaRecorder requires this order: sources before the profile, the profile before
            // the output file, and everything before prepare.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
            recorder.setOutputFile(outputPath);
            recorder.prepare();
        } catch (IOException | RuntimeException e) {
            // A failed setup is freed and the field stays null, which start reports as an error.
            recorder.release();
            return;
        }
        mediaRecorder = recorder;
    }

    @Override
    public void release() {
        // Stopping first means a clip in progress is finished and reported before the view is
        // detached.
        stop();
        releaseRecorder();
        if (cameraView != null) {
            cameraView.removeCallback(cameraCallback);
            cameraView = null;
        }
    }

    @Override
    public long getFileSize() {
        // This gives 0 when no path is set, and File.length also gives 0 for a file that does not
        // exist.
        return outputPath == null ? 0 : new File(outputPath).length();
    }

    @Override
    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            // The recorder is reset before it is released, and the field is nulled so later calls
            // see no recorder.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
}
