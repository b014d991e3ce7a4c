/*
 * Wraps one live meeting session. A LiveSessionInteractor created in initSdk does the session
 * work, and this class manages per-feature components (audio, video, chat, screen share, TalvaVia
 * and co-browse) on top of it. Each join or start method checks the session, creates one
 * component, adds it to providers and keeps it in a field until a stop, leave, failure or cleanup
 * resets it. Interactor events arrive through the SessionListener, RosterListener and
 * ShareListener methods and are passed on to the MeetSdkListener, ComponentListener,
 * LifeCycleListener and ResultCallback supplied by the caller. Mute and recording actions go
 * either to the audio component or as ApiRequests through BinderSdkApi. joinSession2 starts or
 * joins the meeting, setSessionValid(true) opens the feature calls, and cleanup() tears everything
 * down.
 */
package app.meet;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.belrazo.audio.AudioRoster;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.meetsdk.MeetSdk;
import com.belrazo.meetsdk.MeetView;
import com.belrazo.meetsdk.MeetingRoom;
import com.belrazo.meetsdk.ParticipantManager;
import com.belrazo.meetsdk.ParticipantState;
import com.belrazo.meetsdk.SidePanel;
import com.belrazo.meetsdk.ViewerController;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.meetsdk.screenshare.ScreenShareProviderImpl;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnServerLogListener;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.json.ApiRequest;
import api.json.JsonResponse;
import app.audio.AudioProvider;
import app.audio.AudioProviderImpl;
import app.chat.impl.ChatProviderImpl;
import app.cobrowse.CoBrowseProvider;
import app.talvavia.TalvaViaProviderImpl;
import app.talvavia.MeetPresenter;
import app.meet.error.MeetError;
import app.model.BinderFile;
import app.model.BinderEntity;
import app.model.Board;
import app.model.KeyValuePair;
import app.model.Page;
import app.model.SessionRoster;
import app.model.UserBinder;
import app.meet3.EventNotifier;
import app.meet3.LiveSessionInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.LiveSessionInteractor;
import app.sdk.BinderSdkApi;
import app.util2.StringUtil;
import app.video.SessionHolder;
import app.video.VideoProvider;

public class MeetSessionProvider extends MeetSdk implements SessionTypes,LiveSessionInteractor.SessionListener, LiveSessionInteractor.RosterListener, LiveSessionInteractor.ShareListener {
    /**
     * Each component created by a join or start method is added here and taken out again by its
     * reset method. The session-level event handlers walk this list to pass a state change to
     * every active component. releaseComponents and cleanup clear it all at once rather than one
     * entry at a time.
     */
    private ArrayList<SessionComponent> providers ;
    /**
     * Set true by quitSession and endMeet before they ask the interactor to leave or end.
     * onSessionEnded checks it, so an end started from this side does not also fire the listeners'
     * error and ended notifications. Only the constructor sets it to false.
     */
    private boolean selfEnding;
    /**
     * True while a leave or end request is in flight. It is raised before the interactor call and
     * lowered in both the success and error callbacks, and also by cleanup(). isEnding() exposes
     * it to callers.
     */
    private boolean isEnding;
    /**
     * Gate for almost every public action. It starts false and becomes true only through
     * setSessionValid, and cleanup() clears it. While it is false, the join, recording and mute
     * methods report error 259, and the getters return null, empty or default values.
     */
    private boolean sessionValid;
    private Context context;
    private BinderSdkApi sdkConfig;
    private LiveSessionInteractor sessionCore;
    /**
     * Set true when joinAudioWithVoip begins a join and cleared by cleanup(). Because a reset of
     * the audio component does not touch it, it stays true after the component is gone.
     * isOnceJoinedAudio reports it.
     */
    private boolean onceJoinedAudio;
    private ChatProviderImpl chatProvider;
    /**
     * Each component field holds at most one instance. A non-null field is what makes a second
     * join of the same feature fail with that feature's error code, and its reset method nulls the
     * field to reopen the slot.
     */
    private AudioProviderImpl audioProvider;
    private SessionHolder videoProvider;
    private ScreenShareProviderImpl screenShareProvider;
    private TalvaViaProviderImpl talvaViaProvider;
    private CoBrowseProvider coBrowseProvider;
    /**
     * Set true when joinVideo begins a join and cleared by cleanup(). Like the audio flag, it
     * outlives the component being reset or a failed join.
     */
    private boolean onceJoinedVideo;
    private LifeCycleListener endListener;
    /**
     * Makes onSessionUpdated notify the ComponentListener only once. It is set after the first
     * notification, and only initSdk sets it back to false.
     */
    private boolean isMeetInfoUpdated;
    private ComponentListener sessionStateListener;
    private ResultCallback presenterListener;
    /**
     * Holds the joinSession2 callback between the interactor accepting the start or join and the
     * later onSessionReady. onSessionReady completes it with the session key and clears it, so it
     * fires at most once per accepted request.
     */
    private Callback<String> sessionKeyCallback;
    /**
     * Set by joinSession2 and cleared by cleanup(). Every use below is null-checked, because
     * interactor events can arrive before the first join or after cleanup.
     */
    private MeetSdkListener sessionListener;

    /**
     * All flags start false, so the session stays invalid until setSessionValid(true) is called.
     * initSdk then builds the interactor. Several methods use sessionCore without a null check, so
     * they depend on this constructor having run and on cleanup() not having run yet.
     */
    public MeetSessionProvider(Context context, BinderSdkApi sdkConfig, String sessionKey) {
        providers = new ArrayList<SessionComponent>();
        selfEnding = false;
        onceJoinedAudio = false;
        onceJoinedVideo = false;
        isEnding = false;
        sessionValid = false;
        Log.i("MxSessionProvider", "MxSessionCoreImpl context=" + context);
        this.context = context;
        sessionValid = false;
        this.initSdk(sdkConfig);
    }

    /**
     * Shared completion step for a leave or an end. The LifeCycleListener hears about it first,
     * and then the caller's callback gets success with a null value. Either of the two may be
     * absent.
     */
    private void notifyEndSession(Callback<Void> callback) {
        if(endListener != null) {
            endListener.onSessionEnded();
        }
        if(callback != null) {
            callback.onSuccess(null);
        }

    }

