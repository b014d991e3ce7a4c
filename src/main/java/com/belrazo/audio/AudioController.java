/*
 * Declares the audio session API as an abstract class whose one shared instance is an
 * AudioControllerImpl, created on demand by getInstance and torn down by releaseInstance. Callers
 * join and leave audio, mute themselves, all or single peers, send DTMF and set echo and noise
 * handling, receiving outcomes through ApiCallback. Session state, errors, speakers, rosters,
 * volumes and network details arrive on the OnACEventListener passed at creation. The nested enums
 * map integer codes to values, falling back to a default for unknown codes. Loading the class
 * initializes the tracer and loads the native audio library before any instance can exist.
 */
package com.belrazo.audio;

import android.content.Context;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXTracer;

import java.util.List;

public abstract class AudioController {
    /**
     * Null before the first getInstance and again after releaseInstance.
     */
    private static AudioController smAudioController;

    public static AudioController getInstance(Context context, OnACEventListener eventListener) throws Exception {
        // Only the first call's context and listener are used; later calls return the existing
        // instance and ignore their arguments.
        if (smAudioController == null) {
            // If the constructor throws, the field stays null and the next call tries again.
            smAudioController = new AudioControllerImpl(context, eventListener);
        }
        return smAudioController;
    }

    public static void releaseInstance() {
        if (smAudioController != null) {
            ((AudioControllerImpl) smAudioController).releaseMe();
            // Cleared after release so the next getInstance builds a fresh implementation.
            smAudioController = null;
        }
    }

    public abstract void joinAudio(AudioConfig audioConfig, NetworkProxy proxy, ApiCallback callback);

    public abstract void leaveAudio(ApiCallback callback);

    public abstract void muteSelf(ApiCallback callback);

    public abstract void unmuteSelf(ApiCallback callback);

    public abstract boolean isMuted();

    public abstract void muteAll(ApiCallback callback);

    /**
     * Peers can be addressed by user id or by SSRC through the overloads below.
     */
    public abstract void mutePeer(String userId, ApiCallback callback);

    public abstract void mutePeer(Long ssrc, ApiCallback callback);

    public abstract void unmutePeer(String userId, ApiCallback callback);

    public abstract void unmutePeer(Long ssrc, ApiCallback callback);

    public abstract AudioStatus getAudioStatusById(String userId);

    public abstract AudioStatus getAudioStatusBySSRC(long ssrc);

    public abstract void sendDTMF(char sign, ApiCallback callback);

    public abstract long getSSRC();

    public abstract void setAECMode(int mode);

    public abstract void setNSStatus(boolean plugin);

    /**
     * Audio Session State
     */
    public enum AudioSessionState {
        /**
         * Each constant carries an explicit integer code read by getValue and matched by
         * valueOf(int).
         */
        None(0), Joining(1), Joined(2), Leaving(3), Left(4);

        private int value;

        private AudioSessionState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over the constants: valueOf(2) gives Joined, while an unknown code such as 9
         * gives None instead of throwing; this overloads the enum's built-in valueOf(String).
         */
        public static AudioSessionState valueOf(int value) {
            for (AudioSessionState sessionState : AudioSessionState.values()) {
                if (sessionState.getValue() == value) {
                    return sessionState;
                }
            }
            return AudioSessionState.None;
        }
    }

    /**
     * Audio Controller Event Listener
     */
    public interface OnACEventListener {

        void onACStatusNotification(AudioController ac, AudioSessionState audioSessionState);

        void onACError(AudioController ac, AudioErrorCode audioErrorCode);

        void onACActiveSpeakers(AudioController ac, long[] activeSpeakers, String[] score);

        void onACRostersUpdated(AudioController ac, List<AudioRoster> rosters, long selfSsrc);

        void onACRostersLeft(AudioController ac, List<AudioRoster> rosters);

        void onACDeviceVolumeLevel(AudioController ac, long volumeSendLevel, long volumeRecvLevel);

        void onACRosterNetworkInfo(AudioController ac, AudioRosterNetwork[] networks);
    }

    /**
     * Audio Controller Callback
     */
    public interface ApiCallback {

        void onSuccess();

        void onFailed(AudioErrorCode error);
    }

    /**
     * Audio status
     */
    public enum AudioStatus {
        NotJoin(0), Muted(1), Unmuted(2);

        private int value;

        private AudioStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Same lookup as the session state: valueOf(1) gives Muted, and any unmatched code gives
         * NotJoin.
         */
        public static AudioStatus valueOf(int value) {
            for (AudioStatus rosterStatus : AudioStatus.values()) {
                if (rosterStatus.getValue() == value) {
                    return rosterStatus;
                }
            }
            return AudioStatus.NotJoin;
        }
    }

    static {
        // Runs once when the class initializes, with the tracer set up before the native library
        // loads, so both are ready before getInstance can construct the implementation.
        MXTracer.init();
        System.loadLibrary("mxaudio");
    }
}
