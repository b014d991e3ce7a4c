/*
 * Wraps a shared audio controller instance to join, leave and control a voice conference for one
 * live session, and turns the controller's events into calls on a session listener and a roster
 * listener. initWith must run first, because it stores the session value store and interactor that
 * config building and logging read, and it subscribes to conference events. joinVoip defers itself
 * until server details exist, then builds the config, creates the controller on first use and
 * joins. The Joined event marks the component valid, which the mute, unmute, DTMF and peer calls
 * require. myAudioStatus follows the local user's mute state from roster updates and call results,
 * so a restarted session can rejoin with the same state, while release and cleanupAudio tear the
 * controller down and reset that state.
 */
package app.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.audio.AudioConfig;
import com.belrazo.audio.AudioController;
import com.belrazo.audio.AudioController.AudioSessionState;
import com.belrazo.audio.AudioController.AudioStatus;
import com.belrazo.audio.AudioController.OnACEventListener;
import com.belrazo.audio.AudioErrorCode;
import com.belrazo.audio.AudioRoster;
import com.belrazo.audio.AudioRosterNetwork;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.meetsdk.MeetSdk.MeetFeature;
import com.belrazo.meetsdk.ParticipantState;
import com.belrazo.mxtp.EdgeServerInfo;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.meet.error.MeetError;
import app.meet3.MeetSessionSubscriber;
import app.meet3.LiveSessionInteractor;
import app.model.SessionRoster;
import app.sdk.BinderSdkApi;
import meet.config.AudioErrorMapper;
import meet.config.ProxyConfig;

public class AudioProviderImpl implements AudioProvider, app.meet.SessionComponent {
    // Runs a join that was deferred until the audio server information is available
    private interface ServerInfoCallback {
        void onServerInfoReady();
    }

    /**
     * Source of per-session string and long values looked up by binder id; null after release.
     */
    private BinderSdkApi session;
    /**
     * Subscription to conference events for the current binder; created in initWith and cleaned up
     * and cleared in release.
     */
    private MeetSessionSubscriber audioConference;

    /**
     * At most one deferred join: set when joinVoip finds no server details, then run and cleared
     * when the conference starts, or cleared by the 15 second timer.
     */
    private ServerInfoCallback pendingJoin;

    public AudioProviderImpl(Context context) {
        this.context = context;
    }

    /**
     * Notifies the retry listener at most once per registration, since it is cleared right after
     * the call; later Left, error, end or leave events do nothing until setConnectListener is
     * called again.
     */
    private void detachConnectListener() {
        if (connectListener != null) {
            connectListener.onRetryReady(AudioProviderImpl.this);
            connectListener = null;
        }
    }

