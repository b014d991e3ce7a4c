/*
 * Holds the process-wide meeting state as a lazily created singleton. A start or join goes through
 * SessionManager; on success, attach stores the session, registers this object for foreground and
 * session events, and posts event 259 on MeetEventBus. Components (chat, VoIP audio, video,
 * co-browse, the TalvaVia viewer) are joined on request and kept in fields until the SDK reports
 * them stopped or the session ends. onSessionEnded and the session listener's stop both run reset,
 * which clears the session and component fields and cancels the notification. Server queries build
 * an ApiRequest with a random request id and map the JSON reply onto a ResultListener.
 */
package com.belrazo.binder.ui.meet;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.meetsdk.MeetSdk;
import com.belrazo.meetsdk.MeetView;
import com.belrazo.meetsdk.MeetingRoom;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.ParticipantManager;
import com.belrazo.meetsdk.ParticipantState;
import com.belrazo.meetsdk.ViewerController;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.call3.CallStarter;
import app.chat.impl.ChatProviderImpl;
import app.core.UserItem;
import app.meet.MeetSessionProvider;
import app.meet.SessionManager;
import app.meet.SessionTypes;
import app.meet.config.MeetSettings;
import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.ResultListener;
import app.model.Board;
import app.model.Call;
import app.model.KeyValueEntry;
import app.model.KeyValuePair;
import app.model.Page;
import app.model.SessionRoster;
import app.model.UserBinder;
import app.repository.Fetcher;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.sdk.BinderSdkApi;
import app.ui.listener.ResultCallback;
import app.video.VideoProvider;
import call.CallInfo;
import call.CallSession;
import callinfo.PbxCallInfo;
import com.belrazo.binder.ui.meet.video.main.MeetVideoMainView;
import query.BinderQuery;
import session.ServiceLocator;

/**
 * The live meeting of this app: starts, joins and leaves it through {@link SessionManager}, keeps
 * the session and its components (chat, audio, video, screen share, co-browse, shared files) and
 * answers the screens' questions about it. Only one meeting is live at a time.
 */
public class MeetManager implements Foreground.ForegroundListener, MeetSdk.MeetSdkListener {
    /**
     * Log tag. logSessionInfo also sends it as the server-log tag while a meeting is attached.
     */
    private static final String TAG = "LiveMeetManager";
    /**
     * Name of the private preferences file that holds the last dial-in choice under the keys
     * contact and number.
     */
    private static final String PREF_LAST_CALL_IN = "meet_last_call_in";

    /** State reported to a join that has to wait. */
    public enum JoinState {
        WAITING
    }

    /**
     * Result of a start. errCode 258 comes with the message that another meeting is in progress;
     * other codes come from the SDK's error item.
     */
    public interface StartListener {
        void onStarted(String sessionKey);

        void onFailed(int errCode, String errMsg);
    }

    /**
     * Result of a join. onWaiting is passed along by joinMeetWithPrompt and ignored by acceptCall.
     */
    public interface JoinListener {
        void onJoined(String sessionKey);

        void onError(int errCode, String errMsg);

        void onWaiting(JoinState state);
    }

    /**
     * Result of joining VoIP audio. onError gets the SDK's error item, or the 259 error when no
     * session is attached.
     */
    public interface VoipListener {
        void onConnected();

        void onError(ListItem error);
    }

    /** Told when the user asks to invite people into the current call. */
    public interface InviteListener {
        void onInvite(Activity activity, CallInfo call);
    }

    /**
     * Created on the first getInstance call and never replaced. The static isMeet checks read it
     * without creating it, so they report false before any use.
     */
    private static MeetManager sInstance;
    private static InviteListener sInviteCallback;
    private static InviteListener sAudioCallbackHolder;
    /**
     * Set when a start or join begins and cleared when its SDK callback arrives, whatever the
     * outcome.
     */
    private static boolean sJoining;

    /**
     * Set by init. WorkManager, the video view, toasts and the start paths all use it, so init has
     * to run before any meeting call.
     */
    Application mApplication;
    MeetSessionProvider mSession;
    /**
     * Receives foreground changes only between attach and reset.
     */
    final Foreground mForeground = Foreground.getInstance();
    /**
     * Handed to SessionManager on every start or join, so the SDK's participant, recording,
     * feature and session events reach this object's overrides.
     */
    final MeetSdk.MeetSdkListener mComponentListener = this;
    /**
     * Only logs the outcome of a presenter change.
     */
    final SessionTypes.ResultCallback mPresenterListener = new SessionTypes.ResultCallback() {
        @Override
        public void onSuccess() {
            logSessionInfo("presenter changed");
        }

        @Override
        public void onFailure() {
            Log.w(TAG, "presenter change failed");
        }
    };
    /**
     * A session start resets the start time. A stop runs reset without posting the 257 end event
     * that onSessionEnded posts.
     */
    final SessionTypes.ComponentListener mSessionListener = new SessionTypes.ComponentListener() {
        @Override
        public void onSessionStarted(MeetSdk session) {
            mStartTime = System.currentTimeMillis();
        }

        @Override
        public void onProgress(MeetSdk session, long timeInSeconds) {
        }

        @Override
        public void onSessionStopped(MeetSdk session) {
            reset();
        }
    };

    /** Set by the meeting screen while it waits to reset its views. */
    public boolean mPendingReset;