    /**
     * Posts a one-line summary of the local roster to the server log. It is called from
     * onSessionReady and does nothing if the interactor or its own roster is missing. The cast
     * requires the roster to be a SessionRoster, and the isGuest entry carries isNameEmpty().
     */
    private void logUserInfo() {
        if(sessionCore == null) {
            return;
        }

        SessionRoster u = (SessionRoster)sessionCore.getMyRoster();
        if(u == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("name:").append(u.getFullName());
        sb.append(" email:").append(u.getEmail());
        sb.append(" isHost:").append(u.isHost2());
        sb.append(" isPresenter:").append(u.isPresenter());
        sb.append(" isGuest:").append(u.isNameEmpty());
        this.postServerLog("User Info", sb.toString());
    }

    /**
     * Returns true when called off the main thread, after reporting error code 5 to the callback
     * if one is given and logging msg. Callers go on only when it returns false, so every public
     * method guarded by it is a no-op on other threads.
     */
    private boolean rejectIfNotMainThread(String msg, Callback<Void> callback) {
        if(!SessionManager.isMainThread()) {
            if(callback != null) {
                callback.onError(MeetError.fromCode(5));
            }

            Log.e("MxSessionProvider", msg);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every message goes to the server log first, and level then picks the logcat priority: 200
     * error, 300 warning, 400 info and 500 debug. Because the switch has no default, a level such
     * as 100 reaches only the server log. For example, logWithLevel(500, "cleanup") posts the text
     * to the server log and then logs it at debug level.
     */
    private void logWithLevel(int level, String message) {
        this.postServerLog("MxSessionProvider", message);
        switch(level) {
            case 200:
                Log.e("MxSessionProvider", message);
                break;
            case 300:
                Log.w("MxSessionProvider", message);
                break;
            case 400:
                Log.i("MxSessionProvider", message);
                break;
            case 500:
                Log.d("MxSessionProvider", message);
        }

    }

    /**
     * Runs every reset method in turn. Each component is removed from providers, cleaned up or
     * released, and its field is nulled. Unlike releaseComponents, it does not quit, disconnect or
     * stop the components first. cleanup() calls it after the interactor has been cleaned up and
     * nulled.
     */
    private void clearComponentsBeforeFinish() {
        Log.w("MxSessionProvider", "clearComponentsBeforeFinish");
        this.postServerLog("MxSessionProvider", "clearComponentsBeforeFinish ");
        this.resetVideoProvider();
        this.resetChatProvider();
        this.resetAudioProvider();
        this.resetScreenShareProvider();
        this.resetTalvaViaProvider();
        this.resetCoBrowseProvider();
    }



    /**
     * Used by quitSession before it leaves the meeting. Each live component is asked to quit,
     * disconnect, release or stop, always with no callback, and its field is nulled. Every
     * component is gone before leaveMeet is even sent, so they are gone whether or not the leave
     * succeeds.
     */
    private void releaseComponents() {
        this.postServerLog("MxSessionProvider", "quitComponents");
        if(this.chatProvider != null) {
            this.chatProvider.quitChat((Callback)null);
            this.chatProvider = null;
        }

        if(this.audioProvider != null) {
            this.audioProvider.disconnect(null);
            this.audioProvider = null;
        }

        if(this.videoProvider != null) {
            this.videoProvider.release(null);
            this.videoProvider = null;
        }

        // Screen share is quit here and its field is nulled. It is dropped
        // from the providers list through clear() below.
        if(this.screenShareProvider != null) {
            this.screenShareProvider.quitShare(null);
            this.screenShareProvider = null;
        }

        if(this.talvaViaProvider != null) {
            this.talvaViaProvider.quitShare(null);
            this.talvaViaProvider = null;
        }

        // Co-browse is the one component that is both stopped and released here. The reset path
        // only releases it.
        if(this.coBrowseProvider != null) {
            this.coBrowseProvider.stop(null);
            this.coBrowseProvider.release();
            this.coBrowseProvider = null;
        }

        // A single clear here stands in for the per-component remove calls that the reset methods
        // make.
        this.providers.clear();
        this.chatProvider = null;
        this.audioProvider = null;
        this.videoProvider = null;
        this.talvaViaProvider = null;
    }

    /**
     * Maps an interactor recording value to a RecordingState through SessionState.fromValue.
     * STOPPED gives None, STARTED or RESUMED give Started, PAUSED gives Paused, and any other
     * state gives None. For example, a value that fromValue maps to RESUMED fails the STOPPED
     * test, then passes the second test and yields Started.
     */
    private RecordingState toRecordStatus(int status) {
        return SessionTypes.SessionState.fromValue(status) == SessionTypes.SessionState.STOPPED?RecordingState.None: (SessionTypes.SessionState.fromValue(status) != SessionTypes.SessionState.RESUMED && SessionTypes.SessionState.fromValue(status) != SessionTypes.SessionState.STARTED?(SessionTypes.SessionState.fromValue(status) == SessionTypes.SessionState.PAUSED?RecordingState.Paused:RecordingState.None):RecordingState.Started);
    }

    /**
     * Ends the meeting for everyone through the interactor. Co-browse is reset first, even when
     * there is no interactor. selfEnding and isEnding are raised and the save-files listener is
     * removed before the request goes out. With no interactor, the end is reported at once through
     * notifyEndSession.
     */
    private void endMeet(final Callback<Void> callback) {
        this.resetCoBrowseProvider();
        if(this.sessionCore != null) {

            this.postServerLog("MxSessionProvider", "endSession callback=" + callback);
            this.selfEnding = true;
            this.isEnding = true;
            Log.i("MxSessionProvider", "endSession: remove OnSaveMeetFilesListener");
            this.sessionCore.setSaveMeetFilesListener(null);
            Log.i("MxSessionProvider", "endSession: mIsEnding={}", new Object[]{Boolean.valueOf(this.isEnding)});
            // On success, isEnding drops and the shared end notification runs. On failure,
            // isEnding also drops, and the LifeCycleListener receives onSessionEndFailed with a
            // GhostSession built from true, the current time and the session id. The callback then
            // gets the interactor's code and message.
            this.sessionCore.endMeet(new ResultListener<Boolean>() {
                public void onSuccess(Boolean success) {
                    Log.i("MxSessionProvider", "endMeet: completed");
                    MeetSessionProvider.this.isEnding = false;
                    MeetSessionProvider.this.notifyEndSession(callback);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("MxSessionProvider", "onSessionLeaveFailed, code=" + errorCode + " message=" + message);
                    MeetSessionProvider.this.isEnding = false;
                    if(MeetSessionProvider.this.endListener != null) {
                        GhostSession session = new GhostSession(true, System.currentTimeMillis(), MeetSessionProvider.this.sessionCore.getSessionId());
                        MeetSessionProvider.this.endListener.onSessionEndFailed(session, errorCode, message);
                    }

                    if(callback != null) {

                        callback.onError(MeetError.fromCodeAndMessage(errorCode, message));
                    }

                }
            });
        } else {
            this.notifyEndSession(callback);
            Log.w("MxSessionProvider", "endSession, session isn\'t in progress!");
        }

    }

    /**
     * The reset methods share one pattern: remove the component from providers, release or clean
     * it up, then null the field. With no component they do nothing, so a second call, for example
     * from a stop callback and later from cleanup, finds the field null and returns.
     */
    private void resetChatProvider() {
        if(this.chatProvider != null) {
            this.providers.remove(this.chatProvider);
            this.chatProvider.cleanup();
            this.chatProvider = null;
        }

    }

    /**
     * Reached from endMeet, from onShareStopped for CoBrowse, from the wrapped item callback, from
     * a failed start or join, and from cleanup. It calls release() only. The stop() call is made
     * in releaseComponents.
     */
    private void resetCoBrowseProvider() {
        Log.d("MxSessionProvider", "resetCoBrowseProvider mCoBrowseProvider=" + this.coBrowseProvider);
        if(this.coBrowseProvider != null) {
            this.providers.remove(this.coBrowseProvider);
            this.coBrowseProvider.release();
            this.coBrowseProvider = null;
        }

    }

    /**
     * Reached from the presenting callback set in joinTalvaVia, from a failed join, from
     * onShareStarted when another participant starts a feature, and from cleanup.
     */
    private void resetTalvaViaProvider() {
        Log.i("MxSessionProvider", "resetFileShareProvider mTalvaViaProvider=" + this.talvaViaProvider);
        if(this.talvaViaProvider != null) {
            this.providers.remove(this.talvaViaProvider);
            this.talvaViaProvider.release();
            this.talvaViaProvider = null;
        }

    }

    /**
     * Reached from the stop callback set by joinScreenShare or startScreenShare, from a failed
     * join or start, and from cleanup.
     */
    private void resetScreenShareProvider() {
        Log.i("MxSessionProvider", "resetScreenShareProvider mSShareProvider=" + this.screenShareProvider);
        if(this.screenShareProvider != null) {
            this.providers.remove(this.screenShareProvider);
            this.screenShareProvider.cleanup();
            this.screenShareProvider = null;
        }

    }

    /**
     * Reached from the leave listener set in joinVideo, from a failed join, and from cleanup.
     */
    private void resetVideoProvider() {
        Log.i("MxSessionProvider", "resetVideoProvider mVideoProvider=" + this.videoProvider);
        if(this.videoProvider != null) {
            this.providers.remove(this.videoProvider);
            this.videoProvider.cleanup();
            this.videoProvider = null;
        }

    }

    /**
     * Besides the local warning, it also writes to the server log. It is reached from the retry
     * listener and from a failed join in joinAudioWithVoip, and from cleanup. After it runs,
     * updateVoipStatus treats audio as absent and sets each roster's audio status to null.
     */
    private void resetAudioProvider() {
        Log.w("MxSessionProvider", "resetVoipProvider mAudioProvider=" + this.audioProvider);
        this.postServerLog("MxSessionProvider", "resetVoipProvider mAudioProvider=" + this.audioProvider);
        if(this.audioProvider != null) {
            this.providers.remove(this.audioProvider);
            this.audioProvider.release();
            this.audioProvider = null;
        }

    }

    /**
     * Sends a SET_RECORDING_STATE request for the interactor's binder id, with a fresh random
     * request id and the state's numeric value. Both sessionCore and sdkConfig are used without
     * checks, so it works only between construction and cleanup(). Pause, resume, stop and start
     * recording all come through here.
     */
    private void setRecordingState(final SessionTypes.SessionState state, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("SET_RECORDING_STATE");
        req.setObjectId(this.sessionCore.getBinderId());
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("state", state.getValue());
        this.sdkConfig.sendRequest(req, new BinderSdkApi.ErrorListener() {
            public void onError(JsonResponse response, String error) {
                // A success completes the callback first. Then, if a co-browse component exists
                // and co-browsing is active, it pauses co-browse for STOPPED or PAUSED and resumes
                // it for STARTED or RESUMED.
                if(response.isSuccess()) {
                    if(callback != null) {
                        callback.onSuccess(null);
                    }

                    if(MeetSessionProvider.this.coBrowseProvider != null && MeetSessionProvider.this.isCoBrowseActive()) {
                        switch(state) {
                            case STOPPED:
                            case PAUSED:
                                MeetSessionProvider.this.coBrowseProvider.pause((Callback)null);
                                break;
                            case RESUMED:
                            case STARTED:
                                MeetSessionProvider.this.coBrowseProvider.resume((Callback)null);
                        }
                    }
                } else if(response.isCompleted()) {
                    // A completed failure is reported as code 1795 with the server's description,
                    // not with the server's own code. A response that is neither successful nor
                    // completed produces no callback at all.
                    MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "setRecordingState failed with response=" + response);
                    Log.e("MxSessionProvider", "Failed to set recording status and error code is " + response.getErrorCode() + ", error message is " + response.getErrorDescription());
                    if(callback != null) {
                        callback.onError(MeetError.fromCodeAndMessage(1795, response.getErrorDescription()));
                    } else {
                        Log.e("MxSessionProvider", "setRecordingState failed. response=" + response);
                    }
                }

            }
        });

    }

    /**
     * Creates the interactor and registers this object for session and roster events, and
     * separately for share events, so all the listener methods below are driven by it. It also
     * routes MXTracer server logs into the interactor. cleanup() removes that route before it
     * drops sessionCore.
     */
    private void initSdk(BinderSdkApi sdkConfig) {
        Log.w("MxSessionProvider", "init sdk=" + sdkConfig);
        this.sdkConfig = sdkConfig;
        this.sessionCore = new LiveSessionInteractorImpl();
        this.sessionCore.init(sdkConfig, this, this);
        this.sessionCore.setShareListener(this);

        this.isMeetInfoUpdated = false;
        MXTracer.setServerLogListener(new OnServerLogListener() {
            public void onOutputServerLog(String tag, int level, String log) {
                MeetSessionProvider.this.sessionCore.postServerLog(tag, log);
            }
        });
    }

    /**
     * Refreshes one roster's audio status before listeners see it. With an audio component, the
     * status comes from the component, looked up by the roster's display name. Without one, the
     * status is set to null. Roster enter and update events both call it, and the cast in those
     * callers requires a SessionRoster.
     */
    private void updateVoipStatus(SessionRoster roster) {
        Log.d("MxSessionProvider", "updateVoipStatusFromComponent according to mAudioProvider=" + this.audioProvider);
        if(this.audioProvider != null) {
            ParticipantState.VideoStatus newStatus = this.audioProvider.getAudioStatus(roster.getDisplayName());
            this.postServerLog("MxSessionProvider", "updateVoipStatusFromComponent newStatus=" + newStatus);
            roster.setAudioComponentStatus(newStatus);
        } else {
            roster.setAudioComponentStatus((ParticipantState.VideoStatus)null);
        }

    }

    /**
     * Follows the shared join pattern. A null callback or viewer throws. An invalid session gives
     * 259, and an existing TalvaVia component gives 769, both through the callback. Otherwise the
     * provider is created and added to providers before the join starts, so session events reach
     * it while the join is pending.
     */
    public void joinTalvaVia(final ViewerController.ViewerListener viewer, final Callback<ViewerController> callback) throws Exception {

        this.postServerLog("MxSessionCoreImpl", "joinTalvaVia mSessionValid=" + this.sessionValid);
        SessionManager.checkMainThread();
        Log.i("MxSessionProvider", "joinTalvaVia listener=" + viewer);
        if(callback != null && viewer != null) {
            if(!this.sessionValid) {
                callback.onError(MeetError.fromCode(259));
                Log.e("MxSessionProvider", "Join file presenting failed because of invalid session");
            } else if(this.talvaViaProvider != null) {
                callback.onError(MeetError.fromCode(769));
            } else {
                this.talvaViaProvider = new TalvaViaProviderImpl(this.context, this.sdkConfig, this.sessionCore);
                this.providers.add(this.talvaViaProvider);
                // When presenting ends, the component resets itself out of this object, which
                // frees the slot for the next join.
                this.talvaViaProvider.setPresentingCallback(new MeetPresenter.PresentingCallback() {
                    public void run() {
                        Log.w("MxSessionProvider", "onTalvaViaStopped");
                        MeetSessionProvider.this.resetTalvaViaProvider();
                    }
                });
                // Page sharing is initialized before joinShare is called on the new component.
                this.talvaViaProvider.initPageSharing();
                // On success, the provider itself is handed to the caller as its ViewerController.
                // On failure, it is reset before the error is passed on, so a retry can create a
                // new one.
                this.talvaViaProvider.joinShare(viewer, new Callback<Void>() {
                    public void onSuccess(Void aVoid) {
                        callback.onSuccess(MeetSessionProvider.this.talvaViaProvider);
                        Log.i("MxSessionProvider", "JoinTalvaVia successfully");
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "JoinTalvaVia successfully");
                    }
                    public void onError(ListItem error) {

                        MeetSessionProvider.this.resetTalvaViaProvider();
                        callback.onError(error);
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "Failed to join File presenting and error code is " + error.getIndex() + ", error message is " + error.getLabel());
                        Log.e("MxSessionProvider", "Failed to join File presenting and error code is " + error.getIndex() + ", error message is " + error.getLabel());
                    }
                });
            }
        } else {
            throw new Exception("Callback and listen can not be null while join component!");
        }

    }

