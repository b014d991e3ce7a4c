/*
 * Records microphone audio as AAC in an MPEG-4 file through one shared instance. prepareOutputFile
 * picks a new timestamped path, startRecording takes audio focus and starts a MediaRecorder on
 * that path, and stopRecording stops and releases it and can delete the file. Audio focus is held
 * only while recording, and the app-wide user-interaction flag is set on a successful start and
 * cleared on stop.
 */
package com.belrazo.binder.ui.chat;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

import app.kit.ApplicationDelegate;
import ui.VideoController;

public class VoiceRecorder {
    private static final String TAG = "b";
    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static volatile VoiceRecorder instance;
    private MediaRecorder recorder;
    private VideoController focusManager;
    private String outputPath;
    private String recordingDir;
    /**
     * Focus changes are only logged; losing focus does not stop a recording.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange(), focusChange:{}", focusChange);
        }
    };

    private VoiceRecorder() {
        focusManager = new VideoController(ApplicationDelegate.getContext(), false, AndroidUtils.hasTelephony(ApplicationDelegate.getContext()));
    }

    public static VoiceRecorder getInstance() {
        if (null == instance) {
            instance = new VoiceRecorder();
        }
        return instance;
    }

    /**
     * Call before startRecording, since it sets outputPath. The directory defaults to the app data
     * path once, and each call makes a new chat/voice<millis>.m4a file with its parent folders.
     * outputPath is set even when creating the empty file fails.
     */
    public void prepareOutputFile() {
        if (recordingDir == null || TextUtils.isEmpty(recordingDir)) {
            recordingDir = ApplicationDelegate.getDataPath();
        }
        String filename = "chat/voice" + System.currentTimeMillis() + ".m4a";
        File captureFile = new File(recordingDir, filename);
        if (!captureFile.exists()) {
            captureFile.getParentFile().mkdirs();
            try {
                captureFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        outputPath = captureFile.getAbsolutePath();
    }

    /**
     * Returns false, and creates no output, if audio focus is denied. In that case the recorder
     * is released and set to null. Any start failure releases it and sets it to null.
     */
    public boolean startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Focus is requested after the recorder is configured, so a denial has to release that
        // recorder.
        boolean isRequireFocus = focusManager.requestAudioFocus2(audioFocusListener);
        if (isRequireFocus) {
            Log.d(TAG, "request audio focus successful.");
        } else {
            Log.w(TAG, "request audio focus failed.");
            recorder.release();
            recorder = null;
            return false;
        }
        boolean isRecording = true;
        try {
            // IllegalStateException and IOException are caught before the broader
            // RuntimeException. Each path releases the recorder, and focus is given back below.
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            recorder.start();
            ApplicationDelegate.getInstance().setUserInteractionEnabled(true);
        } catch (IllegalStateException e) {
            Log.e(TAG, "start recording error", e);
            recorder.release();
            recorder = null;
            isRecording = false;
        } catch (IOException e) {
            Log.e(TAG, "start recording error", e);
            recorder.release();
            recorder = null;
            isRecording = false;
        } catch (RuntimeException e) {
            Log.e(TAG, "start recording error", e);
            recorder.release();
            recorder = null;
            isRecording = false;
        }
        if (!isRecording) {
            focusManager.abandonAudioFocus2(audioFocusListener);
        }
        return isRecording;
    }

    /**
     * Does nothing when no recorder is running. A failing stop is logged and the recorder is still
     * released in finally. With removeFile the current output file is deleted, and audio focus is
     * abandoned last.
     */
    public void stopRecording(boolean removeFile) {
        if (recorder == null) {
            return;
        }

        try {
            recorder.stop();
        } catch (Throwable e) {
            Log.e(TAG, "AudioRecorder", "stop()", e);
        } finally {
            recorder.release();
            recorder = null;
            ApplicationDelegate.getInstance().setUserInteractionEnabled(false);
        }

        if (removeFile && !TextUtils.isEmpty(outputPath)) {
            File file = new File(outputPath);
            if (file.exists()) {
                file.delete();
            }
        }
        focusManager.abandonAudioFocus2(audioFocusListener);
    }

    /**
     * Path from the latest prepareOutputFile. It stays set after stop, so it still names the
     * deleted file when removeFile was true.
     */
    public String getOutputPath() {
        return outputPath;
    }
}
