package app.camera;

import android.graphics.Bitmap;
import android.view.View;

import com.belrazo.android.cameraview.CameraView;

/**
 * The interface for video recording.
 */
public interface CameraRecorder {

    boolean isRecording();

    void start();

    void stop();

    long getDuration();

    void setOutputPath(String path);

    void attachCameraView(CameraView cameraView);

    void attachPreview(View previewView);

    void prepare();

    void release();

    /** Size in bytes of the file recorded so far. */
    long getFileSize();

    /**
     * Callbacks during recording and finish.
     */
    interface RecorderListener {
        void onCameraReady();

        void onRecordingStarted();

        void onRecordingStopped();

        void onRecordingError();

        /**
         * Reports the recorded file's path and its duration once recording has finished.
         */
        void onRecordingFinished(String path, long duration);

        /**
         * Gives the listener a chance to change the thumbnail bitmap before it is used; the
         * returned bitmap is the one kept.
         */
        Bitmap processThumbnail(Bitmap thumbnail);
    }

    void setListener(RecorderListener listener);
}