    /**
     * Same pattern as joinTalvaVia, but for screen share, with code 514 when a screen share
     * component already exists. startScreenShare uses this same field, so at most one of the two
     * can be active at a time.
     */
    public void joinScreenShare(SidePanel.SidePanelListener panel, final Callback<SidePanel> callback) throws Exception {

        this.postServerLog("MxSessionCoreImpl", "joinScreenShare mSessionValid=" + this.sessionValid);
        SessionManager.checkMainThread();
        if(callback != null && panel != null) {
            if(!this.sessionValid) {
                callback.onError(MeetError.fromCode(259));
                Log.e("MxSessionProvider", "Join screen share failed because of invalid session");
            } else if(this.screenShareProvider != null) {
                callback.onError(MeetError.fromCode(514));
            } else {
                this.postServerLog("MxSessionProvider", "joinScreenShare create Provider");
                this.screenShareProvider = new ScreenShareProviderImpl(this.context, this.sdkConfig, this.sessionCore);
                this.providers.add(this.screenShareProvider);
                // The stop callback resets the component when it reports that sharing has stopped.
                this.screenShareProvider.setStopCallback(new MxScreenShareProvider.ActionCallback() {
                    public void onComplete() {
                        Log.w("MxSessionProvider", "onScreenShareStopped");
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "onScreenShareStopped");
                        MeetSessionProvider.this.resetScreenShareProvider();
                    }
                });
                // The new component is initialized before it is asked to join.
                this.screenShareProvider.init();
                this.screenShareProvider.joinScreenShare(panel, new Callback<Void>() {
                    public void onSuccess(Void aVoid) {
                        // The screen share provider itself is what the caller receives as its
                        // SidePanel.
                        callback.onSuccess(MeetSessionProvider.this.screenShareProvider);
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "Join screen share successfully");
                        Log.i("MxSessionProvider", "JoinScreenShare successfully");
                    }
                    public void onError(ListItem error) {
                        MeetSessionProvider.this.resetScreenShareProvider();
                        callback.onError(error);
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "Failed to join screen share and error code is " + error.getIndex() + ", error message is " + error.getLabel());
                        Log.e("MxSessionProvider", "Failed to join screen share and error code is " + error.getIndex() + ", error message is " + error.getLabel());
                    }
                });
            }
        } else {
            throw new Exception("Callback and listen can not be null while join component!");
        }

    }

    /**
     * Stores listener as the MeetSdkListener for all later events before asking the interactor.
     * This means events raised while the start or join is still pending are already passed on. The
     * interactor must exist, so this cannot be called after cleanup().
     */
    public void joinSession2(SessionConfig sessionConfig, final Callback<String> callback, MeetSdkListener listener) {
        logWithLevel(500, "joinSession config=" + sessionConfig + " callback=" + callback);
        this.sessionListener = listener;
        // An empty session id starts a new meeting, otherwise the given one is joined. In both
        // cases the caller's callback is kept and is only completed later, with the key in
        // onSessionReady.
        if(StringUtil.isEmpty(sessionConfig.sessionId)) {
            Log.i("MxSessionProvider", "joinSession(), start Meet");
            this.postServerLog("MxSessionCoreImpl", "Try to Start Meet");
            this.sessionCore.startMeet(sessionConfig, new ResultListener<String>() {
                public void onSuccess(String s) {
                    MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "Meet is started.");
                    // The callback is completed in onSessionReady, not here.
                    MeetSessionProvider.this.sessionKeyCallback = callback;
                    MeetSessionProvider.this.logWithLevel(500, "Session is started sessionKey=" + s);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if(callback != null) {

                        callback.onError(MeetError.fromCodeAndMessage(errorCode, message));
                    } else {
                        Log.e("MxSessionProvider", "Session failed to start code" + errorCode + " message=" + message);
                    }
                }
            });
        } else {
            Log.i("MxSessionProvider", "joinSession(), an existed session, sessionId=" + sessionConfig.sessionId);
            this.postServerLog("MxSessionCoreImpl", "Try to Join Meet");
            // Joining passes the id, username, email and token from sessionConfig. The success
            // path mirrors the start path by keeping the callback until onSessionReady.
            this.sessionCore.joinMeet(sessionConfig.sessionId, sessionConfig.username, sessionConfig.email, sessionConfig.token, new ResultListener<String>() {
                public void onSuccess(String s) {
                    MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "Meet is joined.");
                    MeetSessionProvider.this.sessionKeyCallback = callback;
                    MeetSessionProvider.this.logWithLevel(500, "Session is joined sessionKey=" + s);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if(callback != null) {

                        callback.onError(MeetError.fromCodeAndMessage(errorCode, message));
                    } else {
                        Log.w("MxSessionProvider", "joinMeet failed code=" + errorCode + " message=" + message);
                    }
                }
            });
        }

    }

    /**
     * Marks video as once-joined before the join attempt, so the flag stays true even if the join
     * fails. An existing video component gives code 1282. A null callback or listener throws
     * before any check runs.
     */
    public void joinVideo(final MeetingRoom.MeetingRoomListener roomListener, final Callback<MeetingRoom> callback) throws Exception {

        this.postServerLog("MxSessionCoreImpl", "joinVideo mSessionValid=" + this.sessionValid);
        SessionManager.checkMainThread();
        if(callback != null && roomListener != null) {
            if(!this.sessionValid) {
                callback.onError(MeetError.fromCode(259));
                Log.e("MxSessionProvider", "Join video failed because of invalid session");
            } else if(this.videoProvider != null) {
                callback.onError(MeetError.fromCode(1282));
            } else {
                this.setOnceJoinedVideo(true);
                this.logWithLevel(500, "joinVideo start");
                // The component is created, added to providers and initialized with the config and
                // the interactor, all before the leave listener is attached and the join starts.
                this.videoProvider = new SessionHolder(this.context);
                this.providers.add(this.videoProvider);
                this.videoProvider.init(this.sdkConfig, this.sessionCore);
                this.videoProvider.setLeaveListener(new VideoProvider.LeaveListener() {
                    // When the room is left, the component resets itself, so a later joinVideo can
                    // start fresh.
                    public void onVideoLeft(MeetingRoom room) {
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "onVideoLeft");
                        MeetSessionProvider.this.resetVideoProvider();
                    }
                });
                this.videoProvider.join(roomListener, new Callback<Void>() {
                    public void onSuccess(Void aVoid) {
                        // The video component itself is what the caller receives as its
                        // MeetingRoom.
                        callback.onSuccess(MeetSessionProvider.this.videoProvider);
                        MeetSessionProvider.this.logWithLevel(500, "joinVideo successfully");
                    }
                    public void onError(ListItem error) {

                        MeetSessionProvider.this.resetVideoProvider();
                        callback.onError(error);
                        MeetSessionProvider.this.logWithLevel(200, "Failed to joinVideo and error code is " + error.getIndex() + ", error message is " + error.getLabel());
                    }
                });
            }
        } else {
            throw new Exception("Callback and listen can not be null while join component!");
        }

    }

    /**
     * Delegates to the interactor. Without an interactor, the listener is never called.
     */
    public void loadMeetDetails(ResultListener<Void> resultListener) {
        if(this.sessionCore != null) {
            this.sessionCore.loadMeetDetails(resultListener);
        }

    }

    /**
     * Routes through the audio component when one exists. Otherwise it sends MUTE_ALL_V2 for the
     * binder id. Off the main thread it stops with code 5, and with an invalid session it stops
     * with code 259.
     */
    public void muteAllPeers(final Callback<Void> callback) {
        if(!this.rejectIfNotMainThread("mute all peers failed because of not in main thread", callback)) {
            Log.i("MxSessionProvider", "muteOthers()");
            if(!this.sessionValid) {
                if(callback != null) {
                    callback.onError(MeetError.fromCode(259));
                }

                Log.e("MxSessionProvider", "Mute all failed because of invalid session");
            } else {
                if(this.audioProvider != null) {
                    this.postServerLog("MxSessionProvider", "muteAllPeers going through Audio Server ");
                    // The audio component's result is passed straight on: success as a null value,
                    // failure as the component's own error.
                    this.audioProvider.muteAll(new Callback<Boolean>() {
                        public void onSuccess(Boolean done) {
                            Log.i("MxSessionProvider", "muteAllPeers successfully!");
                            if(callback != null) {
                                callback.onSuccess(null);
                            }

                        }
                        public void onError(ListItem error) {

                            Log.e("MxSessionProvider", "muteAllPeers, fail to muteAllPeers...");
                            MeetSessionProvider.this.postServerLog("MxSessionProvider", "muteAllPeers going through Audio Server error=" + error);
                            if(callback != null) {
                                callback.onError(error);
                            }

                        }
                    });
                } else {
                    this.postServerLog("MxSessionProvider", "muteAllPeers going through BIZ Server ");
                    ApiRequest request = new ApiRequest("MUTE_ALL_V2");
                    request.setObjectId(this.sessionCore.getBinderId());
                    request.setRequestId(UUID.randomUUID().toString());
                    // Server success completes the callback. A completed failure passes on the
                    // server's code and description. Any other response produces no callback.
                    this.sdkConfig.sendRequest(request, new BinderSdkApi.ErrorListener() {
                        public void onError(JsonResponse response, String error) {
                            if(response.isSuccess()) {
                                if(callback != null) {
                                    callback.onSuccess(null);
                                } else {
                                    Log.i("MxSessionProvider", "muteAllPeers successfully");
                                }
                                MeetSessionProvider.this.postServerLog("MxSessionProvider", "muteAllPeers successfully going through BIZ Server ");
                            } else if(response.isCompleted()) {
                                Log.e("MxSessionProvider", "onResponse, fail to muteAllPeers...");
                                MeetSessionProvider.this.postServerLog("MxSessionProvider", "muteAllPeers going through BIZ Server error=" + response.getErrorCode());
                                if(callback != null) {
                                    callback.onError(MeetError.fromCodeAndMessage(response.getErrorCode(), response.getErrorDescription()));
                                } else {
                                    Log.e("MxSessionProvider", "Failed to mute all peers and error code is " + response.getErrorCode() + ", error message is " + response.getErrorDescription());
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * A null or empty list yields code 2. With an audio component, each participant is muted by
     * display name. Otherwise, a single MUTE_V2 request carries every participant's roster id.
     */
    public void mutePeers(final List<ParticipantState> participants, final Callback<Void> callback) {
        if(!this.rejectIfNotMainThread("Mute peers failed because of not in main thread", callback)) {
            if(!this.sessionValid) {
                if(callback != null) {
                    callback.onError(MeetError.fromCode(259));
                }

                Log.e("MxSessionProvider", "Mute peers failed because of invalid session");
            } else if(participants != null && participants.size() != 0) {
                if(this.audioProvider != null) {
                    Log.d("MxSessionProvider", "mutePeers going through Audio Server");
                    for(ParticipantState p : participants) {
                        this.postServerLog("MxSessionProvider", "mutePeers going through Audio Server p=" + p);
                        this.audioProvider.mutePeer(p.getDisplayName(), new Callback<Boolean>() {
                            public void onSuccess(Boolean done) {
                            }
                            public void onError(ListItem error) {
                                if(callback != null) {
                                    callback.onError((ListItem)null);
                                }

                            }
                        });
                    }
                    if(callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    Log.i("MxSessionProvider", "mutePeers: send mute request to biz.");
                    ApiRequest request = new ApiRequest("MUTE_V2");
                    request.setObjectId(this.sessionCore.getBinderId());
                    request.setRequestId(UUID.randomUUID().toString());
                    List<String> userIds = new ArrayList();
                    for(ParticipantState p : participants) {
                        // Each participant must be a SessionRoster for this cast to work. For
                        // example, two participants produce a roster_ids list holding their two
                        // getId() values in list order.
                        userIds.add(((SessionRoster)p).getId());
                    }
                    request.putData("roster_ids", userIds);
                    // The response is handled the same way as in muteAllPeers, except that a null
                    // callback only gets a log line.
                    this.sdkConfig.sendRequest(request, new BinderSdkApi.ErrorListener() {
                        public void onError(JsonResponse response, String error) {
                            if(response.isSuccess()) {
                                if(callback != null) {
                                    callback.onSuccess(null);
                                } else {
                                    Log.i("MxSessionProvider", "Mute peers successfully");
                                }
                            } else if(response.isCompleted()) {
                                if(callback != null) {
                                    callback.onError(MeetError.fromCodeAndMessage(response.getErrorCode(), response.getErrorDescription()));
                                } else {
                                    Log.e("MxSessionProvider", "Failed to mute peers and error code is" + response.getErrorCode() + ", error message is " + response.getErrorDescription());
                                }
                            }

                        }
                    });
                }
            } else {
                Log.e("MxSessionProvider", "Mute peers failed because of participant list is empty");
                if(callback != null) {
                    callback.onError(MeetError.fromCode(2));
                }
            }
        }

    }

    /**
     * Writes to the server log before the thread check, then sends PAUSED through
     * setRecordingState once the main-thread and validity checks pass. It does not look at the
     * current recording state.
     */
    public void pauseRecording(Callback<Void> callback) {
        this.postServerLog("MxSessionCoreImpl", "pauseRecording mSessionValid=" + this.sessionValid);
        if(!this.rejectIfNotMainThread("pauseRecording failed because of not in main thread", callback)) {
            if(!this.sessionValid) {
                if(callback != null) {
                    callback.onError(MeetError.fromCode(259));
                }

                Log.e("MxSessionProvider", "Pause recording failed because of invalid session");
            } else {
                Log.w("MxSessionProvider", "pauseRecording callback=" + callback);
                this.setRecordingState(SessionTypes.SessionState.PAUSED, callback);
            }
        }
    }

    /**
     * Every server log in this class passes through here. When sessionCore is null, that is before
     * initSdk or after cleanup(), the message is dropped and only an error is logged locally.
     */
    public void postServerLog(String tag, String message) {
        if(this.sessionCore != null) {
            this.sessionCore.postServerLog(tag, message);
        } else {
            Log.e("MxSessionProvider", "postServerLog fail to post server log because of mLiveSessionInteractor is null!");
        }

    }

    /**
     * Tears down in a fixed order. Flags are cleared, the tracer route is removed, the interactor
     * is cleaned up and nulled, then components are reset and the listeners and config are
     * dropped. Afterwards the validity-gated methods report 259 or return defaults, and the
     * methods that use sessionCore or sdkConfig without a check must not be called.
     */
    public void cleanup() {
        this.logWithLevel(500, "cleanup");
        this.isEnding = false;
        this.sessionValid = false;
        this.setOnceJoinedAudio(false);
        this.setOnceJoinedVideo(false);
        MXTracer.setServerLogListener(null);
        if(this.sessionCore != null) {
            this.sessionCore.cleanup();
            this.sessionCore = null;
        }

        this.clearComponentsBeforeFinish();
        this.providers.clear();
        this.sessionListener = null;
        this.endListener = null;
        this.sdkConfig = null;
    }

    /**
     * Leaves the meeting for this user only, while forceEndSession ends it through endMeet. It is
     * guarded by the main-thread and validity checks, which report 5 and 259.
     */
    public void quitSession(final Callback<Void> callback) {
        if(!this.rejectIfNotMainThread("quitSession failed because of not in main thread", callback)) {

            this.postServerLog("MxSessionCoreImpl", "quitSession mSessionValid=" + this.sessionValid);
            if(!this.sessionValid) {
                if(callback != null) {
                    callback.onError(MeetError.fromCode(259));
                }

                Log.e("MxSessionProvider", "Quit session failed because of invalid session");
            } else {
                Log.w("MxSessionProvider", "quitSession callback=" + callback);
                // isEnding is raised only when an interactor exists. With none, the end is
                // reported at once further down.
                if(this.sessionCore != null) {

                    this.isEnding = true;
                }

                this.releaseComponents();
                if(this.sessionCore != null) {
                    this.postServerLog("MxSessionProvider", "quitSession callback=" + callback);
                    this.selfEnding = true;
                    Log.i("MxSessionProvider", "quitSession: remove OnSaveMeetFilesListener");
                    // The save-files listener is removed before leaving, as endMeet also does.
                    this.sessionCore.setSaveMeetFilesListener(null);
                    Log.i("MxSessionProvider", "quitSession: mIsEnding={}", new Object[]{Boolean.valueOf(this.isEnding)});
                    this.sessionCore.leaveMeet(new ResultListener<Boolean>() {
                        public void onSuccess(Boolean success) {
                            Log.i("MxSessionProvider", "leaveMeet: completed");
                            MeetSessionProvider.this.isEnding = false;
                            MeetSessionProvider.this.notifyEndSession(callback);
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            // A leave failure still completes the caller's callback with success.
                            // The LifeCycleListener gets onSessionEndFailed, with a GhostSession
                            // built from false, only for code 3000 while the interactor still
                            // exists. Any other code gets a plain onSessionEnded.
                            Log.e("MxSessionProvider", "onSessionLeaveFailed, code=" + errorCode + " message=" + message);
                            MeetSessionProvider.this.isEnding = false;
                            if(MeetSessionProvider.this.endListener != null) {

                                if((MeetSessionProvider.this.sessionCore != null) && (errorCode == 3000)) {
                                    GhostSession session = new GhostSession(false, System.currentTimeMillis(), MeetSessionProvider.this.sessionCore.getSessionId());
                                    MeetSessionProvider.this.endListener.onSessionEndFailed(session, errorCode, message);
                                } else {

                                    MeetSessionProvider.this.endListener.onSessionEnded();
                                }

                            }

                            if(callback != null) {

                                callback.onSuccess(null);
                            }

                        }
                    });
                } else {
                    this.notifyEndSession(callback);
                    Log.w("MxSessionProvider", "quitSession, session isn\'t in progress, don\'t leave session!");
                }
            }
        }
    }

    /**
     * Asks the interactor to give host rights back to this user. sessionCore is used without a
     * null check, so this is only valid between construction and cleanup(). Success reaches the
     * callback as a null value.
     */
    public void reclaimHost(final Callback<Void> callback) {
        this.postServerLog("MxSessionProvider", "reclaimHost ");
        this.sessionCore.reclaimHost(new ResultListener<Boolean>() {
            public void onSuccess(Boolean aVoid) {
                if(callback != null) {
                    callback.onSuccess(null);
                }
            }
            @Override
            public void onError2(int errorCode, String message) {
                // A reclaim failure is reported to the callback as an error. The error is only
                // logged when there is no callback.
                if(callback != null) {

                    callback.onError(MeetError.fromCodeAndMessage(errorCode, message));
                } else {
                    Log.e("MxSessionProvider", "reclaimHost onError code=" + errorCode + " message=" + message);
                }

            }
        });
    }

    /**
     * Delegates the roster update. Without an interactor, the listener is never called.
     */
    public void updateParticipant(SessionRoster roster, ResultListener<Void> listener) {
        if(this.sessionCore != null) {
            this.sessionCore.updateParticipant(roster, listener);
        }

    }

    /**
     * Passes the notifier to the interactor's getRecordingUrl. Nothing happens when there is no
     * interactor.
     */
    public void applyMeetSettings(EventNotifier eventNotifier) {
        if(this.sessionCore != null) {
            this.sessionCore.getRecordingUrl(eventNotifier);
        }

    }

    /**
     * Checks the main thread and session validity, reporting 5 or 259, then ends the meeting for
     * everyone through endMeet. The same callback receives the end result.
     */
    public void forceEndSession(final Callback<Void> callback) {
        if(!this.rejectIfNotMainThread("forceEndSession failed because of not in main thread", callback)) {
            this.postServerLog("MxSessionCoreImpl", "forceEndSession mSessionValid=" + this.sessionValid);
            if(!this.sessionValid) {
                if(callback != null) {
                    callback.onError(MeetError.fromCode(259));
                }

                Log.e("MxSessionProvider", "Force end session failed because of invalid session");
            } else {
                Log.i("MxSessionProvider", "forceEndSession start");
                this.endMeet(callback);
            }
        }
    }

    /**
     * The plain getters below return null when there is no interactor.
     */
    public List<BinderFile> getFiles() {
        return this.sessionCore != null?this.sessionCore.getFiles():null;
    }

    /**
     * Returns the interactor's page list.
     */
    public List<BinderEntity> getAttendees() {
        return this.sessionCore != null?this.sessionCore.getPages():null;
    }

    public Board getMeetSession() {
        return this.sessionCore != null?this.sessionCore.getBoardInfo():null;
    }

    /**
     * Same checks as pauseRecording, then sends RESUMED through setRecordingState.
     */
    public void resumeRecording(Callback<Void> callback) {
        this.postServerLog("MxSessionCoreImpl", "resumeRecording mSessionValid=" + this.sessionValid);
        if(!this.rejectIfNotMainThread("resumeRecording failed because of not in main thread", callback)) {
            if(!this.sessionValid) {
                if(callback != null) {

                    callback.onError(MeetError.fromCode(259));
                }

                Log.e("MxSessionProvider", "Resume recording failed because of invalid session");
            } else {

                Log.w("MxSessionProvider", "resumeRecording callback=" + callback);
                this.setRecordingState(SessionTypes.SessionState.RESUMED, callback);
            }
        }
    }

    /**
     * Null for an invalid session or a missing interactor. Otherwise it returns the interactor's
     * host roster.
     */
    public ParticipantState getHost() {
        if(!this.sessionValid) {
            Log.e("MxSessionProvider", "Get host roster failed because of invalid session");
            return null;
        } else {
            return this.sessionCore == null?null:this.sessionCore.getHostRoster();
        }
    }

    /**
     * Sends the tone only when audio is joined. The result is logged and not reported to anyone.
     */
    public void sendDtmfCode(char code) {
        Log.i("MxSessionProvider", "sendDtmfCode: code={}", new Object[]{Character.valueOf(code)});
        if(this.audioProvider != null) {
            this.audioProvider.sendDtmf(code, new Callback<Boolean>() {
                public void onSuccess(Boolean done) {
                    Log.i("MxSessionProvider", "sendDTMF: completed");
                }

                public void onError(ListItem error) {
                    Log.e("MxSessionProvider", "sendDTMF: error={}", new Object[]{error});
                }
            });
        } else {
            Log.w("MxSessionProvider", "sendDtmfCode: audio provider is invalid");
        }

    }

    /**
     * The presenter listener hears about the change first, and then an active TalvaVia component
     * refreshes its sharing view.
     */
    @Override
    public void onPresenterChanged() {
        this.postServerLog("MxSessionProvider", "onPresenterChanged ");
        if(this.presenterListener != null) {
            this.presenterListener.onSuccess();
        }

        if(this.talvaViaProvider != null) {
            this.talvaViaProvider.refreshSharingFragment();
        }

    }

    /**
     * Asks the interactor to make participant the host. sessionCore must be set. The result
     * listener does nothing with the outcome.
     */
    public void setHost(ParticipantState participant) {
        this.postServerLog("MxSessionProvider", "setHostTo participant=" + participant);
        this.sessionCore.setHostTo(participant, new ResultListener<Boolean>() {
            public void onSuccess(Boolean aVoid) {
            }

            @Override
            public void onError2(int errorCode, String message) {

            }
        });
    }

    /**
     * Null unless a screen share component exists.
     */
    public Bitmap getScreenShareBitmap() {
        return this.screenShareProvider != null?this.screenShareProvider.getAttendeeBitmap():null;
    }

    /**
     * Returns STOPPED when the session is invalid or the interactor is gone. Otherwise it returns
     * the interactor's raw value mapped by SessionState.fromValue.
     */
    public SessionTypes.SessionState getRecordingState() {
        if(!this.sessionValid) {
            Log.e("MxSessionProvider", "Get recording status failed because of invalid session");
            return SessionState.STOPPED;
        } else {
            return this.sessionCore == null?SessionState.STOPPED: SessionState.fromValue(this.sessionCore.getRecordingStatus());
        }
    }

    /**
     * Skipped when this side started the end, because quitSession and endMeet set selfEnding and
     * report through their own callbacks. Otherwise the MeetSdkListener gets onSessionError and
     * the LifeCycleListener gets onSessionEnded, each only if set.
     */
    @Override
    public void onSessionEnded() {
        Log.w("MxSessionProvider", "onSessionEnded");
        this.postServerLog("MxSessionProvider", "onSessionEnded ");
        if(!this.selfEnding && this.sessionListener != null) {
            this.sessionListener.onSessionError(this);
        }

        if(!this.selfEnding && this.endListener != null) {
            this.endListener.onSessionEnded();
        }

    }

    /**
     * Null for an invalid session or a missing interactor. joinAudioWithVoip's retry listener
     * passes this result on even when it is null.
     */
    public ParticipantState getMyself() {
        if(!this.sessionValid) {
            Log.e("MxSessionProvider", "Get myself failed because of invalid session");
            return null;
        } else {
            return this.sessionCore == null?null:this.sessionCore.getMyRoster();
        }
    }

    /**
     * Passes the interactor's current isLocked value to the MeetSdkListener's onConnectionChanged.
     * The interactor must still exist when this event arrives.
     */
    @Override
    public void onSessionLockStateChanged() {
        if(this.sessionListener != null) {
            this.sessionListener.onConnectionChanged(this.sessionCore.isLocked());
        }

    }

    /**
     * Off the main thread it returns null. For an invalid session it returns an empty list.
     * Otherwise it returns the interactor's rosters, or null if the interactor is gone.
     */
    public List<ParticipantState> getParticipants() {
        if(this.rejectIfNotMainThread("forceEndSession failed because of not in main thread", (Callback)null)) {
            return null;
        } else if(!this.sessionValid) {
            Log.e("MxSessionProvider", "Get participants failed because of invalid session");
            return new ArrayList();
        } else {
            return this.sessionCore != null?this.sessionCore.getRosters():null;
        }
    }

    /**
     * Logs on every call. The comparison only skips an assignment that would not change the value.
     */
    public void setOnceJoinedAudio(boolean onceJoinedAudio) {
        Log.d("MxSessionProvider", "setOnceJoinedAudio: onceJoined={}", new Object[]{Boolean.valueOf(onceJoinedAudio)});
        if(this.onceJoinedAudio != onceJoinedAudio) {
            this.onceJoinedAudio = onceJoinedAudio;
        }

    }

    @Override
    public void onSessionExpired() {
        Log.w("MxSessionProvider", "onSessionExpired");
        this.postServerLog("MxSessionProvider", "onSessionExpired ");
        if(this.sessionStateListener != null) {
            this.sessionStateListener.onSessionStarted(this);
        }

    }

    /**
     * The cast requires the interactor's presenter roster to be a SessionRoster. Returns null when
     * there is no interactor.
     */
    public SessionRoster getCurrentPresenter() {
        return this.sessionCore == null?null:(SessionRoster)this.sessionCore.getPresenterRoster();
    }

    /**
     * Same as setOnceJoinedAudio, for the video flag.
     */
    public void setOnceJoinedVideo(boolean onceJoinedVideo) {
        Log.d("MxSessionProvider", "setOnceJoinedVideo: onceJoined={}", new Object[]{Boolean.valueOf(onceJoinedVideo)});
        if(this.onceJoinedVideo != onceJoinedVideo) {
            this.onceJoinedVideo = onceJoinedVideo;
        }

    }

    @Override
    public void onHostChanged() {
        this.postServerLog("MxSessionProvider", "onPresenterChanged ");
        if(this.presenterListener != null) {
            this.presenterListener.onFailure();
        }

    }

    /**
     * Same gates as getRecordingState, but it returns the coarser RecordingState through
     * toRecordStatus. For example, an invalid session gives None.
     */
    public RecordingState getRecordingStatus() {
        if(!this.sessionValid) {
            Log.e("MxSessionProvider", "Get recording status failed because of invalid session");
            return RecordingState.None;
        } else {
            return this.sessionCore == null?RecordingState.None: toRecordStatus(this.sessionCore.getRecordingStatus());
        }
    }

    /**
     * Asks the interactor to make participant the presenter. sessionCore must be set, and the
     * outcome is not passed on.
     */
    public void setPresenter(ParticipantState participant) {
        this.postServerLog("MxSessionProvider", "setPresenterTo participant=" + participant);
        this.sessionCore.setPresenterTo(participant, new ResultListener<Boolean>() {
            public void onSuccess(Boolean aBoolean) {
            }

            @Override
            public void onError2(int errorCode, String message) {

            }
        });
    }

    @Override
    public void onReconnectingTimeout() {
        this.postServerLog("MxSessionProvider", "onSessionReconnectingTimeout ");
        // The MeetSdkListener is notified first, then every component in providers, and finally
        // the LifeCycleListener.
        if(this.sessionListener != null) {
            this.sessionListener.onSessionReady(this);
        }

        for(SessionComponent provider : this.providers) {
            provider.onPaused();
        }

        if(this.endListener != null) {
            this.endListener.onSessionEnded();
        }

    }

    /**
     * Logs the current field and returns it, which may be null.
     */
    public ScreenShareProviderImpl getScreenShareProvider() {
        Log.i("MxSessionProvider", "getScreenShareProvider mSShareProvider=" + this.screenShareProvider);
        return this.screenShareProvider;
    }

    @Override
    public void onSessionUpdated() {
        this.postServerLog("MxSessionProvider", "onSessionUpdated mIsMeetInfoUpdated=" + this.isMeetInfoUpdated);
        Log.w("MxSessionProvider", "onSessionUpdated");
        // Only the first update after initSdk reaches the ComponentListener. If no listener is set
        // at that point, the flag stays false and a later update can still notify.
        if(this.sessionStateListener != null && !this.isMeetInfoUpdated) {
            this.sessionStateListener.onSessionStopped(this);
            this.isMeetInfoUpdated = true;
        }

    }

    /**
     * An invalid session gives the empty string, while a valid session with no interactor gives
     * null. Callers must handle both results.
     */
    public String getSessionId() {
        if(!this.sessionValid) {
            Log.e("MxSessionProvider", "Get Session Id failed because of invalid session");
            return "";
        } else {
            return this.sessionCore != null?this.sessionCore.getSessionId():null;
        }
    }

    @Override
    public void onReconnected() {
        this.postServerLog("MxSessionProvider", "onSessionReconnected ");
        // The MeetSdkListener is notified first, then every component in providers.
        if(this.sessionListener != null) {
            this.sessionListener.onSessionReconnected(this);
        }

        for(SessionComponent provider : this.providers) {
            provider.onStopped();
        }

    }

    /**
     * Returns the interactor's topic, or the empty string when there is no interactor.
     */
    public String getSelfRosterId() {
        return this.sessionCore != null?this.sessionCore.getTopic():"";
    }

    /**
     * Unlike the other joins, it checks neither the main thread nor null arguments, so callback
     * and itemCallback must be non-null. An invalid session gives 259, and an existing co-browse
     * component gives 2050.
     */
    public void startCoBrowse(MeetView.MeetConfig meetConfig, final MeetView.ListItemCallback itemCallback, final Callback<MeetView> callback) throws Exception {

        this.postServerLog("MxSessionProvider", "startCoBrowse mSessionValid=" + this.sessionValid);
        if(!this.sessionValid) {
            callback.onError(MeetError.fromCode(259));
            Log.w("MxSessionProvider", "Start co-browse failed because of invalid session");
        } else if(this.coBrowseProvider != null) {
            callback.onError(MeetError.fromCode(2050));
        } else {
            this.postServerLog("MxSessionProvider", "startCoBrowse create Provider");
            this.coBrowseProvider = new CoBrowseProvider(this.context, this.sdkConfig, this.sessionCore);
            this.providers.add(this.coBrowseProvider);
            // The caller's item callback is wrapped so that selecting an item first resets
            // co-browse and then passes the item on.
            MeetView.ListItemCallback coItemCallback = new MeetView.ListItemCallback() {
                public void onItemSelected(ListItem listItem) {
                    MeetSessionProvider.this.resetCoBrowseProvider();
                    itemCallback.onItemSelected(listItem);
                }
            };
            this.coBrowseProvider.start(meetConfig, coItemCallback, new Callback<Void>() {
                public void onSuccess(Void aVoid) {
                    // The co-browse provider itself is what the caller receives as its MeetView.
                    callback.onSuccess(MeetSessionProvider.this.coBrowseProvider);
                    MeetSessionProvider.this.postServerLog("MxSessionProvider", "Start co-browse successfully");
                    Log.d("MxSessionProvider", "startCoBrowse successfully");
                }
                public void onError(ListItem error) {
                    MeetSessionProvider.this.resetCoBrowseProvider();
                    callback.onError(error);
                    String msg = "Failed to start co-browse and error code is " + error.getIndex() + ", error message is " + error.getLabel();
                    MeetSessionProvider.this.postServerLog("MxSessionProvider", msg);
                    Log.e("MxSessionProvider", msg);
                }
            });
        }
    }

    @Override
    public void onShareStopped(MeetFeature type) {
        // A co-browse stop resets the local component before the MeetSdkListener hears about it.
        // Other features are only passed on.
        if(type == MeetFeature.CoBrowse) {
            this.resetCoBrowseProvider();
        }

        // sessionListener is null-checked here, since a component may stop after cleanup() or
        // before joinSession2.
        if(this.sessionListener != null) {
            this.sessionListener.onFeatureStopped(this, type);
        }
    }

    /**
     * Returns the interactor's sharing page, or null without an interactor.
     */
    public Page getMeetRoom() {
        return this.sessionCore ==null?null:this.sessionCore.getSharingPage();
    }

    /**
     * Does its own main-thread check instead of calling rejectIfNotMainThread, with the same code
     * 5.
     */
    public void startRecording(final Callback<String> callback) {
        this.postServerLog("MxSessionCoreImpl", "startRecording mSessionValid=" + this.sessionValid);
        if(!SessionManager.isMainThread()) {
            if(callback != null) {
                callback.onError(MeetError.fromCode(5));
            }

            Log.e("MxSessionProvider", "startRecording failed not in main thread");
        } else if(!this.sessionValid) {
            if(callback != null) {

                callback.onError(MeetError.fromCode(259));
            }

            Log.e("MxSessionProvider", "Start recording failed because of invalid session");
        } else {
            Log.w("MxSessionProvider", "startRecording callback=" + callback);
            // A non-STOPPED recording reports error 1793 and returns without sending the STARTED
            // request.
            if(SessionState.fromValue(this.sessionCore.getRecordingStatus()) != SessionState.STOPPED) {
                if(callback != null) {
                    callback.onError(MeetError.fromCode(1793));
                }
                return;
            }

            // Starting takes two steps: the STARTED request, then fetching the recording URL,
            // which is what the callback receives on success. A failed start passes on
            // setRecordingState's error. A failed URL fetch becomes code 1794 with the
            // interactor's message, even though recording has already started.
            this.setRecordingState(SessionState.STARTED, new Callback<Void>() {
                public void onSuccess(Void aVoid) {
                    Log.i("MxSessionProvider", "Start recording successfully!");
                    MeetSessionProvider.this.sessionCore.fetchRecordingUrl(new ResultListener<String>() {
                        public void onSuccess(String url) {
                            Log.i("MxSessionProvider", "Get recording url successfully and url is " + url);
                            if(callback != null) {
                                callback.onSuccess(url);
                            }

                        }

                        @Override
                        public void onError2(int errorCode, String message) {

                            Log.e("MxSessionProvider", "Fail to get the recording url and error code is " + errorCode + ", error message is " + message);
                            if(callback != null) {

                                callback.onError(MeetError.fromCodeAndMessage(1794, message));
                            }

                        }
                    });
                }
                public void onError(ListItem errorCode) {

                    Log.e("MxSessionProvider", "Fail to start recording and error code is " + errorCode.getIndex() + ", error message is " + errorCode.getLabel());
                    if(callback != null) {
                        callback.onError(errorCode);
                    }

                }
            });
        }

    }

    @Override
    public void onSessionTimeElapsed(long time) {
        // Forwards the elapsed time, which is logged as seconds, to the ComponentListener's
        // onProgress.
        this.postServerLog("MxSessionProvider", "onSessionTimeElapsed timeInSeconds=" + time);
        if(this.sessionStateListener != null) {
            this.sessionStateListener.onProgress(this, time);
        }

    }

    /**
     * Reads the binder's telephone_conf string and turns each entry under numbers into a
     * KeyValuePair: the number becomes the key, the location the value, and is_default the enabled
     * flag. An invalid session, a missing interactor or an empty string each give an empty list.
     */
    public List<KeyValuePair> getTelephonyCallinNumbers() {
        this.postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers mSessionValid=" + this.sessionValid);
        if(!this.sessionValid) {
            Log.e("MxSessionProvider", "Get phone number info failed because of invalid session");
            return new ArrayList();
        } else {
            ArrayList<KeyValuePair> numList = new ArrayList<KeyValuePair>();
            if(this.sessionCore == null) {
                Log.e("MxSessionProvider", "getNumbersInfo: the mLiveSession is invalid!");
                return numList;
            }

            String jsonStringPhoneNumbers = this.sdkConfig.getStringValue(this.sessionCore.getBinderId(), (String)null, "telephone_conf");
            Log.i("MxSessionProvider", "jsonStringPhoneNumbers = " + jsonStringPhoneNumbers);
            this.postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers jsonStringPhoneNumbers=" + jsonStringPhoneNumbers);
            if(jsonStringPhoneNumbers.length() > 0) {
                try {
                    JSONObject json = new JSONObject(jsonStringPhoneNumbers);
                    // A missing "numbers" key throws a JSONException, which the catch below
                    // handles.
                    JSONArray numbers = json.getJSONArray("numbers");

                    // For example, {"numbers":[{"number":"100","location":"A","is_default":true}]}
                    // yields one pair with key "100", value "A" and enabled true. A missing
                    // location or is_default falls back to the empty string or false. A missing
                    // number throws, and any pairs already added are still returned, because
                    // numList is returned after the catch.
                    for(int i = 0; i < numbers.length(); ++i) {
                        KeyValuePair num = new KeyValuePair();
                        JSONObject jsonNum = numbers.optJSONObject(i);
                        num.setEnabled(jsonNum.optBoolean("is_default"));
                        num.setValue(jsonNum.optString("location"));
                        num.setKey(jsonNum.getString("number"));
                        numList.add(num);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.e("MxSessionProvider", "getNumbersInfo: the mLiveSession is invalid!");
                }
            }

            return numList;
        }
    }

    /**
     * Same as joinScreenShare, except that the component starts sharing from this device using
     * intent. A null argument produces the start wording in the exception.
     */
    public void startScreenShare(Object intent, SidePanel.SidePanelListener panel, final Callback<SidePanel> callback) throws Exception {

        this.postServerLog("MxSessionCoreImpl", "startScreenShare mSessionValid=" + this.sessionValid);
        SessionManager.checkMainThread();
        if(callback != null && panel != null) {
            if(!this.sessionValid) {
                callback.onError(MeetError.fromCode(259));
                Log.e("MxSessionProvider", "Start screen share failed because of invalid session");
            } else if(this.screenShareProvider != null) {
                callback.onError(MeetError.fromCode(514));
            } else {
                this.postServerLog("MxSessionProvider", "startScreenShare create Provider");
                this.screenShareProvider = new ScreenShareProviderImpl(this.context, this.sdkConfig, this.sessionCore);
                this.providers.add(this.screenShareProvider);
                this.screenShareProvider.setStopCallback(new MxScreenShareProvider.ActionCallback() {
                    public void onComplete() {
                        Log.w("MxSessionProvider", "onScreenShareStopped");
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "onScreenShareStopped");
                        MeetSessionProvider.this.resetScreenShareProvider();
                    }
                });
                this.screenShareProvider.init();
                this.screenShareProvider.startScreenShare(intent, panel, new Callback<Void>() {
                    public void onSuccess(Void aVoid) {
                        callback.onSuccess(MeetSessionProvider.this.screenShareProvider);
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "Start screen share successfully");
                        Log.i("MxSessionProvider", "StartScreenShare successfully");
                    }
                    public void onError(ListItem error) {

                        MeetSessionProvider.this.resetScreenShareProvider();
                        callback.onError(error);
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "Failed to start screen share and error code is " + error.getIndex() + ", error message is " + error.getLabel());
                        Log.e("MxSessionProvider", "Failed to start screen share and error code is " + error.getIndex() + ", error message is " + error.getLabel());
                    }
                });
            }
        } else {
            throw new Exception("Callback and listen can not be null while start component!");
        }

    }

    @Override
    public void onParticipantUpdated(ParticipantState roster) {
        this.logWithLevel(500, "onRosterUpdate participant=" + roster);
        Log.d("MxSessionProvider", "onRosterUpdate participant=" + roster);
        // Refreshes the audio status first, so the MeetSdkListener sees the current value. A null
        // roster skips the refresh but is still passed on. The audio roster listeners in
        // joinAudioWithVoip also call this directly.
        if(roster != null) {
            this.updateVoipStatus((SessionRoster)roster);
        }

        if(this.sessionListener != null ) {
            this.sessionListener.onParticipantStatusChanged(this, roster);
        }

    }

    /**
     * Returns the interactor's user board, or null without an interactor.
     */
    public UserBinder getSessionSettings() {
        return this.sessionCore != null?this.sessionCore.getUserBoard():null;
    }

    /**
     * Same checks as the other recording methods, then sends STOPPED through setRecordingState. A
     * success also pauses an active co-browse.
     */
    public void stopRecording(Callback<Void> callback) {
        this.postServerLog("MxSessionCoreImpl", "stopRecording mSessionValid=" + this.sessionValid);
        if(this.rejectIfNotMainThread("stopRecording failed because of not in main thread", callback)) {
            return;
        }
        if(!this.sessionValid) {
            if(callback != null) {
                callback.onError(MeetError.fromCode(259));
            }

            Log.e("MxSessionProvider", "Stop recording failed because of invalid session");
        } else {

            Log.w("MxSessionProvider", "stopRecording callback=" + callback);
            this.setRecordingState(SessionState.STOPPED, callback);
        }

    }

    @Override
    public void onParticipantLeft(ParticipantState roster) {
        // Passes the departure straight to the MeetSdkListener, with no audio status update.
        this.postServerLog("MxSessionProvider", "onRosterLeft participant=" + roster);
        if(this.sessionListener != null) {

            this.sessionListener.onParticipantLeft(this, roster);
        }

    }

    /**
     * Counts the interactor's pages. For example, no pages gives false, a single page gives true
     * only if it is not of fixed type, and two or more pages give true.
     */
    public boolean hasOtherParticipants() {
        if(this.sessionCore == null) {
            return false;
        } else if(this.sessionCore.getPages().size() == 1) {
            Page page = (Page)this.sessionCore.getPages().get(0);
            return !page.isFixedType();
        } else {
            return this.sessionCore.getPages().size() > 0;
        }
    }

    /**
     * Toggles the lock based on the interactor's current isLocked: a locked meeting is unlocked,
     * and an unlocked one is locked. Without an interactor, the listener is never called.
     */
    public void changeMeetLock(ResultListener<Void> resultListener) {
        if(this.sessionCore != null) {
            if (this.sessionCore.isLocked()) this.sessionCore.unlockMeet(resultListener); else this.sessionCore.lockMeet(resultListener);
        }

    }

    @Override
    public void onParticipantEnter(ParticipantState roster) {
        this.logWithLevel(500, "onRosterEnter participant=" + roster);
        Log.d("MxSessionProvider", "onRosterEnter participant=" + roster);
        // Enter events refresh the audio status the same way update events do, before the join is
        // passed on.
        if(roster != null) {
            this.updateVoipStatus((SessionRoster)roster);
        }

        if(this.sessionListener != null) {

            this.sessionListener.onParticipantJoined(this, roster);
        }

    }

    /**
     * Mirrors mutePeers, using unmutePeer per display name or one UNMUTE_V2 request with the same
     * roster_ids list. An empty or null list gives code 2.
     */
    public void unmutePeers(final List<ParticipantState> participants, final Callback<Void> callback) {
        if(!this.rejectIfNotMainThread("unmute peers failed because of not in main thread", callback)) {
            if(!this.sessionValid) {
                if(callback != null) {
                    callback.onError(MeetError.fromCode(259));
                }

                Log.e("MxSessionProvider", "unmute peers failed because of invalid session");
            } else if(participants != null && participants.size() != 0) {
                if(this.audioProvider != null) {
                    Log.i("MxSessionProvider", "unmutePeers: send unmute request to mms.");
                    for(ParticipantState p : participants) {
                        this.postServerLog("MxSessionProvider", "unmutePeer going through Audio Server p=" + p);
                        this.audioProvider.unmutePeer(p.getDisplayName(), new Callback<Boolean>() {
                            public void onSuccess(Boolean done) {
                                Log.i("MxSessionProvider", "unmutePeers onCompleted");
                            }
                            public void onError(ListItem error) {
                                if(callback != null) {
                                    callback.onError((ListItem)null);
                                }

                            }
                        });
                    }
                    if(callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    Log.i("MxSessionProvider", "unmutePeers: send unmute request to biz.");
                    ApiRequest request = new ApiRequest("UNMUTE_V2");
                    request.setObjectId(this.sessionCore.getBinderId());
                    request.setRequestId(UUID.randomUUID().toString());
                    List<String> userIds = new ArrayList();
                    for(ParticipantState p : participants) {
                        userIds.add(((SessionRoster)p).getId());
                    }
                    request.putData("roster_ids", userIds);


                    this.sdkConfig.sendRequest(request, new BinderSdkApi.ErrorListener() {
                        public void onError(JsonResponse response, String error) {
                            if(response.isSuccess()) {
                                if(callback != null) {
                                    callback.onSuccess(null);
                                } else {
                                    Log.i("MxSessionProvider", "unmutePeers successfully");
                                }
                            } else if(response.isCompleted()) {
                                if(callback != null) {
                                    callback.onError(MeetError.fromCodeAndMessage(response.getErrorCode(), response.getErrorDescription()));
                                } else {
                                    Log.e("MxSessionProvider", "Failed to unmute peers and error code is " + response.getErrorCode() + ", error message is " + response.getErrorDescription());
                                }
                            }

                        }
                    });
                }
            } else {
                Log.e("MxSessionProvider", "Unmute peers failed because of invalid participant list");
                if(callback != null) {
                    callback.onError(MeetError.fromCode(2));
                }
            }
        }

    }

    @Override
    public void onDisconnected() {
        this.postServerLog("MxSessionProvider", "onSessionDisconnected ");
        // The MeetSdkListener is notified first, then every component in providers.
        if(this.sessionListener != null) {

            this.sessionListener.onSessionEnded(this);
        }

        for(SessionComponent provider : this.providers) {
            provider.onReady();
        }

    }

    /**
     * Without an interactor nothing is sent and the callback is never called.
     */
    public void inviteToMeet3(List<String> emailAddressList, List<String> toNumList, List<String> userIds, List<String> teamIds, List<String> groupIds, Map<String, List<String>> emailGuestMap, final String personalMessage, final Callback<Void> callback) {
        if(this.sessionCore != null) {
            this.sessionCore.inviteToMeet(toNumList, emailAddressList, userIds, teamIds, groupIds, emailGuestMap, personalMessage, new ResultListener<Void>() {
                public void onSuccess(Void aVoid) {
                    Log.d("MxSessionProvider", "inviteToMeet() onCompleted");
                    if(callback != null) {
                        callback.onSuccess(null);
                    }

                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("MxSessionProvider", "inviteToMeet() onError(), errorCode={}, message={}", new Object[]{Integer.valueOf(errorCode), message});
                    if(callback != null) {

                        // 429 (too many requests) is treated as success
                        if(errorCode == 429) {
                            callback.onSuccess(null);
                        } else {
                            callback.onError(MeetError.fromCodeAndMessage(errorCode, message));
                        }
                    }

                }
            });
        }

    }

    @Override
    public void onRecordStateChanged(int state) {
        // The raw state is converted with toRecordStatus before it is passed on. For example, a
        // value that fromValue maps to PAUSED arrives as RecordingState.Paused.
        this.postServerLog("MxSessionProvider", "onSessionRecordStateChanged state=" + state);

        if(this.sessionListener != null) {

            this.sessionListener.onRecordingStateChanged(this, toRecordStatus(state));
        }

    }

    @Override
    public void onShareStarted(MeetFeature type) {
        // The interactor and its own roster must exist here. isMyself compares the local display
        // name with the roster id the interactor reports as the one that acted.
        ParticipantState myRoster = this.sessionCore.getMyRoster();
        String actionRosterId = this.sessionCore.getMeetShareActionRoster();
        boolean isMyself = TextUtils.equals(myRoster.getDisplayName(), actionRosterId);
        Log.d("MxSessionProvider", "onComponentStarted actionRosterId = {} isMyself = {}", new Object[]{actionRosterId, Boolean.valueOf(isMyself)});
        // The MeetSdkListener hears about a start only when no local component exists for that
        // feature. For example, Video arriving while videoProvider is set leaves needNotify false,
        // unless the TalvaVia block below runs and sets it to true.
        boolean needNotify = false;
        switch(type) {
            case Audio:
                needNotify = this.audioProvider == null;
                break;
            case Video:
                needNotify = this.videoProvider == null;
                break;
            case ScreenShare:
                needNotify = this.screenShareProvider == null;
                break;
            case TalvaVia:
                needNotify = this.talvaViaProvider == null;
                break;
            case Chat:
                needNotify = this.chatProvider == null;
                break;
            case CoBrowse:
                needNotify = this.coBrowseProvider == null;
                break;
            default:
                break;
        }

        // a component started by someone else replaces the local file presenting
        if(this.talvaViaProvider != null && !isMyself) {
            Log.d("MxSessionProvider", "onComponentStarted: not start by me, stop it.");
            this.talvaViaProvider.onTalvaViaStopped();
            this.resetTalvaViaProvider();
            needNotify = true;
        }

        if(this.sessionListener != null && needNotify) {

            this.sessionListener.onFeatureStarted(this, type);
        }

    }

    /**
     * Queries the interactor's state for each feature, rather than the local component fields. For
     * example, Chat maps to isChatStarted. An invalid session or a missing interactor gives false.
     */
    public boolean isComponentStarted(MeetFeature type) {
        if(!this.sessionValid) {
            Log.e("MxSessionProvider", "Get component status because of invalid session");
            return false;
        } else if(this.sessionCore == null) {
            return false;
        } else {
            boolean isStarted = false;
            switch(type) {
                case Audio:
                    isStarted = this.sessionCore.hasActiveComponent();
                    break;
                case Video:
                    isStarted = this.sessionCore.isOtherVideoStarted();
                    break;
                case ScreenShare:
                    isStarted = this.sessionCore.isPageSharingNotCoBrowsing();
                    break;
                case TalvaVia:
                    isStarted = this.sessionCore.isPageSharingStarted();
                    break;
                case Chat:
                    isStarted = this.sessionCore.isChatStarted();
                    break;
                case CoBrowse:
                    isStarted = this.sessionCore.isCoBrowsingSharingPage();
                    break;
                default:
                    isStarted = false;
                    break;
            }

            Log.d("MxSessionProvider", "isComponentStarted type = {} isStarted = {}", new Object[]{type, Boolean.valueOf(isStarted)});
            this.postServerLog("MxSessionCoreImpl", "isComponentStarted type=" + type + "\uff0c isStarted=" + isStarted);
            return isStarted;
        }
    }

    /**
     * Logs and returns the in-flight flag raised by quitSession and endMeet.
     */
    public boolean isEnding() {
        Log.i("MxSessionProvider", "isEnding: {}", new Object[]{Boolean.valueOf(this.isEnding)});
        return this.isEnding;
    }

    @Override
    public void onSessionReady(String sessionKey) {
        // Completes the pending joinSession2 callback with the key and clears it. When no callback
        // is pending, only the user info is logged.
        if(this.sessionKeyCallback != null) {

            this.sessionKeyCallback.onSuccess(sessionKey);
            this.sessionKeyCallback = null;
        }

        this.logUserInfo();
    }

    /**
     * Each of these boolean getters returns false when there is no interactor.
     */
    public boolean isSessionLive() {
        return this.sessionCore == null?false:this.sessionCore.isFlexible();
    }

    /**
     * Returns the interactor's isHost value.
     */
    public boolean isAudioActive() {
        return this.sessionCore == null?false:this.sessionCore.isHost();
    }

    public boolean isSessionHost() {
        return this.sessionCore != null?this.sessionCore.isHost():false;
    }

    public boolean isOnceJoinedAudio() {
        return this.onceJoinedAudio;
    }

    public boolean isOnceJoinedVideo() {
        return this.onceJoinedVideo;
    }

    /**
     * Returns the interactor's hasVideoRoster value.
     */
    public boolean isChatEnabled() {
        return this.sessionCore == null?false:this.sessionCore.hasVideoRoster();
    }

    public boolean isCoBrowseActive() {
        return this.sessionCore == null?false:this.sessionCore.isCoBrowsingSharingPage();
    }

    /**
     * The negation of isAudioActive, so it returns true when there is no interactor.
     */
    public boolean isAudioInactive() {
        return !this.isAudioActive();
    }

    /**
     * Joins VoIP audio, with code 1026 if an audio component already exists. A null callback or
     * listener throws. Audio is marked once-joined before the attempt, so the flag stays true even
     * on failure.
     */
    public void joinAudioWithVoip(boolean isMuted, AudioSession.AudioSessionListener audioSessionListener, final Callback<AudioSession> callback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "joinAudioWithVoip isMuted=" + isMuted);
        SessionManager.checkMainThread();
        if(callback != null && audioSessionListener != null) {
            if(!this.sessionValid) {
                callback.onError(MeetError.fromCode(259));
                Log.e("MxSessionProvider", "Join audio with voip failed because of invalid session");
            } else if(this.audioProvider != null) {
                callback.onError(MeetError.fromCode(1026));
            } else {

                this.setOnceJoinedAudio(true);
                this.logWithLevel(500, "joinAudioWithVoip start");
                this.audioProvider = new AudioProviderImpl(this.context);
                this.providers.add(this.audioProvider);
                this.audioProvider.initWith(this.sdkConfig, this.sessionCore);
                this.audioProvider.setConnectListener(new AudioProvider.JoinRetryListener() {
                    // When the component signals a retry, it is dropped and the local roster is
                    // reported again. Through updateVoipStatus, that now clears the roster's audio
                    // status.
                    public void onRetryReady(AudioSession session) {
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "onVoipLeft");
                        MeetSessionProvider.this.resetAudioProvider();
                        MeetSessionProvider.this.onParticipantUpdated(MeetSessionProvider.this.getMyself());
                    }
                });
                this.audioProvider.setRosterListener(new AudioProvider.RosterListener() {
                    public void onRostersUpdated(List<AudioRoster> rosters) {
                        // Both roster listeners stop early if the interactor is gone, and their
                        // loops break if the audio component is reset partway through.
                        if(MeetSessionProvider.this.sessionCore == null) {
                            return;
                        }

                        for(AudioRoster roster : rosters) {
                            ParticipantState.VideoStatus status = roster.isMuted?ParticipantState.VideoStatus.Mute:ParticipantState.VideoStatus.Unmute;
                            if(MeetSessionProvider.this.audioProvider == null) {
                                break;
                            }

                            // Updated entries are matched by roster id. Each match is reported
                            // again through onParticipantUpdated, which reads its status from the
                            // component again.
                            SessionRoster p2 = (SessionRoster)MeetSessionProvider.this.sessionCore.getRosterById(roster.rosterId);
                            if(p2 != null) {
                                MeetSessionProvider.this.onParticipantUpdated(p2);
                                MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated roster=" + p2);
                            } else {
                                MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated: cannot find the user by " + roster.ssrc);
                            }
                        }

                    }

                    public void onRostersLeft(List<AudioRoster> rosters) {

                        MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=");
                        if(MeetSessionProvider.this.sessionCore == null) {
                            return;
                        }

                        for(AudioRoster roster : rosters) {
                            Log.d("MxSessionProvider", "mAudioProvider==" + String.valueOf(MeetSessionProvider.this.audioProvider));
                            if(MeetSessionProvider.this.audioProvider == null) {
                                break;
                            }

                            SessionRoster p;
                            // A departing entry whose ssrc equals the component's own ssrc is the
                            // local user, and its roster's audio status is cleared directly. Other
                            // entries are looked up by ssrc through getRosterByRid, and entries
                            // with no match are skipped.
                            if(MeetSessionProvider.this.audioProvider.getSsrc().longValue() == roster.ssrc) {
                                p = (SessionRoster)MeetSessionProvider.this.sessionCore.getMyRoster();
                                p.setAudioComponentStatus((ParticipantState.VideoStatus)null);
                            } else {
                                p = (SessionRoster)MeetSessionProvider.this.sessionCore.getRosterByRid(roster.ssrc);
                            }

                            if(p != null) {
                                MeetSessionProvider.this.onParticipantUpdated(p);
                                MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=" + p);
                            }
                        }

                    }
                });
                // The mute flag reaches joinVoip inside a MuteConfig. For example, isMuted true
                // joins with muted set to true.
                AudioProvider.MuteConfig muteConfig = new AudioProvider.MuteConfig();
                muteConfig.muted = isMuted;
                this.audioProvider.joinVoip(muteConfig, audioSessionListener, new Callback<Void>() {
                    public void onSuccess(Void aVoid) {
                        // On success, the local roster is reported again so that its new audio
                        // status reaches listeners before the caller receives the audio session.
                        if(MeetSessionProvider.this.sessionCore != null) {
                            SessionRoster roster = (SessionRoster)MeetSessionProvider.this.sessionCore.getMyRoster();
                            MeetSessionProvider.this.onParticipantUpdated(roster);
                        }

                        callback.onSuccess(MeetSessionProvider.this.audioProvider);
                        MeetSessionProvider.this.logWithLevel(500, "Join audio with voip successfully");
                    }
                    public void onError(ListItem error) {

                        MeetSessionProvider.this.resetAudioProvider();
                        callback.onError(error);
                        MeetSessionProvider.this.logWithLevel(200, "Join audio failed and error code is " + error.getIndex() + ", error message is " + error.getLabel());
                    }
                });
            }
        } else {
            throw new Exception("Callback and listen can not be null while join component!");
        }

    }

    /**
     * Code 1537 is returned when a chat component already exists, and that case is also logged at
     * error level. The chat component is built from the config and the interactor only, without a
     * Context.
     */
    public void joinChat(ParticipantManager.ParticipantListener listener, final Callback<ParticipantManager> callback) throws Exception {

        this.postServerLog("MxSessionCoreImpl", "joinChat mSessionValid=" + this.sessionValid);
        SessionManager.checkMainThread();
        if(callback != null && listener != null) {
            if(!this.sessionValid) {
                callback.onError(MeetError.fromCode(259));
                Log.e("MxSessionProvider", "Join chat failed because of invalid session");
            } else if(this.chatProvider != null) {
                callback.onError(MeetError.fromCode(1537));
                this.logWithLevel(200, "joinChat chat_already_in_progress");
            } else {

                this.logWithLevel(500, "joinChat start");
                this.chatProvider = new ChatProviderImpl(this.sdkConfig, this.sessionCore);
                this.providers.add(this.chatProvider);
                // The quit callback resets the component when chat ends.
                this.chatProvider.setQuitCallback(new ChatProviderImpl.QuitCallback() {
                    public void onQuit() {
                        MeetSessionProvider.this.resetChatProvider();
                    }
                });
                this.chatProvider.joinChat(listener, new Callback<Void>() {
                    public void onSuccess(Void aVoid) {
                        // The chat provider itself is what the caller receives as its
                        // ParticipantManager.
                        callback.onSuccess(MeetSessionProvider.this.chatProvider);
                        MeetSessionProvider.this.logWithLevel(500, "joinChat completed");
                    }
                    // As in the other joins, a chat failure resets the provider and calls the
                    // callback.
                    public void onError(ListItem error) {
                        MeetSessionProvider.this.resetChatProvider();
                        callback.onError(error);
                        MeetSessionProvider.this.logWithLevel(200, "joinChat failed");
                    }
                });
            }
        } else {
            this.postServerLog("MxSessionCoreImpl", "joinChat Callback and listen can not be null while join component!");
            throw new Exception("Callback and listen can not be null while join component!");
        }

    }

    /**
     * Same as startCoBrowse, with the same 259 and 2050 checks and the same wrapped item callback,
     * but it calls join on the component instead of start.
     */
    public void joinCoBrowse(MeetView.MeetConfig meetConfig, final MeetView.ListItemCallback itemCallback, final Callback<MeetView> callback) throws Exception {

        this.postServerLog("MxSessionProvider", "joinCoBrowse mSessionValid=" + this.sessionValid);
        if(!this.sessionValid) {
            callback.onError(MeetError.fromCode(259));
            Log.w("MxSessionProvider", "Join co-browse failed because of invalid session");
        } else if(this.coBrowseProvider != null) {
            callback.onError(MeetError.fromCode(2050));
        } else {
            this.postServerLog("MxSessionProvider", "joinCoBrowse create Provider");
            this.coBrowseProvider = new CoBrowseProvider(this.context, this.sdkConfig, this.sessionCore);
            this.providers.add(this.coBrowseProvider);
            MeetView.ListItemCallback coItemCallback = new MeetView.ListItemCallback() {
                public void onItemSelected(ListItem listItem) {
                    MeetSessionProvider.this.resetCoBrowseProvider();
                    itemCallback.onItemSelected(listItem);
                }
            };
            this.coBrowseProvider.join(meetConfig, coItemCallback, new Callback<Void>() {
                public void onSuccess(Void aVoid) {
                    callback.onSuccess(MeetSessionProvider.this.coBrowseProvider);
                    MeetSessionProvider.this.postServerLog("MxSessionProvider", "Join co-browse successfully");
                    Log.d("MxSessionProvider", "joinCoBrowse successfully");
                }
                public void onError(ListItem error) {
                    MeetSessionProvider.this.resetCoBrowseProvider();
                    callback.onError(error);
                    String msg = "Failed to join co-browse and error code is " + error.getIndex() + ", error message is " + error.getLabel();
                    MeetSessionProvider.this.postServerLog("MxSessionProvider", msg);
                    Log.e("MxSessionProvider", msg);
                }
            });
        }
    }

    /**
     * Returns the current TalvaVia component, which may be null.
     */
    public TalvaViaProviderImpl getTalvaViaProvider() {
        return this.talvaViaProvider;
    }

    /**
     * Sets the ComponentListener used by the session update, expiry and elapsed-time events. It is
     * separate from the MeetSdkListener that joinSession2 installs.
     */
    public void setSessionListener(ComponentListener sessionListener) {
        this.sessionStateListener = sessionListener;
    }

    /**
     * Sets the LifeCycleListener that hears about session ends and end failures. cleanup() clears
     * it.
     */
    public void setEndListener(LifeCycleListener endListener) {
        this.endListener = endListener;
    }

    public void setPresenterListener(ResultCallback presenterListener) {
        this.presenterListener = presenterListener;
    }

    /**
     * The only way to make the session valid. Until true is passed, joins and most actions fail
     * with 259.
     */
    public void setSessionValid(boolean sessionValid) {
        this.sessionValid = sessionValid;
    }

    /**
     * Returns the interactor, or null after cleanup().
     */
    @Override
    public LiveSessionInteractor getSessionInteractor() {
        return this.sessionCore;
    }
}
