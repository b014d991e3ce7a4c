package com.belrazo.audio;

import android.content.Context;

import com.belrazo.mxtp.NetworkProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native audio engine mxaudio (a microphone, a speaker and a voice conference):
 * no sound is captured or played. It keeps the join state and the mute state of this device and
 * of the peers it is told about, and reports them to the listener as the engine would.
 * <p>
 * The conference itself (the media server's part) is shared: every engine in the process that joins
 * the same conference (TPConfig meetId) sees the others join, leave and be muted, as devices in one
 * call do; a peer muted from one engine is muted on its own engine too.
 */
class AudioControllerImpl extends AudioController {
    /** The conferences, by meet id: the engines joined to each. */
    private static final Map<String, List<AudioControllerImpl>> conferences = new HashMap<>();

    private final OnACEventListener listener;
    private final Map<String, AudioRoster> peers = new HashMap<>();
    private AudioRoster self;
    private String meetId;

    AudioControllerImpl(Context context, OnACEventListener listener) {
        this.listener = listener;
    }

    void releaseMe() {
        if (self != null) leaveAudio(null);
        self = null;
        peers.clear();
    }

    private List<AudioControllerImpl> conference() {
        List<AudioControllerImpl> engines = meetId == null ? null : conferences.get(meetId);
        return engines == null ? new ArrayList<AudioControllerImpl>() : new ArrayList<>(engines);
    }

    /** Tells every engine in the conference of the roster's new state. */
    private void tellAll(AudioRoster roster) {
        for (AudioControllerImpl engine : conference()) {
            engine.updated(roster);
        }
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
        meetId = audioConfig.tpConfig.meetId == null ? "" : audioConfig.tpConfig.meetId;
        List<AudioControllerImpl> engines = conferences.get(meetId);
        if (engines == null) {
            engines = new ArrayList<>();
            conferences.put(meetId, engines);
        }
        for (AudioControllerImpl engine : engines) {
            peers.put(engine.self.rosterId, engine.self);
            engine.peers.put(self.rosterId, self);
        }
        engines.add(this);
        status(AudioSessionState.Joined);
        tellAll(self);
        if (!peers.isEmpty() && listener != null) {
            listener.onACRostersUpdated(this, new ArrayList<>(peers.values()), getSSRC());
        }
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
        for (AudioControllerImpl engine : conference()) {
            engine.peers.remove(left.rosterId);
            if (engine.listener != null) engine.listener.onACRostersLeft(engine, Collections.singletonList(left));
        }
        conferences.get(meetId).remove(this);
        self = null;
        peers.clear();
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
        tellAll(self);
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
            tellAll(peer);
        }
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
        tellAll(peer);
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