    /**
     * Key of the attached meeting, set in attach and cleared in reset. isCurrentMeet and
     * getMeetCode read it.
     */
    String mSessionKey;
    /**
     * Milliseconds since the epoch when the session was attached or later reported started. reset
     * does not clear it.
     */
    long mStartTime;
    /**
     * Not cleared by reset, so it keeps isAudioActive true across meetings until
     * setLegacyFlag(false) is called.
     */
    private boolean mLegacy;
    /**
     * True while a video join is under way. It is cleared on success, on error, on a throw and by
     * reset.
     */
    private boolean mVideoJoining;
    /**
     * Set when a start is an audio or UC call, or when a call is placed. isInCall also needs an
     * attached session.
     */
    private boolean mInCall;
    /**
     * Holds the auto-join audio, auto-start video and mute-on-entry switches. reset keeps them, so
     * they carry into the next meeting.
     */
    private MeetSettings.Switches mSwitches = MeetSettings.getInstance().getSettings();
    /**
     * The switches saved by saveAndOverrideFlags for restoreFlags; null when nothing is saved.
     */
    private MeetSettings.Switches mSavedSwitches;
    /**
     * Records whether VoIP audio was joined when saveAndLeaveVoip ran, so restoreVoip knows
     * whether to rejoin.
     */
    private boolean mVoipBeforeCall;
    /**
     * Told only when recording reaches the Started state. reset does not clear it.
     */
    private ResultListener<Void> mRecordingCallback;
    private ChatProviderImpl mChat;
    private AudioSession mAudio;
    private MeetingRoom mVideo;
    private ViewerController mFilePresenter;
    private MeetView mCoBrowse;
    private MeetVideoMainView mVideoView;

    public static MeetManager getInstance() {
        if (sInstance == null) {
            sInstance = new MeetManager();
        }
        return sInstance;
    }

    public static MeetManager getInst() {
        return getInstance();
    }

    /**
     * The notification channel is created first. A failing SDK initialize is only logged and does
     * not stop app start-up.
     */
    public static void init(Application application) {
        getInstance().mApplication = application;
        // The channel MeetWorker posts the in-meeting notification to.
        MepClientInternal.createNotificationChannel(application, application.getPackageName() + "$meet", application.getString(StringRes.meetings));
        try {
            MeetSdk.initialize(application);
        } catch (Exception e) {
            Log.e(TAG, "init: meet sdk", e);
        }
    }

    /**
     * A meeting counts as in progress from attach to reset, whatever the SDK's live state;
     * isMeetActive adds that check.
     */
    public static boolean isMeetInProgress() {
        return sInstance != null && sInstance.mSession != null;
    }

    public static boolean isMeetActive() {
        return isMeetInProgress() && sInstance.mSession.isSessionLive();
    }

    public static boolean isInMeet() {
        return isMeetInProgress();
    }

    public static boolean isInMeet(String sessionKey) {
        return isCurrentMeet(sessionKey);
    }

    public static boolean isJoiningMeet() {
        return sJoining;
    }

    /**
     * False for a null key and when no meeting is attached. Otherwise it compares the key with the
     * one stored by attach.
     */
    public static boolean isCurrentMeet(String sessionKey) {
        return isMeetInProgress() && sessionKey != null && sessionKey.equals(sInstance.getSessionKey());
    }

    public static boolean isMeetOngoing(String sessionKey) {
        return isCurrentMeet(sessionKey);
    }

    public static InviteListener getInviteCallback() {
        return sInviteCallback;
    }

    public static InviteListener getAudioCallbackHolder() {
        return sAudioCallbackHolder;
    }

    /**
     * Always writes the local log, and also posts to the session's server log while a meeting is
     * attached.
     */
    public static void logSessionEvent(String tag, String message) {
        Log.i(tag, message);
        if (isMeetInProgress()) {
            sInstance.mSession.postServerLog(tag, message);
        }
    }

    public static void logSessionInfo(String message) {
        logSessionEvent(TAG, message);
    }

    public static void logSessionFormatted(String tag, String format, Object arg) {
        // Every {} gets the same argument text: the format "joined {} of {}" with 3 gives "joined
        // 3 of 3". A null argument becomes the text null.
        logSessionEvent(tag, format.replace("{}", String.valueOf(arg)));
    }

    public static void saveLastCallIn(Context context, String contact, String number) {
        // Overwrites the earlier choice; apply writes in the background.
        prefs(context).edit().putString("contact", contact).putString("number", number).apply();
    }

    /** The last dial-in picked: {location, number}, or null. */
    public static String[] loadLastCallIn(Context context) {
        SharedPreferences prefs = prefs(context);
        String number = prefs.getString("number", null);
        // The number decides whether anything is returned. With a number saved but no contact, the
        // result is {null, number}.
        return number == null ? null : new String[]{prefs.getString("contact", null), number};
    }

