/*
 * Records the screen to an MPEG-4 file by mirroring a MediaProjection into a virtual display that
 * draws onto the MediaRecorder's input surface, with microphone audio recorded alongside. A client
 * binds through LocalBinder, calls setVideoParams and setMediaProjection, then startRecord and
 * later stopRecord; pauseRecord and resumeRecord act on the recorder in between. The recording
 * flag blocks a second start while one is running and makes stopRecord return false when idle.
 * onDestroy stops any recording, quits the background thread and stops the projection.
 */
package com.belrazo.binder.ui.clip2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.view.Surface;

import com.belrazo.util.Log;

import java.io.IOException;

public class RecordService extends Service {

    private static final String LOG_TAG = RecordService.class.getSimpleName();
    /**
     * Defaults used until setVideoParams runs; frameRate and displayDensity have no such default
     * and stay zero until then.
     */
    private int width = 720;
    private int height = 1280;

    public class LocalBinder extends Binder {

        public RecordService getService() {
            return RecordService.this;
        }
    }

    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private Surface surface;
    private int displayDensity;

    private boolean recording;
    private int frameRate;
    private HandlerThread handlerThread;

    /**
     * MediaRecorder setters must follow this order: sources, then output format, then file, size,
     * encoders and rates, then prepare; the input surface is only available after prepare. If
     * prepare fails, the recorder is released and left null, which startRecord checks.
     */
    private void initRecorder(String videoPath) {

        Log.i(LOG_TAG, "initRecorder: frameRate={}, width={}, height={}, videoPath={}", frameRate, width, height, videoPath);

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(videoPath);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Capture rate equals frame rate, so playback runs at the same speed as the recording.
        mediaRecorder.setCaptureRate(frameRate);
        mediaRecorder.setVideoFrameRate(frameRate);
        // 500,000 bits per second of video.
        mediaRecorder.setVideoEncodingBitRate(500 * 1000);
        try {
            mediaRecorder.prepare();
            surface = mediaRecorder.getSurface();
        } catch (IOException e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * Guarded only against a null recorder, not against the recording flag.
     */
    public void pauseRecord() {
        if (mediaRecorder != null) {
            mediaRecorder.pause();
        }
    }

    public void resumeRecord() {
        if (mediaRecorder != null) {
            mediaRecorder.resume();
        }
    }

    public void setVideoParams(int width, int height, int displayDensity, int frameRate) {
        this.width = width;
        this.height = height;
        this.displayDensity = displayDensity;
        this.frameRate = frameRate;
    }

    /**
     * Replaces the stored projection with one built from the result of the screen capture
     * permission request; before Lollipop nothing is stored, so startRecord keeps returning false.
     */
    public void setMediaProjection(Context context, int resultCode, Intent resultData) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resetProjection();
            MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(MEDIA_PROJECTION_SERVICE);
            mediaProjection = manager.getMediaProjection(resultCode, resultData);
        }
    }

    /**
     * Returns false without side effects when no projection is set or a recording is running.
     * Otherwise it prepares the recorder, creates the virtual display on the recorder's surface,
     * which exists only after prepare, and then starts the recorder.
     */
    public boolean startRecord(String videoPath) {
        Log.i(LOG_TAG, "startRecord: videoPath={}", videoPath);
        Log.i(LOG_TAG, "startRecord: running={}", recording);

        if (mediaProjection == null || recording) {
            return false;
        }

        initRecorder(videoPath);
        // initRecorder leaves the recorder null when prepare failed.
        if (mediaRecorder == null) {
            return false;
        }

        createVirtualDisplay();
        mediaRecorder.start();

        recording = true;

        return true;
    }

    /**
     * Clears the flag first, then stops and releases the recorder before the virtual display and
     * the surface, so the next startRecord builds a new recorder and display.
     */
    public boolean stopRecord() {
        if (!recording) {
            return false;
        }

        recording = false;
        if (mediaRecorder != null) {
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (surface != null) {
            surface.release();
        }

        return true;
    }

    @Override
    public void onCreate() {
        Log.i(LOG_TAG, "onCreate");
        super.onCreate();

        // Background-priority thread started here and quit in onDestroy.
        handlerThread = new HandlerThread("record_service_thread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        recording = false;
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy");
        super.onDestroy();

        stopRecord();
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    private void resetProjection() {
    }

    private void createVirtualDisplay() {
        // AUTO_MIRROR makes the virtual display show the contents of the default display at width
        // by height and displayDensity, drawing into the recorder's surface.
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", width, height, displayDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