    /**
     * Gathers join parameters from session values stored under the interactor's binder id, so
     * initWith must have run and the interactor must return a roster for the local user.
     */
    private AudioConfig buildAudioConfig() {
        AudioConfig cfg = new AudioConfig();
        String sessionConfig = sessionInteractor().getBinderId();
        cfg.tpConfig.meetId = session.getStringValue(sessionConfig, "", "audio_conf_id");
        cfg.tpConfig.token = session.getStringValue(sessionConfig, "", "audio_conf_token");
        cfg.tpConfig.serverAddr = session.getStringValue(sessionConfig, "", "audio_conf_server_name");
        String serverUrl = session.getStringValue(sessionConfig, "", "audio_conf_server_url");
        logAudio("Audio server url: "+serverUrl);
        cfg.tpConfig.serverUrl = serverUrl;
        // The roster id sent with the join is the local participant id.
        cfg.tpConfig.rosterId = mLiveSessionInteractor.getMyRoster().getParticipantId();

        // Ports are stored as longs and narrowed to int here.
        cfg.tpConfig.udpPort = (int) session.getLongValue(sessionConfig, "", "audio_udp_port");
        cfg.tpConfig.tcpPort = (int) session.getLongValue(sessionConfig, "", "audio_tcp_port");
        String edgeServers = session.getStringValue(sessionConfig, "", "audio_edge_servers");
        cfg.tpConfig.zone = session.getStringValue(sessionConfig, "", "user_zone");
        cfg.tpConfig.fingerprint = session.getStringValue(sessionConfig, "", "fingerprint");

        Log.i("AudioProvider", "QueryAudioConfInfo and zone is " + cfg.tpConfig.zone);
        EdgeServerInfo serverInfo = new EdgeServerInfo();
        // audio_edge_servers holds a JSON array whose objects give availability_Zone, server_addr,
        // port and tcp_port; the loop adds one edge server entry per element, in array order.
        if (!TextUtils.isEmpty(edgeServers)) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(edgeServers);
                for(int i=0; i<jsonArray.length();i++) {
                    JSONObject js = jsonArray.getJSONObject(i);
                    serverInfo.avaiabilityZone = js.getString("availability_Zone");
                    serverInfo.serverAddr = js.getString("server_addr");
                    serverInfo.udpPort = js.getInt("port");
                    serverInfo.tcpPort = js.getInt("tcp_port");
                    cfg.tpConfig.addEdgeServer(serverInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The conference token is masked so it does not end up in the logs
        String msg = String.format("queryAudioConfInfo meetId=%s, token=%s, serverAddr=%s, zone=%s, rosterId=%s edgeServer=%s",
                cfg.tpConfig.meetId, "***", cfg.tpConfig.serverAddr, cfg.tpConfig.zone,
                cfg.tpConfig.rosterId,
                serverInfo);
        Log.d("AudioProvider", msg);
        logAudio(msg);
        return cfg;
    }

    private LiveSessionInteractor sessionInteractor() {
        return mLiveSessionInteractor;
    }

    /**
     * Returns null, meaning no proxy, unless a proxy config exists with a non-empty host;
     * otherwise it copies host, port, credentials and protocol flags into a new object on each
     * call.
     */
    private NetworkProxy buildNetworkProxy() {
        NetworkProxy networkProxy = null;
        if (ProxyConfig.getInstance().getProxy() != null && !TextUtils.isEmpty(ProxyConfig.getInstance().getProxy().proxy)) {
            networkProxy = new NetworkProxy();
            networkProxy.proxy = ProxyConfig.getInstance().getProxy().proxy;
            networkProxy.port = ProxyConfig.getInstance().getProxy().port;
            networkProxy.authorization = ProxyConfig.getInstance().getProxy().authorization;
            networkProxy.name = ProxyConfig.getInstance().getProxy().name;
            networkProxy.pass = ProxyConfig.getInstance().getProxy().pass;
            networkProxy.httpEnabled = ProxyConfig.getInstance().getProxy().httpEnabled;
            networkProxy.httpsEnabled = ProxyConfig.getInstance().getProxy().httpsEnabled;
            networkProxy.socket5Enabled = ProxyConfig.getInstance().getProxy().socket5Enabled;
        }
        return networkProxy;
    }

    /**
     * True only when both the conference address and the server URL are empty; either one being
     * set lets joinVoip proceed.
     */
    private boolean isServerInfoNotReady() {
        String addr = session.getStringValue(mLiveSessionInteractor.getBinderId(), "", "audio_conf_address");
        String serverUrl = session.getStringValue(mLiveSessionInteractor.getBinderId(), "", "audio_conf_server_url");
        String msg = "serverInfoNotReady(): serverAddress is "+addr+", serverUrl="+serverUrl;
        logAudio(msg);
        Log.d("AudioProvider", "serverInfoNotReady(): serverAddress={}, serverUrl={}", addr, serverUrl);
        return TextUtils.isEmpty(addr) && TextUtils.isEmpty(serverUrl);
    }

    /**
     * Releases the shared controller instance and marks the component invalid, then clears the
     * audio status on the local roster; the event listener object is kept for reuse by the next
     * controller.
     */
    private void cleanupAudio() {
        String msg = "cleanupAudio mAudioController="+ mAudioController;
        logAudio(msg);
        if (mAudioController != null) {
            Log.w("AudioProvider", "cleanupAudio");
            AudioController.releaseInstance();
            mAudioController = null;
            mComponentValid = false;
        }
        if(mLiveSessionInteractor != null) {
            Log.d("AudioProvider", "cleanupAudio updateAudioComponentStatus to null");
            ((SessionRoster)mLiveSessionInteractor.getMyRoster()).setAudioComponentStatus(null);
        }
    }

    /**
     * An exception during creation is only printed, leaving mAudioController unchanged.
     */
    private void initAudioController() {
        try {
            createEventListener();
            mAudioController = AudioController.getInstance(context, eventListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the event listener only once, so the same object survives cleanupAudio and is handed
     * to every later controller instance.
     */
    private void createEventListener() {
        if (eventListener != null) return;
        eventListener = new OnACEventListener() {

            @Override
            public void onACStatusNotification(final AudioController controller, final AudioSessionState status) {
                switch (status) {
                    // Entering Joining is reported to the session listener as a disconnect.
                    case Joining:
                        Log.i("AudioProvider", "onACStatusNotification Joining");
                        if(audioCallback != null) audioCallback.onDisconnected(AudioProviderImpl.this);
                        break;
                    case Joined:
                        Log.i("AudioProvider", "onACStatusNotification Joined ");
                        logAudio("onACStatusNotification joined");
                        // Only this event sets the component valid, which enables the mute,
                        // unmute, DTMF, peer and muteAll calls.
                        mComponentValid = true;
                        if(audioCallback != null) audioCallback.onConnected(AudioProviderImpl.this);
                        break;

                    case Left:
                        Log.i("AudioProvider", "onACStatusNotification Left");
                        logAudio("onACStatusNotification Left");
                        // Clearing the tracked self state here means a later onStopped will not
                        // rejoin.
                        myAudioStatus = ParticipantState.VideoStatus.None;
                        detachConnectListener();
                        break;

                    case Leaving:
                        Log.i("AudioProvider", "onACStatusNotification leaving");
                        break;
                }
            }

            @Override
            public void onACRostersUpdated(final AudioController controller, final List<AudioRoster> list, final long total) {

                final String msg = "onACRosterUpdated roster count:" + list.size() +
                        " mLiveSessionInteractor="+ mLiveSessionInteractor;
                Log.d("AudioProvider", msg);
                logAudio(msg);
                // The roster listener receives the whole list before the self-state scan runs.
                if(rosterListener != null) rosterListener.onRostersUpdated(list);
                // The local user's entry is found by matching the controller's SSRC; its mute flag
                // sets myAudioStatus, for example isMuted true gives Mute and false gives Unmute.
                for(AudioRoster r : list) {
                    if(mAudioController.getSSRC() == r.ssrc) {
                        logAudio("onACRosterUpdated selfAudio status changed r.isMuted=" + r.isMuted);
                        myAudioStatus = r.isMuted ? ParticipantState.VideoStatus.Mute : ParticipantState.VideoStatus.Unmute;
                        break;
                    }
                }
            }

            @Override
            public void onACRostersLeft(final AudioController controller, final List<AudioRoster> list) {

                final String msg = "onACRosterLeft roster" + list +
                        " mLiveSessionInteractor="+ mLiveSessionInteractor;
                Log.d("AudioProvider", msg);
                logAudio(msg);
                if(rosterListener != null) rosterListener.onRostersLeft(list);
                for(AudioRoster r : list) {
                    // Only the local user's departure resets myAudioStatus to None; other
                    // departures are just forwarded.
                    if(mAudioController.getSSRC() == r.ssrc) {
                        logAudio("onACRosterLeft selfAudio status changed to left ");
                        myAudioStatus = ParticipantState.VideoStatus.None;
                        break;
                    }
                }
            }

            @Override
            public void onACRosterNetworkInfo(final AudioController controller, AudioRosterNetwork[] mxRosterNetworks) {
                Log.d("AudioProvider", "onACNetworkIndication mxRosterNetworks size= " + mxRosterNetworks.length);
                List<ParticipantQuality> qList = new ArrayList<>();

                // Each network entry is matched to a participant by SSRC, and unmatched entries
                // are logged and skipped; the session listener is still called for any non-empty
                // input, even if every entry was skipped and the list is empty.
                if (mxRosterNetworks.length > 0) {
                    for (int i = 0; i < mxRosterNetworks.length; ++i) {
                        ParticipantQuality pq = new ParticipantQuality();
                        ParticipantState ps = mLiveSessionInteractor.getRosterByRid(mxRosterNetworks[i].ssrc);
                        if (ps != null) {
                            pq.participant = ps;
                            // The quality enum is converted through its numeric value.
                            pq.quality = NetworkQuality.fromValue(mxRosterNetworks[i].quality.getValue());
                            qList.add(pq);
                        } else {
                            Log.e("AudioProvider", "onACRostersNetwork can't find the participant! ssrc=" + mxRosterNetworks[i].ssrc);
                        }
                    }

                    if(audioCallback != null) audioCallback.onQualitiesUpdated(AudioProviderImpl.this, qList);
                }
            }

            @Override
            public void onACActiveSpeakers(final AudioController controller, final long[] rosterIds, String[] speakers) {
                Log.i("AudioProvider", "");
                logAudio("onACStreamActivedSpeakers speakers="+ Arrays.toString(speakers));

                // Speaker ids are resolved to participants in the order given; nothing is reported
                // for a null or empty array or when no session listener is set.
                if (speakers != null && speakers.length != 0 && audioCallback != null) {
                    List<ParticipantState> psList = new ArrayList<>();
                    for(int i=0; i<speakers.length;i++) {
                        psList.add(mLiveSessionInteractor.getRosterById(speakers[i]));
                    }
                    audioCallback.onSpeakersChanged(AudioProviderImpl.this, psList);
                }

            }

            @Override
            public void onACDeviceVolumeLevel(final AudioController controller, long nSpeakerLevel, long nMicLevel) {
                Log.i("AudioProvider", "onACDeviceVolumeLevel speaker= " + nSpeakerLevel + " micphone=" + nMicLevel);
            }

            @Override
            public void onACError(final AudioController controller, AudioErrorCode code) {
                Log.e("AudioProvider", "onACError code=" + code);
                logAudio("onACError code="+ code);
                // The controller error is mapped to a meet error item for the audio feature before
                // the retry listener is notified and the session listener receives it.
                ListItem errItem = AudioErrorMapper.mapError(MeetFeature.Audio, 0, code.getValue());
                detachConnectListener();
                if(audioCallback != null) {
                    audioCallback.onAudioError(AudioProviderImpl.this, errItem);
                }
            }
        };
    }

    /**
     * Posts to the server log while an interactor is attached; after release it falls back to a
     * local warning.
     */
    public void logAudio(String msg) {
        if (mLiveSessionInteractor != null)
            mLiveSessionInteractor.postServerLog("AudioProviderImpl", msg);
        else
            Log.w("AudioProviderImpl", msg);
    }

    /**
     * Only logs; the audio connection is left as it is.
     */
    @Override public void onPaused() {
        String msg = "onSessionReconnectingTimeout ";
        logAudio(msg);
    }

    /**
     * Tears down the controller, which also marks the component invalid, so that onStopped can
     * rejoin with a fresh controller.
     */
    @Override public void onReady() {

        String msg = "onSessionReconnecting ";
        logAudio(msg);
        cleanupAudio();
    }

    /**
     * Rejoins only if audio was active and keeps the last known state: Mute gives cfg.muted true,
     * Unmute gives false, and None skips the rejoin. The previous session listener is reused, and
     * no result callback is passed.
     */
    @Override public void onStopped() {
        String msg = "onSessionReconnected mMyAudioStatus="+ myAudioStatus;
        logAudio(msg);
        if(myAudioStatus != ParticipantState.VideoStatus.None) {
            MuteConfig cfg = new MuteConfig();
            cfg.muted =  myAudioStatus == ParticipantState.VideoStatus.Mute;
            joinVoip(cfg, audioCallback, null);
        }
    }

    /**
     * Tears down the controller, the conference subscription, the tracked state and both session
     * references, so initWith must run again before the next join.
     */
    public void release() {
        Log.i("AudioProvider", "cleanup");
        logAudio("cleanup Audio Controller");
        mComponentValid = false;
        cleanupAudio();
        if(audioConference != null) {
            audioConference.cleanup();
            audioConference = null;
        }
        myAudioStatus = ParticipantState.VideoStatus.None;
        mLiveSessionInteractor = null;
        session = null;

    }

    /**
     * Returns None while there is no controller or before the Joined event; otherwise it maps the
     * controller's state, for example Muted gives Mute, and any state not listed also gives None.
     */
    public ParticipantState.VideoStatus getAudioStatus(String rosterId) {
        String msg = "getAudioStatus roster="+ rosterId +" mAudioController="+ mAudioController;
        logAudio(msg);
        if(mAudioController == null || !isComponentValid()) return ParticipantState.VideoStatus.None;
        AudioStatus status = mAudioController.getAudioStatusById(rosterId);
        switch (status) {
            case NotJoin:
                return ParticipantState.VideoStatus.None;
            case Muted:
                return ParticipantState.VideoStatus.Mute;
            case Unmuted:
                return ParticipantState.VideoStatus.Unmute;
        }
        return ParticipantState.VideoStatus.None;
    }

    /**
     * Returns 0 when no controller exists.
     */
    public Long getSsrc() {
        return mAudioController != null ? mAudioController.getSSRC() : 0L;
    }

    /**
     * Must precede joinVoip: it sets the session and interactor used for config building and
     * logging, and subscribes to conference events for this binder.
     */
    public void initWith(BinderSdkApi session, LiveSessionInteractor sessionInteractor) {
        Log.d("AudioProvider", "initWith sessionInteractor="+ sessionInteractor);
        this.session = session;
        mLiveSessionInteractor = sessionInteractor;
        audioConference= new MeetSessionSubscriber(this.session, mLiveSessionInteractor.getBinderId());
        audioConference.setAudioStateListener(new MeetSessionSubscriber.AudioStateListener() {
            @Override
            public void onAudioConferenceStarted() {
                logAudio("onAudioConfStarted");
                if(pendingJoin != null) {
                    // A deferred join runs once and is then cleared; if none is pending, the start
                    // event only logs.
                    pendingJoin.onServerInfoReady();
                    pendingJoin = null;
                }
            }

            @Override public void onAudioConferenceEnded() {
                Log.w("AudioProvider", "onAudioConfEnded");
                logAudio("onAudioConfEnded");
                detachConnectListener();
            }

            @Override public void onAudioConferenceUpdated() {
                String msg = "onAudioConfUpdated: audio server failed-over";
                logAudio(msg);
                // On server failover, audio is left with no callback, so disconnect also calls
                // release once the leave completes.
                disconnect(null);
            }

            @Override public void onMutedByHost() {
                Log.i("AudioProvider", "onAudioMutedByHost audio muted by host!");
                logAudio("onAudioMutedByHost");
                // A host mute takes the same path as a local mute and fails with error 260 if the
                // component is not yet valid.
                muteSelf(null);
            }

            @Override public void onUnmutedByHost() {

                Log.i("AudioProvider", "onAudioMutedByHost audio unmuted by host!");
                // connect performs a self unmute, so a host unmute unmutes the local user through
                // the same checks.
                connect(null);
            }
        });
        audioConference.subscribeEvents();
    }

    /**
     * Joins the conference, or defers itself until the conference-start event when server details
     * are missing.
     */
    public void joinVoip(MuteConfig cfg, AudioSessionListener listener, Callback<Void> callback) {
        Log.i("AudioProvider", "joinVoip cfg=" + cfg + " callback=" + callback);
        logAudio("joinVoip cfg=" + cfg.toString());
        if (isServerInfoNotReady()) {
            logAudio("joinVoip Server Information isn't ready, set a timer!");
            // When the timer fires, it reports code 1025 to this call's callback and drops the
            // pending join, but only if a deferred join is still waiting.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logAudio("joinVoip timeout to get Server information");
                    if(pendingJoin != null) {
                        if (callback != null) callback.onError(MeetError.fromCode(1025));
                        pendingJoin = null;
                    }
                }
            }, 15000);
            // If a join is already pending, this call's config, listener and callback are not
            // stored; only the first pending join runs when the conference starts.
            if (pendingJoin == null) {
                pendingJoin = new ServerInfoCallback() {
                    @Override
                    public void onServerInfoReady() {
                        joinVoip(cfg, listener, callback);
                    }
                };
            }
            return;
        }
        AudioConfig audioConfig = buildAudioConfig();
        // The session listener is replaced on every join that gets this far.
        audioCallback = listener;
        audioConfig.bJoinMuted = cfg.muted;
        // The controller is created here on first use, and again after cleanupAudio has released
        // the previous one.
        if(mAudioController == null) {
            logAudio("joinVoip initialize AudioController");
            initAudioController();
        }

        // The result callback reflects only this request's outcome; mComponentValid is set
        // separately, by the Joined status event.
        mAudioController.joinAudio(audioConfig, buildNetworkProxy() ,new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onFailed(AudioErrorCode code) {
                logAudio("joinVoip failed with errorCode=" + code);
                if (callback != null) {
                    ListItem errItem = AudioErrorMapper.mapError(MeetFeature.Audio, 0, code.getValue());
                    callback.onError(errItem);
                }
            }
        });
    }

    private LiveSessionInteractor mLiveSessionInteractor;
    private AudioController mAudioController;
    private Context context;

    /**
     * True between the Joined event and cleanupAudio or release; every command that needs a live
     * conference checks it.
     */
    private boolean mComponentValid = false;

    /**
     * Receives connection, quality, speaker and error events; set by joinVoip.
     */
    private AudioSessionListener audioCallback;

    private AudioProvider.RosterListener rosterListener;

    private OnACEventListener eventListener;
    /**
     * Last known self audio state: None when not in audio, otherwise Mute or Unmute; onStopped
     * uses it to decide whether and how to rejoin.
     */
    private ParticipantState.VideoStatus myAudioStatus = ParticipantState.VideoStatus.None;

    /**
     * Reports error 260 before Joined, false when there is no controller or the controller reports
     * failure, and true on success.
     */
    public void sendDtmf(char tone, Callback<Boolean> callback) {
        Log.w("AudioProvider", "sendDTMF " + tone);
        logAudio("sendDTMF " + tone);
        if (!mComponentValid) {
            if (callback != null) callback.onError(MeetError.fromCode(260));
            Log.e("AudioProvider", "sendDTMF failed because of invalid component");
            return;
        }

        if (mAudioController == null) {
            if (callback != null) {
                Log.w("AudioProvider", "sendDTMF but mAudioController == null");
                callback.onSuccess(false);
            }
        } else {
            this.mAudioController.sendDTMF(tone, new AudioController.ApiCallback() {
                @Override
                public void onSuccess() {
                    if (callback != null) callback.onSuccess(true);
                }

                @Override
                public void onFailed(AudioErrorCode code) {
                    if (callback != null) callback.onSuccess(false);
                }
            });
        }
    }

    /**
     * Unmutes the local user. It requires a valid component, and on success it records Unmute both
     * here and on the local roster, while a failure is mapped to an error item for the caller.
     */
    @Override    public void connect(Callback<Void> callback) {
        Log.w("AudioProvider", "unmuteSelf mComponentValid="+ mComponentValid);
        logAudio("unmuteSelf mComponentValid="+ mComponentValid);
        if (!mComponentValid) {
            if (callback != null) callback.onError(MeetError.fromCode(260));
            Log.e("AudioProvider", "unmuteSelf failed because of invalid component");
            logAudio("unmuteSelf failed because of invalid component");
            return;
        }

        this.mAudioController.unmuteSelf(new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                logAudio("unmuteSelf onSuccess");
                myAudioStatus = ParticipantState.VideoStatus.Unmute;
                if(mLiveSessionInteractor != null && mLiveSessionInteractor.getMyRoster() != null) {
                    Log.d("AudioProvider", "unmuteSelf updateAudioComponentStatus to Unmute");
                    ((SessionRoster)mLiveSessionInteractor.getMyRoster()).setAudioComponentStatus(ParticipantState.VideoStatus.Unmute);
                }
                if(callback != null)callback.onSuccess(null);
            }

            @Override
            public void onFailed(AudioErrorCode code) {
                logAudio("unmuteSelf failed with errorCode=" + code);
                // A failed unmute reports the mapped error to the caller, and the tracked state is
                // left unchanged.
                if (callback != null) {
                    ListItem errItem = AudioErrorMapper.mapError(MeetFeature.Audio, 0, code.getValue());
                    callback.onError(errItem);
                }
            }
        });
    }

    /**
     * Mutes the local user after the same validity check as connect and records Mute here and on
     * the local roster on success; a failure reaches the callback as an error with a null item.
     */
    @Override    public void muteSelf(Callback<Void> callback) {
        Log.w("AudioProvider", "muteSelf callback=" + callback);
        logAudio("muteSelf()");
        if (!mComponentValid) {
            if (callback != null) callback.onError(MeetError.fromCode(260));
            Log.e("AudioProvider", "muteSelf failed because of invalid component");
            logAudio("muteSelf failed because of invalid component");
            return;
        }

        this.mAudioController.muteSelf(new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                logAudio("MuteSelf successfully!");
                myAudioStatus = ParticipantState.VideoStatus.Mute;
                if(mLiveSessionInteractor != null && mLiveSessionInteractor.getMyRoster() != null) {
                    Log.d("AudioProvider", "muteSelf updateAudioComponentStatus to Mute");
                    ((SessionRoster)mLiveSessionInteractor.getMyRoster()).setAudioComponentStatus(ParticipantState.VideoStatus.Mute);
                }
                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onFailed(AudioErrorCode code) {
                logAudio("MuteSelf Failed with error code=" + code);

                if (callback != null) callback.onError(null);
            }
        });
    }

    public boolean isComponentValid() {
        return mComponentValid;
    }

    /**
     * Unmutes one participant by id. It requires a valid component, reports true on success and
     * reports an error with a null item on failure.
     */
    public void unmutePeer(String id, Callback<Boolean> callback) {
        logAudio("unmutePeer() rosterIds="+ id);
        if (!isComponentValid()) {
            if (callback != null) callback.onError(MeetError.fromCode(260));
            logAudio("unmutePeer component is invalid");
            return;
        }

        this.mAudioController.unmutePeer(id, new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) callback.onSuccess(true);
            }

            @Override
            public void onFailed(AudioErrorCode code) {
                if (callback != null) callback.onError(null);
                logAudio("unmutePeer failed code="+ code);
            }
        });
    }

    /**
     * Same flow as unmutePeer, but mutes the participant.
     */
    public void mutePeer(String id, Callback<Boolean> callback) {
        logAudio("mutePeer() rosterIds="+ id);
        if (!isComponentValid()) {
            if (callback != null) callback.onError(MeetError.fromCode(260));
            logAudio("mutePeer component is invalid");
            return;
        }

        this.mAudioController.mutePeer(id, new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) callback.onSuccess(true);
            }

            @Override
            public void onFailed(AudioErrorCode code) {
                if (callback != null) callback.onError(null);
                logAudio("mutePeer failed code="+ code );
            }
        });
    }

    /**
     * Leaves audio whenever a controller exists; an invalid component only produces a warning.
     * Both outcomes notify the retry listener and report success to the callback, and with no
     * callback the provider is fully released instead. With no controller nothing runs and the
     * callback is never called.
     */
    @Override
    public void disconnect(com.belrazo.meetsdk.Callback<Void> callback) {
        Log.i("AudioProvider", "quitVoip mAudioController="+ mAudioController);
        logAudio("quitVoip mAudioController="+ mAudioController);
        if(!mComponentValid) {
            Log.w("AudioProvider", "quitVoip failed because of invalid component");
        }
        if (mAudioController != null) {
            this.mAudioController.leaveAudio(new AudioController.ApiCallback() {
                @Override
                public void onSuccess() {
                    logAudio("quitVoip successfully");
                    detachConnectListener();
                    if (callback != null) callback.onSuccess(null);
                    else
                        release();
                }

                @Override
                public void onFailed(AudioErrorCode code) {
                    logAudio("quitVoip failed with errorCode=" + code);
                    detachConnectListener();
                    if(callback != null) callback.onSuccess(null);
                    else
                        release();
                }
            });
        }
    }

    /**
     * Asks the controller to mute every participant, using the same validity check and result
     * pattern as the peer calls.
     */
    public void muteAll(final Callback<Boolean> callback) {

        logAudio("muteAll()");
        if (!isComponentValid()) {
            if (callback != null) callback.onError(MeetError.fromCode(260));
            logAudio("muteAll component is invalid");
            return;
        }

        this.mAudioController.muteAll(new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                logAudio("muteAll onSuccess");
                if (callback != null) callback.onSuccess(true);
            }

            @Override
            public void onFailed(AudioErrorCode code) {
                logAudio("muteAll failed with errorCode=" + code);
                if (callback != null) callback.onError(null);
            }
        });

    }

    /**
     * Forwards the flag to the controller's setNSStatus and does nothing when there is no
     * controller.
     */
    @Override    public void setMuted(boolean mute) {
        if(mAudioController != null) {
            Log.d("AudioProvider", "setNSStatus "+ mute);
            mAudioController.setNSStatus(mute);
        }
    }

    public void setRosterListener(RosterListener listener) {
        rosterListener = listener;
    }

    /**
     * Listener consumed by detachConnectListener, which calls it once and then clears it.
     */
    private AudioProvider.JoinRetryListener connectListener;

    public void setConnectListener(JoinRetryListener listener) {
        this.connectListener = listener;
    }
}
