package com.belrazo.audio;

import android.content.Context;

import com.belrazo.mxtp.NetworkProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native audio engine mxaudio (a microphone, a speaker and a voice conference):
 * no sound is captured or played. It keeps the join state and the mute state of this device and
 * of the peers it is told about, and reports them to the listener as the engine would.
 */
class AudioControllerImpl extends AudioController {
    private final OnACEventListener listener;
    private final Map<String, AudioRoster> peers = new HashMap<>();
    private AudioRoster self;

    AudioControllerImpl(Context context, OnACEventListener listener) {
        this.listener = listener;
    }

    void releaseMe() {
        self = null;
        peers.clear();
    }

    @Override
    public void joinAudio(AudioConfig audioConfig, NetworkProxy proxy, ApiCallback callback) {
        if (audioConfig == null || audioConfig.tpConfig == null) {
            fail(callback, AudioErrorCode.INVALID_PARAM);
            return;
        }
        status(AudioSessionState.Joining);
        self = new AudioRoster();
        self.ssrc = System.nanoTime() & 0xffffffL;
        self.rosterId = audioConfig.tpConfig.rosterId;
        self.isMuted = audioConfig.bJoinMuted;
        status(AudioSessionState.Joined);
        updated(self);
        ok(callback);
    }

    @Override
    public void leaveAudio(ApiCallback callback) {
        if (self == null) {
            fail(callback, AudioErrorCode.INVALID_STATE);
            return;
        }
        status(AudioSessionState.Leaving);
        AudioRoster left = self;
        self = null;
        if (listener != null) listener.onACRostersLeft(this, Collections.singletonList(left));
        status(AudioSessionState.Left);
        ok(callback);
    }

    @Override
    public void muteSelf(ApiCallback callback) {
        setSelfMuted(true, callback);
    }

    @Override
    public void unmuteSelf(ApiCallback callback) {
        setSelfMuted(false, callback);
    }

    private void setSelfMuted(boolean muted, ApiCallback callback) {
        if (self == null) {
            fail(callback, AudioErrorCode.INVALID_STATE);
            return;
        }
        self.isMuted = muted;
        updated(self);
        ok(callback);
    }

    @Override
    public boolean isMuted() {
        return self == null || self.isMuted;
    }

    @Override
    public void muteAll(ApiCallback callback) {
        for (AudioRoster peer : peers.values()) {
            peer.isMuted = true;
        }
        if (listener != null && !peers.isEmpty()) listener.onACRostersUpdated(this, new ArrayList<>(peers.values()), getSSRC());
        ok(callback);
    }

    @Override
    public void mutePeer(String userId, ApiCallback callback) {
        setPeerMuted(peer(userId), true, callback);
    }

    @Override
    public void mutePeer(Long ssrc, ApiCallback callback) {
        setPeerMuted(peerBySsrc(ssrc), true, callback);
    }

    @Override
    public void unmutePeer(String userId, ApiCallback callback) {
        setPeerMuted(peer(userId), false, callback);
    }

    @Override
    public void unmutePeer(Long ssrc, ApiCallback callback) {
        setPeerMuted(peerBySsrc(ssrc), false, callback);
    }

    private AudioRoster peer(String userId) {
        AudioRoster peer = peers.get(userId);
        if (peer == null && userId != null) {
            peer = new AudioRoster();
            peer.rosterId = userId;
            peer.ssrc = userId.hashCode() & 0xffffffL;
            peers.put(userId, peer);
        }
        return peer;
    }

    private AudioRoster peerBySsrc(Long ssrc) {
        for (AudioRoster peer : peers.values()) {
            if (ssrc != null && peer.ssrc == ssrc) return peer;
        }
        return null;
    }

    private void setPeerMuted(AudioRoster peer, boolean muted, ApiCallback callback) {
        if (self == null || peer == null) {
            fail(callback, self == null ? AudioErrorCode.INVALID_STATE : AudioErrorCode.INVALID_PARAM);
            return;
        }
        peer.isMuted = muted;
        updated(peer);
        ok(callback);
    }

    @Override
    public AudioStatus getAudioStatusById(String userId) {
        if (self != null && userId != null && userId.equals(self.rosterId)) return statusOf(self);
        return statusOf(peers.get(userId));
    }

    @Override
    public AudioStatus getAudioStatusBySSRC(long ssrc) {
        if (self != null && self.ssrc == ssrc) return statusOf(self);
        return statusOf(peerBySsrc(ssrc));
    }

    private AudioStatus statusOf(AudioRoster roster) {
        if (roster == null || self == null) return AudioStatus.NotJoin;
        return roster.isMuted ? AudioStatus.Muted : AudioStatus.Unmuted;
    }

    @Override
    public void sendDTMF(char sign, ApiCallback callback) {
        if (self == null) {
            fail(callback, AudioErrorCode.INVALID_STATE);
        } else {
            ok(callback);
        }
    }

    @Override
    public long getSSRC() {
        return self == null ? 0 : self.ssrc;
    }

    @Override
    public void setAECMode(int mode) {
    }

    @Override
    public void setNSStatus(boolean plugin) {
    }

    private void status(AudioSessionState state) {
        if (listener != null) listener.onACStatusNotification(this, state);
    }

    private void updated(AudioRoster roster) {
        if (listener != null) listener.onACRostersUpdated(this, Collections.singletonList(roster), getSSRC());
    }

    private static void ok(ApiCallback callback) {
        if (callback != null) callback.onSuccess();
    }

    private static void fail(ApiCallback callback, AudioErrorCode code) {
        if (callback != null) callback.onFailed(code);
    }
}