    private static KeyValuePair pair(String key, String value) {
        // The key holds the dial-in location and the value its number, as getMeetTelConf2 fills
        // them.
        KeyValuePair pair = new KeyValuePair();
        pair.setKey(key);
        pair.setValue(value);
        return pair;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_LAST_CALL_IN, Context.MODE_PRIVATE);
    }

    /** Joins the meeting of an incoming meeting call (ring) and opens the call's screen. */
    public static void acceptCall(Activity activity, UserBinder meet, final ResultListener<Void> listener) {
        // The waiting state is ignored. On join, the call screen opens before the caller's
        // listener hears of success.
        getInstance().joinScheduledMeet2(meet, new JoinListener() {
            @Override
            public void onJoined(String sessionKey) {
                app.call2.CallScreenActivity.navigateToMeet(activity);
                if (listener != null) listener.onSuccess(null);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (listener != null) listener.onError2(errCode, errMsg);
            }

            @Override
            public void onWaiting(JoinState state) {
            }
        });
    }

    // ---- starting and joining ----

    /** Starts a new meeting from config once the client is online. */
    public void startMeetNow(SessionTypes.SessionConfig config, UserBinder binder, final StartListener listener) {
        // Refuses with 258 while a session is attached.
        if (isMeetInProgress()) {
            if (listener != null) listener.onFailed(258, "Another meet is in progress");
            return;
        }
        // Marked before the join so the flag is already set when attach runs; an error clears it
        // again.
        if (config.isAudioCall || config.isUCCall) mInCall = true;
        sJoining = true;
        // A null session id asks for a new session. Success attaches before telling the listener,
        // so onStarted receives the new key. This path does not join the chat, unlike
        // joinMeetByIdWithName.
        SessionManager.getInstance().joinSessionWithCallback(mApplication, null, ServiceLocator.getInstance(), config, mComponentListener,
                new Callback<MeetSessionProvider>() {
                    @Override
                    public void onSuccess(MeetSessionProvider session) {
                        sJoining = false;
                        attach(session);
                        if (listener != null) listener.onStarted(mSessionKey);
                    }

                    @Override
                    public void onError(ListItem error) {
                        sJoining = false;
                        mInCall = false;
                        if (listener != null) listener.onFailed(error.getIndex(), error.getLabel());
                    }
                });
    }

    public void startMeetWhenReady(SessionTypes.SessionConfig config, UserBinder binder, boolean withAudio, StartListener listener) {
        // A null config becomes a default one. withAudio only turns autoJoinVOIP on, and the
        // switch stays on for later meetings until setAudioEnabled or setMeetFlagsFrom changes it.
        if (config == null) config = new SessionTypes.SessionConfig();
        if (withAudio) mSwitches.autoJoinVOIP = true;
        startMeetNow(config, binder, listener);
    }

    public void startMeetWithDefaults(String topic, UserBinder binder, StartListener listener) {
        SessionTypes.SessionConfig config = new SessionTypes.SessionConfig();
        config.topic = topic;
        startMeetNow(config, binder, listener);
    }

    public void startMeetWithOptions(String topic, UserBinder binder, String boardId, boolean withAudio, boolean persist,
                                     boolean useCache, StartListener listener) {
        SessionTypes.SessionConfig config = new SessionTypes.SessionConfig();
        config.topic = topic;
        // boardId becomes the config's original binder id; the topic goes in as given.
        config.originalBinderId = boardId;
        startMeetWhenReady(config, binder, withAudio, listener);
    }

    /** Starts the meeting scheduled in binder, once the binder is loaded. */
    public void startScheduledMeet2(UserBinder binder, SessionTypes.SessionConfig config, boolean restart, StartListener listener) {
        ApiClient client = new BinderActionsFactory();
        // The event listener is set before fetchDetails, so the loaded details reach
        // ScheduledMeetListener. That listener holds this manager, the config, the restart flag
        // and the caller's listener.
        client.setEventListener(new ScheduledMeetListener(this, client, config, binder, restart, listener));
        client.fetchDetails(binder.getBoardId(), null);
    }

    public void startScheduledMeetDefault(UserBinder binder, SessionTypes.SessionConfig config, StartListener listener) {
        startScheduledMeet2(binder, config, false, listener);
    }

    public void joinMeetById(String sessionKey, JoinListener listener, String password) {
        joinMeetByIdWithName(sessionKey, null, listener, password);
    }

    public void joinMeetByIdWithName(String sessionKey, String name, final JoinListener listener, String token) {
        // Same 258 guard as startMeetNow. name becomes the config's username and token the join
        // token; joinMeetById passes its password here as that token.
        if (isMeetInProgress()) {
            if (listener != null) listener.onError(258, "Another meet is in progress");
            return;
        }
        SessionTypes.SessionConfig config = new SessionTypes.SessionConfig();
        config.sessionId = sessionKey;
        config.username = name;
        config.token = token;
        sJoining = true;
        SessionManager.getInstance().joinSessionWithCallback(mApplication, sessionKey, ServiceLocator.getInstance(), config, mComponentListener,
                new Callback<MeetSessionProvider>() {
                    @Override
                    public void onSuccess(MeetSessionProvider session) {
                        sJoining = false;
                        attach(session);
                        // Runs after attach, so joinChat2 finds mSession set. The chat joins in
                        // the background, and mChat is set only when it succeeds.
                        joinChat2();
                        if (listener != null) listener.onJoined(mSessionKey);
                    }

                    @Override
                    public void onError(ListItem error) {
                        sJoining = false;
                        if (listener != null) listener.onError(error.getIndex(), error.getLabel());
                    }
                });
    }

    public void joinScheduledMeet2(UserBinder meet, JoinListener listener) {
        // Joins by the meeting's session key with no password.
        joinMeetById(meet.getMeetSessionKey(), listener, null);
    }

    /** Joins, then joins the audio when asked to; the audio result goes to voipListener. */
    public void joinMeetWithPrompt(String sessionKey, final boolean withAudio, final JoinListener listener, final VoipListener voipListener) {
        // The caller hears onJoined first, and then audio is joined with auto set and muted as the
        // mute-on-entry switch says. Audio results go only to voipListener. With withAudio false,
        // audio is still joined if autoJoinVOIP is on.
        joinMeetById(sessionKey, new JoinListener() {
            @Override
            public void onJoined(String key) {
                if (listener != null) listener.onJoined(key);
                if (withAudio || mSwitches.autoJoinVOIP) joinAudioWithVoip2(mSwitches.attendeeJoinMeetMuted, true, voipListener);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (listener != null) listener.onError(errCode, errMsg);
            }

            @Override
            public void onWaiting(JoinState state) {
                if (listener != null) listener.onWaiting(state);
            }
        }, null);
    }

    /** Joins as a guest; the guest's name and e-mail go with the join. */
    public void joinAnonymousMeet(String sessionKey, String username, String email, String token, JoinListener listener) {
        // The join is driven by calling the callback's onSuccess with null, so sJoining is true
        // only during that call.
        sJoining = true;
        new AnonymousJoinCallback(this, sessionKey, username, email, token, listener).onSuccess(null);
        sJoining = false;
    }

    public void joinAudioCall(CallInfo info, ResultCallback<CallSession> callback) {
        // The flag is set before the call starts. isInCall stays false until a meeting session is
        // attached, and only reset clears the flag.
        mInCall = true;
        new CallStarter().loadItems(info, callback);
    }

    public void startPBXCall(PbxCallInfo call, ResultCallback<CallSession> callback) {
        mInCall = true;
        app.call5.CallManager.getInstance().joinCall2(call, callback);
    }

    public void startCall(String topic, UserItem user, Fetcher.RequestOptions options, ResultCallback<CallSession> callback) {
        mInCall = true;
        new CallStarter().fetchItem(null, user, topic, options, callback);
    }

    public void startDirectCall(String topic, UserItem user, Fetcher.RequestOptions options, ResultCallback<CallSession> callback) {
        startCall(topic, user, options, callback);
    }

    public void startMeetForUser(String topic, UserItem user, Fetcher.RequestOptions options, ResultCallback<CallSession> callback) {
        startCall(topic, user, options, callback);
    }

    public void joinMeet(String topic, UserItem user, Fetcher.RequestOptions options, ResultCallback<CallSession> callback) {
        startCall(topic, user, options, callback);
    }

    /** Returns the reason a meeting can't be started or joined now, or null. */
    public ListItem checkMeetPreconditions(String sessionKey) {
        // Returns null when no meeting is attached or when sessionKey is the attached one;
        // otherwise the 258 error.
        if (isMeetInProgress() && !isCurrentMeet(sessionKey)) {
            return app.meet.error.MeetError.fromCode(258);
        }
        return null;
    }

    /** Posts the in-meeting notification, which leads back to the meeting until it is left or ended. */
    public void startMeetService2(Activity activity) {
        notifyMeet(true);
    }

    /** Has MeetWorker post (show) or cancel the in-meeting notification, after those asked before. */
    private void notifyMeet(boolean show) {
        // Uses the unique work name meet_notification. APPEND_OR_REPLACE chains each request after
        // pending ones, so a show followed by a cancel runs in that order, and a failed or
        // cancelled chain is replaced.
        WorkManager.getInstance(mApplication).enqueueUniqueWork("meet_notification", ExistingWorkPolicy.APPEND_OR_REPLACE,
                new OneTimeWorkRequest.Builder(MeetWorker.class)
                        .setInputData(new Data.Builder().putBoolean("show_notification", show).build()).build());
    }

    private void attach(MeetSessionProvider session) {
        // Session fields are set first, then the listeners, then the 259 event is posted, so
        // subscribers of that event can already read the key and the session.
        mSession = session;
        mSessionKey = session.getSessionId();
        mStartTime = System.currentTimeMillis();
        mForeground.addListener(this);
        session.setPresenterListener(mPresenterListener);
        session.setSessionListener(mSessionListener);
        postLifecycle(259, mSessionKey);
    }

    private void reset() {
        // Cancels the notification first. The switches, legacy flag, recording callback and start
        // time are left as they are.
        notifyMeet(false);
        mForeground.removeListener(this);
        mSession = null;
        mSessionKey = null;
        mInCall = false;
        mChat = null;
        mAudio = null;
        mVideo = null;
        mFilePresenter = null;
        mCoBrowse = null;
        mVideoView = null;
        mVideoJoining = false;
    }

    // ---- leaving ----

    public void leaveMeet(final Callback<Void> callback) {
        leaveOrEndMeet(false, callback);
    }

    /** Ends the meeting for everyone when end is set and this user hosts it, else leaves it. */
    public void leaveOrEndMeet(boolean end, final Callback<Void> callback) {
        // Without a session, the callback succeeds at once.
        if (mSession == null) {
            if (callback != null) callback.onSuccess(null);
            return;
        }
        // Success and error both run onSessionEnded, so local state is reset and 257 is posted
        // even when the server call fails. The error still reaches the callback.
        Callback<Void> done = new Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                onSessionEnded(mSession);
                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onError(ListItem error) {
                onSessionEnded(mSession);
                if (callback != null) callback.onError(error);
            }
        };
        // Ending needs both end and the host role. A non-host passing end true only quits.
        if (end && isHost()) {
            mSession.forceEndSession(done);
        } else {
            mSession.quitSession(done);
        }
    }

    /** Leaves the meeting if there is one; the callback is told in either case. */
    public void leaveMeetSafely(Callback<Void> callback) {
        leaveOrEndMeet(false, callback);
    }

    // ---- components ----

    public void joinChat2() {
        // Does nothing without a session, or once mChat is set.
        if (mSession == null || mChat != null) return;
        try {
            mSession.joinChat(new ParticipantManager.ParticipantListener() {
                @Override
                public void onParticipantsAdded(ParticipantManager sender, List<Participant> chats) {
                    postChats(2058, chats);
                }

                @Override
                public void onParticipantsRemoved(ParticipantManager sender, List<Participant> chats) {
                    postChats(2060, chats);
                }
            }, new Callback<ParticipantManager>() {
                @Override
                public void onSuccess(ParticipantManager chat) {
                    // The participant manager is kept as a ChatProviderImpl; getChat returns null
                    // until this runs.
                    mChat = (ChatProviderImpl) chat;
                }

                @Override
                public void onError(ListItem error) {
                    Log.w(TAG, "joinChat failed: " + error.getLabel());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "joinChat", e);
        }
    }

    public ChatProviderImpl getChat() {
        return mChat;
    }

    public void joinAudioWithVoip2(boolean muted, boolean auto, final VoipListener listener) {
        if (mSession == null) {
            // Without a session, the listener gets the 259 error at once.
            if (listener != null) listener.onError(app.meet.error.MeetError.fromCode(259));
            return;
        }
        try {
            // muted sets the entry state. The session listener clears mAudio on disconnect and
            // logs errors; speaker and quality updates are ignored.
            mSession.joinAudioWithVoip(muted, new AudioSession.AudioSessionListener() {
                @Override
                public void onConnected(AudioSession session) {
                }

                @Override
                public void onDisconnected(AudioSession session) {
                    mAudio = null;
                }

                @Override
                public void onAudioError(AudioSession session, ListItem error) {
                    Log.w(TAG, "audio error: " + error.getLabel());
                }

                @Override
                public void onSpeakersChanged(AudioSession session, List<ParticipantState> activeSpeakerSet) {
                }

                @Override
                public void onQualitiesUpdated(AudioSession session, List<AudioSession.ParticipantQuality> qualityMapping) {
                }
            }, new Callback<AudioSession>() {
                @Override
                public void onSuccess(AudioSession audio) {
                    mAudio = audio;
                    // mAudio is set before 1794 is posted, so subscribers see a non-null
                    // getAudioProvider.
                    MeetEventBus.post(new MeetEventBus.ValueEvent(1794));
                    if (listener != null) listener.onConnected();
                }

                @Override
                public void onError(ListItem error) {
                    if (listener != null) listener.onError(error);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "joinAudioWithVoip", e);
        }
    }

    public void leaveAudio(final Callback<Void> callback) {
        // With no audio joined, the callback succeeds at once and no 1795 event is posted.
        if (mAudio == null) {
            if (callback != null) callback.onSuccess(null);
            return;
        }
        mAudio.disconnect(new Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                // Cleared only on success; on error mAudio stays set.
                mAudio = null;
                MeetEventBus.post(new MeetEventBus.ValueEvent(1795));
                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onError(ListItem error) {
                if (callback != null) callback.onError(error);
            }
        });
    }

    public AudioSession getAudioProvider() {
        return mAudio;
    }

    public boolean isAudioActive() {
        // The legacy flag counts as active audio even without a session.
        return mLegacy || (mSession != null && mSession.isAudioActive());
    }

    public boolean isAudioMutedOnEntry() {
        // A host never enters muted; everyone else follows the attendeeJoinMeetMuted switch.
        return mSwitches.attendeeJoinMeetMuted && !isHost();
    }

    public void setAudioEnabled(boolean enabled) {
        mSwitches.autoJoinVOIP = enabled;
    }

    public void sendDtmf(char code) {
        // Dropped without a session. LiveMeetPresenter sends keypad text through here one
        // character at a time.
        if (mSession != null) mSession.sendDtmfCode(code);
    }

    public void turnOnVideoByCameraId(final int cameraId, final Callback<Void> callback) {
        // Without a session, it returns without calling the callback.
        if (mSession == null) return;
        mVideoJoining = true;
        try {
            // A new view is made on each call. It stays in mVideoView for getVideoStatus even if
            // the join fails, until reset.
            mVideoView = new MeetVideoMainView(mApplication);
            mSession.joinVideo(mVideoView, new Callback<MeetingRoom>() {
                @Override
                public void onSuccess(MeetingRoom room) {
                    mVideoJoining = false;
                    mVideo = room;
                    // mVideo is set before getVideoProvider casts it to VideoProvider. The
                    // callback gets the result of starting the camera with cameraId.
                    getVideoProvider().startMyVideo(cameraId, callback);
                }

                @Override
                public void onError(ListItem error) {
                    mVideoJoining = false;
                    if (callback != null) callback.onError(error);
                }
            });
        } catch (Exception e) {
            // A throw from joinVideo is logged, and the joining flag is cleared so isVideoJoining
            // does not stay true.
            mVideoJoining = false;
            Log.e(TAG, "joinVideo", e);
        }
    }

    public void onVideoDisconnected(com.belrazo.meetsdk.AnnotationElement videoTrack) {
        if (videoTrack != null) videoTrack.unrequestVideo();
    }

    public VideoProvider getVideoProvider() {
        // Null before a video join succeeds and after the Video feature stops.
        return (VideoProvider) mVideo;
    }

    public boolean hasVideoProvider() {
        return mVideo != null;
    }

    public boolean isVideoSessionActive() {
        return mVideo != null;
    }

    public boolean isVideoOn() {
        // False without a video room, without asking the provider.
        return mVideo != null && getVideoProvider().isMyVideoOn();
    }

    public boolean isVideoJoining() {
        return mVideoJoining;
    }

    public void setCameraEnabled(boolean enabled) {
        mSwitches.autoStartVideo = enabled;
    }

    public void resetVideoOnFlag() {
        // Only turns auto-start video off; setCameraEnabled can set it either way.
        mSwitches.autoStartVideo = false;
    }

    public MeetVideoMainView getVideoStatus() {
        return mVideoView;
    }

    public MxScreenShareProvider getScreenShareProvider() {
        return mSession == null ? null : mSession.getScreenShareProvider();
    }

    public boolean isScreenShareActive() {
        return mSession != null && mSession.isComponentStarted(MeetSdk.MeetFeature.ScreenShare);
    }

    public void setScreenShareHidden(boolean hidden) {
        MxScreenShareProvider share = getScreenShareProvider();
        // Does nothing without a session or provider; hide and show are given no callback.
        if (share == null) return;
        if (hidden) {
            share.hide(null);
        } else {
            share.show(null);
        }
    }

    public ViewerController getFilePresenter() {
        // Read from the session on every call, not from mFilePresenter, which the viewer callbacks
        // maintain.
        return mSession == null ? null : mSession.getTalvaViaProvider();
    }

    public boolean isTalvaVia() {
        return mSession != null && mSession.isComponentStarted(MeetSdk.MeetFeature.TalvaVia);
    }

    public Page getSharingPage() {
        return mSession == null ? null : mSession.getMeetRoom();
    }

    public boolean hasFilesToSave() {
        // True only when the session has a non-empty file list.
        return mSession != null && mSession.getFiles() != null && !mSession.getFiles().isEmpty();
    }

    public void requestPageEditor2(Page page, boolean lock) {
        lockWebEditor2(page, lock, null);
    }

    /** Takes (lock) or gives back the editing of a web note page for this user. */
    public void lockWebEditor2(Page page, boolean lock, ResultListener<Void> listener) {
        // Locking and unlocking differ only in the request type. The page is named by its binder
        // id and sequence.
        ApiRequest request = request(lock ? "BOARD_LOCK_PAGE_EDITOR" : "BOARD_UNLOCK_PAGE_EDITOR");
        request.setObjectId(page.getBinderId());
        request.putData("page_sequence", page.getSequence());
        send(request, listener);
    }

    public void updateWebNote2(Page page, String filePath) {
        ApiRequest request = request("BOARD_UPDATE_WEB_NOTE");
        request.setObjectId(page.getBinderId());
        request.putData("page_sequence", page.getSequence());
        request.putData("file_path", filePath);
        // No listener receives the reply.
        send(request, null);
    }

    public MeetView getCoBrowseProvider() {
        return mCoBrowse;
    }

    public boolean isCoBrowsing() {
        return mSession != null && mSession.isCoBrowseActive();
    }

    public void startCoBrowse(MeetView.MeetConfig config, final Callback<MeetView> callback) {
        if (mSession == null) return;
        try {
            mSession.startCoBrowse(config, null, new Callback<MeetView>() {
                @Override
                public void onSuccess(MeetView view) {
                    mCoBrowse = view;
                    if (callback != null) callback.onSuccess(view);
                }

                @Override
                public void onError(ListItem error) {
                    if (callback != null) callback.onError(error);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "startCoBrowse", e);
        }
    }

    public void quitCoBrowse(Callback<Void> callback) {
        // Clears the local view and tells the session that sharing stopped. The callback succeeds
        // at once, whatever the session does.
        mCoBrowse = null;
        if (mSession != null) mSession.onShareStopped(MeetSdk.MeetFeature.CoBrowse);
        if (callback != null) callback.onSuccess(null);
    }

    // ---- roster ----

    public List<ParticipantState> getRosters() {
        // Returns a new empty list without a session, so callers can iterate without a null check.
        return mSession == null ? new ArrayList<ParticipantState>() : mSession.getParticipants();
    }

    public List<ParticipantState> getParticipants() {
        return getRosters();
    }

    public SessionRoster getMyRoster() {
        return mSession == null ? null : (SessionRoster) mSession.getMyself();
    }

    public SessionRoster getHostRoster() {
        return mSession == null ? null : (SessionRoster) mSession.getHost();
    }

    public SessionRoster getPresenterRoster() {
        return mSession == null ? null : mSession.getCurrentPresenter();
    }

    public boolean isHost() {
        SessionRoster me = getMyRoster();
        return me != null && me.isHost2();
    }

    public boolean isPresenter() {
        SessionRoster me = getMyRoster();
        return me != null && me.isPresenter();
    }

    public boolean isAttendee() {
        // Also true when no meeting is attached, since both roles then read false.
        return !isHost() && !isPresenter();
    }

    public boolean isInCall() {
        return mInCall && mSession != null;
    }

    public boolean isMuteAllAllowed() {
        // isHost is true only with a roster from a session, so mSession is set when
        // hasOtherParticipants is read.
        return isHost() && mSession.hasOtherParticipants();
    }

    public void mutePeers2(List<ParticipantState> rosters, Callback<Void> callback) {
        // These roster calls do nothing and call no callback without a session.
        if (mSession != null) mSession.mutePeers(rosters, callback);
    }

    public void unmutePeers2(List<ParticipantState> rosters, Callback<Void> callback) {
        if (mSession != null) mSession.unmutePeers(rosters, callback);
    }

    public void muteAll2(Callback<Void> callback) {
        if (mSession != null) mSession.muteAllPeers(callback);
    }

    public void setHostTo2(ParticipantState participant) {
        if (mSession != null) mSession.setHost(participant);
    }

    public void setPresenterTo2(ParticipantState participant) {
        if (mSession != null) mSession.setPresenter(participant);
    }

    /** Removes participant's roster from the meeting. */
    public void removeRoster(ParticipantState participant, ResultListener<Void> listener) {
        ApiRequest request = request("REMOVE_ROSTER");
        // Needs an attached meeting: the request names the meeting binder's id and the roster's
        // own id.
        request.setObjectId(getBinderObject().getBinderId());
        request.putData("roster_id", ((SessionRoster) participant).getId());
        send(request, listener);
    }

    public void inviteToMeet2(List<String> phones, List<String> emails, List<String> userIds, List<String> teamIds, List<String> groupIds,
                              Map<String, List<String>> emailGuestMap, String message, Callback<Void> callback) {
        // The session method takes emails before phones, the reverse of this method's order.
        if (mSession != null) mSession.inviteToMeet3(emails, phones, userIds, teamIds, groupIds, emailGuestMap, message, callback);
    }

    /** Invites the users the query finds. */
    public void inviteFromRequest(BinderQuery query, String message, Callback<Void> listener) {
        // A null query returns without telling the listener. Team ids and the guest map are passed
        // as null.
        if (query == null) return;
        inviteToMeet2(query.getPhoneNumbers(), query.getEmails(), query.getUserIds(), null, query.getGroupIds(), null, message, new Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                if (listener != null) listener.onSuccess(v);
            }

            @Override
            public void onError(ListItem error) {
                if (listener != null) listener.onError(error);
            }
        });
    }

    // ---- meeting facts ----

    public String getSessionKey() {
        return mSessionKey;
    }

    public Board getBinderObject() {
        return mSession == null ? null : mSession.getMeetSession();
    }

    public String getMeetFolderName() {
        Board board = getBinderObject();
        return board == null ? null : board.getBoardId();
    }

    public String getMeetCode() {
        // The same value as getSessionKey.
        return mSessionKey;
    }

    public String getMeetUrl() {
        UserBinder meet = mSession == null ? null : mSession.getSessionSettings();
        return meet == null ? null : meet.getMeetUrl();
    }

    public long getMeetStartTime() {
        return mStartTime;
    }

    public boolean isRecording() {
        return mSession != null && mSession.getRecordingStatus() == MeetSdk.RecordingState.Started;
    }

    public void setRecordingCallback(ResultListener<Void> callback) {
        mRecordingCallback = callback;
    }

    @Override
    public void onRecordingStateChanged(MeetSdk sender, MeetSdk.RecordingState state) {
        // Only the change to Started is reported; other states leave the callback untold.
        if (mRecordingCallback != null && state == MeetSdk.RecordingState.Started) {
            mRecordingCallback.onSuccess(null);
        }
    }

    public boolean hasTelephony() {
        List<KeyValuePair> numbers = getTelephoneNumbers();
        // False when the list is null (no session) or empty.
        return numbers != null && !numbers.isEmpty();
    }

    public List<KeyValuePair> getTelephoneNumbers() {
        return mSession == null ? null : mSession.getTelephonyCallinNumbers();
    }

    public String getPageName(String key, String defaultValue) {
        // Looks up the meeting binder's tags, skipping null tags; the first tag whose key equals
        // key wins. With tags [a=x, b=y], key b gives y, while key c, or no meeting, gives
        // defaultValue. key must not be null.
        Board board = getBinderObject();
        List<KeyValueEntry> tags = board == null ? null : board.getTags();
        if (tags != null) {
            for (KeyValueEntry tag : tags) {
                if (tag != null && key.equals(tag.getKey())) return tag.getValue();
            }
        }
        return defaultValue;
    }

    public List<String> getRequiredPermissions() {
        // Adds one permission per switch that is on: both on gives RECORD_AUDIO then CAMERA, both
        // off gives an empty list.
        List<String> permissions = new ArrayList<>();
        if (mSwitches.autoJoinVOIP) permissions.add(Manifest.permission.RECORD_AUDIO);
        if (mSwitches.autoStartVideo) permissions.add(Manifest.permission.CAMERA);
        return permissions;
    }

    public void showNotAllowedToast() {
        // Uses the application context, so it can show without an activity.
        Toast.makeText(mApplication, "Not allowed", Toast.LENGTH_SHORT).show();
    }

    /** Shows the meeting in the floating window over the top screen, or closes that window. */
    public void setFloatEnabled(boolean enabled) {
        Activity top = app.meet.ActivityTracker.getInstance().getTopActivity();
        // Enabling needs a top activity and an attached meeting, otherwise nothing happens.
        // Disabling always removes the views.
        if (enabled && top != null && isMeetInProgress()) {
            meet.ui.FloatingMeetManager.getInstance().show(top);
        } else if (!enabled) {
            meet.ui.FloatingMeetManager.getInstance().removeViews2();
        }
    }

    /** Set while a phone call's voice channel is joined; audio then counts as active. */
    public void setLegacyFlag(boolean legacy) {
        mLegacy = legacy;
    }

    /** Sets whether the next meeting joins audio and starts video at once. */
    public void setMeetFlagsFrom(boolean autoJoinVoip, boolean autoStartVideo) {
        // Writes into the current switches object, whereas setMeetFlags2 replaces the object.
        mSwitches.autoJoinVOIP = autoJoinVoip;
        mSwitches.autoStartVideo = autoStartVideo;
    }

    public void setMeetFlags2(MeetSettings.Switches switches) {
        mSwitches = switches;
    }

    /** A phone call began: keep the meeting's audio settings and leave its audio. */
    public void saveAndOverrideFlags() {
        // Pair each call with restoreFlags, since a second call before restoring would save the
        // overridden switches. The new object sets only the two auto switches; its other fields
        // keep the Switches defaults.
        mSavedSwitches = mSwitches;
        MeetSettings.Switches overridden = new MeetSettings.Switches();
        overridden.autoJoinVOIP = false;
        overridden.autoStartVideo = false;
        mSwitches = overridden;
    }

    public void restoreFlags() {
        // Without a saved object, the current switches stay.
        if (mSavedSwitches != null) mSwitches = mSavedSwitches;
        mSavedSwitches = null;
    }

    public void saveAndLeaveVoip() {
        // Read before leaving, because leaveAudio clears mAudio on success.
        mVoipBeforeCall = mAudio != null;
        if (mVoipBeforeCall) leaveAudio(null);
    }

    public void restoreVoip() {
        // Rejoins muted with auto off, and clears the flag so a second call does nothing.
        if (mVoipBeforeCall) joinAudioWithVoip2(true, false, null);
        mVoipBeforeCall = false;
    }

    // ---- queries ----

    /** Loads the meeting with sessionKey; cached data is allowed unless fresh is set. */
    public void queryMeetAndRetrieve(String sessionKey, boolean fresh, final ResultListener<UserBinder> listener) {
        ApiRequest request = request("USER_QUERY_USERBOARD_BY_MEET_KEY");
        // The request is made against the signed-in user's id; force_refresh carries fresh.
        request.setObjectId(api().getUserId());
        request.putData("meet_key", sessionKey);
        request.putData("force_refresh", fresh);
        api().sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (listener == null) return;
                // A success with no data gives onSuccess(null). With data, it gives a UserBinder
                // holding only the returned id and the user id.
                if (response.isSuccess()) {
                    JsonData data = response.getData();
                    UserBinder binder = null;
                    if (data != null) {
                        binder = new UserBinder();
                        binder.setItemId(data.getString("id"));
                        binder.setUserId(api().getUserId());
                    }
                    listener.onSuccess(binder);
                } else {
                    listener.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /** Loads the meeting binder with sessionKey of the signed-in account userId. */
    public void retrieveMeetBinderByAccount(final String userId, String sessionKey, final ResultListener<Call> listener) {
        // Unlike queryMeetAndRetrieve, the account is passed in, no refresh flag is sent, and a
        // success without data goes to onError2.
        ApiRequest request = request("USER_QUERY_USERBOARD_BY_MEET_KEY");
        request.setObjectId(userId);
        request.putData("meet_key", sessionKey);
        api().sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (listener == null) return;
                if (response.isSuccess() && response.getData() != null) {
                    Call call = new Call(userId);
                    call.setItemId(response.getData().getString("id"));
                    listener.onSuccess(call);
                } else {
                    listener.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /** Reads the meeting's state code (scheduled, started, ended). */
    public void fetchMeetStatus(String sessionKey, final ResultListener<Integer> listener) {
        // listener must not be null; a success without data reports 0.
        ApiRequest request = request("SESSION_QUERY_STATUS");
        request.putData("meet_key", sessionKey);
        api().sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (response.isSuccess()) {
                    JsonData data = response.getData();
                    listener.onSuccess(data == null ? 0 : data.getInt("session_status"));
                } else {
                    listener.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /** The dial-in numbers of the meeting with sessionKey. */
    public void getMeetTelConf2(String sessionKey, final ResultListener<List<KeyValuePair>> listener) {
        // For the attached meeting, the answer is synchronous from the session and may be null.
        // Other meetings ask the server. listener must not be null.
        if (isCurrentMeet(sessionKey)) {
            listener.onSuccess(getTelephoneNumbers());
            return;
        }
        ApiRequest request = request("SESSION_QUERY_TEL_CONF");
        request.putData("meet_key", sessionKey);
        api().sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (!response.isSuccess()) {
                    listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    return;
                }
                List<KeyValuePair> numbers = new ArrayList<>();
                JsonData data = response.getData();
                if (data != null) {
                    // Each entry becomes a pair with location as key and number as value; a
                    // success without data gives an empty list.
                    for (JsonData number : data.getObjectList("numbers")) {
                        numbers.add(pair(number.getString("location"), number.getString("number")));
                    }
                }
                listener.onSuccess(numbers);
            }
        });
    }

    /** The current meeting as call info, for inviting into it. */
    public void getMeetObject(ResultListener<CallInfo> listener) {
        requestCallInfo(listener);
    }

    public void requestCallInfo(final ResultListener<CallInfo> listener) {
        // Without a key, the listener gets 259 at once.
        if (mSessionKey == null) {
            listener.onError2(259, "No meet in progress");
            return;
        }
        // Cached data is allowed here, and the loaded binder is wrapped in MeetSessionInfo.
        queryMeetAndRetrieve(mSessionKey, false, new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                listener.onSuccess(new app.meet.impl.MeetSessionInfo(binder));
            }

            @Override
            public void onError2(int errorCode, String message) {
                listener.onError2(errorCode, message);
            }
        });
    }

    private static BinderSdkApi api() {
        return ServiceLocator.getInstance();
    }

    private static ApiRequest request(String type) {
        ApiRequest request = new ApiRequest(type);
        // Each request gets a fresh random id.
        request.setRequestId(UUID.randomUUID().toString());
        return request;
    }

    private static void send(ApiRequest request, final ResultListener<Void> listener) {
        api().sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                // A null listener drops the reply.
                if (listener == null) return;
                if (response.isSuccess()) {
                    listener.onSuccess(null);
                } else {
                    listener.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    // ---- session events ----

    @Override
    public void onBecameBackground2() {
        // Reported only between attach and reset, so these lines also reach the server log.
        logSessionInfo("app went to background");
    }

    @Override
    public void onBecameForeground2() {
        logSessionInfo("app came to foreground");
    }

    @Override
    public void onParticipantStatusChanged(MeetSdk sender, ParticipantState status) {
        // The state is cast to SessionRoster for the event's subscribers.
        postRoster(1026, status);
    }

    @Override
    public void onParticipantJoined(MeetSdk sender, ParticipantState status) {
        postRoster(1025, status);
    }

    @Override
    public void onParticipantLeft(MeetSdk sender, ParticipantState status) {
        postRoster(1027, status);
    }

    /** Meeting events: 259 joined, 257 ended, 264 reconnected; roster 1025 entered, 1026 changed, 1027 left; audio 1794 joined, 1795 left. */
    private static void postRoster(int code, ParticipantState roster) {
        MeetEventBus.ParticipantEvent event = new MeetEventBus.ParticipantEvent(code);
        event.roster = (SessionRoster) roster;
        MeetEventBus.post(event);
    }

    /** Meeting chat messages: 2058 added, 2060 removed. */
    private static void postChats(int code, List<Participant> chats) {
        MeetEventBus.PayloadEvent event = new MeetEventBus.PayloadEvent(code);
        event.payload = chats;
        MeetEventBus.post(event);
    }

    private static void postLifecycle(int code, String sessionKey) {
        MeetEventBus.LifecycleEvent event = new MeetEventBus.LifecycleEvent(code);
        event.data = sessionKey;
        MeetEventBus.post(event);
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
    }

    @Override
    public void onSessionEnded(MeetSdk sender) {
        // The key is read before reset clears it, so the 257 event still names the meeting that
        // ended; LiveMeetPresenter then calls onMeetEnded.
        String key = mSessionKey;
        reset();
        postLifecycle(257, key);
    }

    @Override
    public void onSessionReady(MeetSdk sender) {
    }

    @Override
    public void onSessionReconnected(MeetSdk sender) {
        // 264 carries the current key; no state changes.
        postLifecycle(264, mSessionKey);
    }

    /** The session's provider tells an end this client didn't ask for (the host's) here. */
    @Override
    public void onSessionError(MeetSdk sender) {
        // Handled exactly like an end: reset followed by 257.
        onSessionEnded(sender);
    }

    /** A shared file started: join its viewer, which getFilePresenter hands to the screens. */
    @Override
    public void onFeatureStarted(MeetSdk sender, MeetSdk.MeetFeature feature) {
        // Acts only for TalvaVia with a session, and only when the session reports no viewer yet.
        if (feature != MeetSdk.MeetFeature.TalvaVia || mSession == null || getFilePresenter() != null) return;
        try {
            mSession.joinTalvaVia(new ViewerController.ViewerListener() {
                @Override
                public void onViewerReady(ViewerController viewer) {
                    // Both the viewer-ready event and the join's success set the field; closing
                    // the viewer clears it.
                    mFilePresenter = viewer;
                }

                @Override
                public void onViewerClosed() {
                    mFilePresenter = null;
                }
            }, new Callback<ViewerController>() {
                @Override
                public void onSuccess(ViewerController viewer) {
                    mFilePresenter = viewer;
                }

                @Override
                public void onError(ListItem error) {
                    Log.w(TAG, "file viewer: " + error.getLabel());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "joinTalvaVia", e);
        }
    }

    @Override
    public void onFeatureStopped(MeetSdk sender, MeetSdk.MeetFeature feature) {
        // Each stopped feature clears only its own field. mChat is cleared only by reset.
        if (feature == MeetSdk.MeetFeature.Video) mVideo = null;
        if (feature == MeetSdk.MeetFeature.CoBrowse) mCoBrowse = null;
        if (feature == MeetSdk.MeetFeature.TalvaVia) mFilePresenter = null;
        if (feature == MeetSdk.MeetFeature.Audio) mAudio = null;
    }
}
