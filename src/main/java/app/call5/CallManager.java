/*
 * Singleton that starts or joins calls through MeetManager and wraps the resulting meet in a
 * PbxCall. It also reads and adds contacts through ContentRepository. joinCall2 either starts a
 * new meet when the call has no meet id, or marks the call CONNECTING and joins the existing meet;
 * both paths end in makeCallSession, which queries the meet and stores the PbxCall as
 * currentCallSession. Between asynchronous steps, tryCancelCall checks whether the caller's
 * callback is flagged in canceledCallbacks and, if so, leaves the meet and stops.
 * ensureNoActiveCall guards the start path by dropping a stale session or refusing while one is in
 * progress.
 */
package app.call5;

import android.text.TextUtils;
import android.util.SparseBooleanArray;

import app.call.PbxCall;
import app.core.TermsManager;
import app.core.UserItem;
import app.kit.ApplicationDelegate;
import app.meet.SessionTypes;
import app.meet.impl.MeetSession;
import app.meet3.BoardApi;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.model.UserCallLog;
import app.model.GenericObject;
import app.model.UserBinder;
import app.model.UserProfile;
import app.repository.ContentRepository;
import app.res.StringRes;
import app.ui.listener.ResultCallback;

import callinfo.CallState;
import callinfo.PbxCallInfo;

import call.AbstractCallSession;
import call.CallSession;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.user.CallObject;
import app.call.info.CallParticipants;

public class CallManager {

    private static final String TAG = "a";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile CallManager instance;

    private Map<String, PbxCallInfo> callsByMeetId = new HashMap<>();
    private Map<String, PbxCallInfo> callsByCode = new HashMap<>();

    /**
     * Assigned by makeCallSession after a successful meet query; ensureNoActiveCall sets it back
     * to null once its meet is no longer in progress.
     */
    private PbxCall currentCallSession;
    private PbxCallInfo lastIncomingCall;

    /**
     * Flags are keyed by each callback's hashCode rather than the object itself; tryCancelCall
     * consumes a flag by deleting it after acting on it.
     */
    private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();

    /**
     * Returns true when a new call may start. That is the case when there is no current session,
     * or when the current one has no meet, no info, or info not in progress; in that case the
     * session is dropped first. Returns false, leaving state untouched, only while the session's
     * meet reports in progress.
     */
    private boolean ensureNoActiveCall() {
        AbstractCallSession callSession = currentCallSession;
        if (callSession != null) {
            CallParticipants meetSession = callSession.getMeetSession();
            if (meetSession != null && meetSession.getInfo() != null
                    && meetSession.getInfo().isInProgress()) {
                Log.w(TAG, "ensureCallSessionNull: a session is in-progress");
                return false;
            } else {
                Log.i(TAG, "ensureCallSessionNull: the last call session is invalid");
                // The stale session's call is compared before currentCallSession is nulled, so
                // lastIncomingCall does not keep pointing at a call whose session was just
                // discarded.
                if (lastIncomingCall != null && lastIncomingCall.equals(currentCallSession.getCall())) {
                    Log.i(TAG, "ensureCallSessionNull: reset last incoming call");
                    lastIncomingCall = null;
                }
                currentCallSession = null;
                return true;
            }
        }

        return true;
    }

    public static CallManager getInstance() {
        // The first, unlocked check avoids locking once the instance exists; the second check
        // inside the lock stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (CallManager.class) {
                if (instance == null) {
                    instance = new CallManager();
                }
            }
        }
        return instance;
    }

    /**
     * Null callbacks are ignored, and deleting a key that is not present leaves the array
     * unchanged.
     */
    private void removeCanceledCallback(ResultCallback<CallSession> apiCallback) {
        if (apiCallback != null) {
            Log.i(TAG, "removeCanceledCallback: apiCallback={}", apiCallback);
            canceledCallbacks.delete(apiCallback.hashCode());
        }
    }

    /**
     * Add a contact by user id.
     *
     * @param id       The contact id.
     * @param callback The callback when the request is finished.
     */
    public void addContact(String id, ResultCallback<CallObject> callback) {
        // A null or empty id returns at once without calling callback, so the caller gets neither
        // success nor error.
        if (!TextUtils.isEmpty(id)) {
            ContentRepository.getInstance().updateEntry(id, new ResultListener<GenericObject>() {

                @Override
                public void onSuccess(GenericObject result) {
                    Log.i(TAG, "addContactWithUserId: completed");
                    if (callback != null) {
                        // A null result is dropped: neither onSuccess nor onError reaches the
                        // callback.
                        if (result != null) {
                            callback.onSuccess(new UserItem(result));
                        }
                    }
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    Log.e(TAG, "onError: errorCode={}, message={}", errCode, errMsg);
                    if (callback != null) {
                        callback.onError(errCode, errMsg);
                    }
                }
            });
        }
    }

    /**
     * Wraps the profile returned by findLocal in a UserItem, or returns null when findLocal has no
     * profile for id.
     */
    public CallObject getContactById(String id) {
        UserProfile up = ContentRepository.getInstance().findLocal(id);
        if (up != null) {
            return new UserItem(up);
        }
        return null;
    }

    /**
     * Query a contact by email.
     *
     * @param email The contact's email.
     * @return The UserItem representing the contact.
     */
    public CallObject getContactByEmail(String email) {
        // Reads through findCached and returns null when no profile is cached for the email.
        UserProfile up = ContentRepository.getInstance().findCached(email);
        if (up != null) {
            return new UserItem(up);
        }
        return null;
    }

    /**
     * Answers or places a call and reports asynchronously on callback with either a PbxCall
     * session or an error. A null call is logged and dropped without notifying callback.
     */
    public void joinCall2(PbxCallInfo call, final ResultCallback<CallSession> callback) {
        Log.i(TAG, "joinCall() called with: call = {}, apiCallback = {}", call, callback);

        if (call == null) {
            Log.w(TAG, "joinCall: <call> cannot be null!");
            return;
        }

        MeetManager.getInstance().setMeetFlagsFrom(true, false);
        // Used only by the join branch below. On join it checks for cancellation before building
        // the session; onWaiting does nothing.
        final MeetManager.JoinListener joinListener = new MeetManager.JoinListener() {
            @Override
            public void onWaiting(MeetManager.JoinState state) {
            }

            @Override
            public void onJoined(String sessionKey) {
                Log.i(TAG, "joinCall() success.");
                if (tryCancelCall(callback, null)) return;
                makeCallSession(call, sessionKey, callback);
            }

            @Override
            public void onError(int errCode, String errorMessage) {
                Log.e(TAG, "joinCall() called with: call = {}, apiCallback = {}", call, callback);
                if (callback != null) {
                    callback.onError(errCode, errorMessage);
                }
            }
        };

        // No meet id means a new meet must be started here; a non-empty meet id means an existing
        // meet is joined.
        if (TextUtils.isEmpty(call.getMeetId())) {
            // Refuses to start while another call's meet is in progress, and callback is not
            // notified in that case.
            if (!ensureNoActiveCall()) {
                return;
            }

            SessionTypes.SessionConfig config = new SessionTypes.SessionConfig();
            // The topic is a formatted string resource filled with the branded org name from the
            // user's config.
            config.topic = ApplicationDelegate.getFormattedString(StringRes.tv,
                    MyProfileInteractorImpl.getInstance().getConfig().getBrandedOrgName());
            config.isUCCall = true;

            MeetManager.getInstance().setMeetFlagsFrom(true, false);
            MeetManager.getInstance().startMeetWhenReady(config, null,
                    false, new MeetManager.StartListener() {

                        @Override
                        public void onStarted(final String sessionKey) {
                            Log.i(TAG, "joinCall() success.");
                            if (tryCancelCall(callback, null)) return;
                            // The call log gets CONNECTING with the session key and folder name
                            // read back from MeetManager. The code moves straight on to
                            // makeCallSession without waiting on that update.
                            PbxCall.updateCallLogWithDetails(call, CallState.CONNECTING, MeetManager.getInstance().getSessionKey(), MeetManager.getInstance().getMeetFolderName(), null);
                            makeCallSession(call, sessionKey, callback);
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            Log.i(TAG, "onMeetStartFailed: errCode={}, errMsg={}", errCode, errMsg);
                            if (callback != null) {
                                callback.onError(errCode, errMsg);
                            }
                        }
                    });
        } else {
            // The call is marked CONNECTED once the audio has auto-joined.
            final MeetManager.VoipListener voipListener = new MeetManager.VoipListener() {
                // Cancellation is checked first, so a canceled call leaves the meet instead of
                // being marked CONNECTED.
                @Override
                public void onConnected() {
                    Log.i(TAG, "onAudioAutoJoined");
                    if (tryCancelCall(callback, null)) return;
                    if (!TextUtils.isEmpty(call.getMeetId())) {
                        PbxCall.updateCallLogStatus(call, CallState.CONNECTED, new ResultListener<Void>() {
                            @Override
                            public void onSuccess(Void result) {

                            }

                            // If marking the call CONNECTED fails, the caller is told and the meet
                            // is left, so no session stays open for a call whose log was not
                            // updated.
                            @Override
                            public void onError2(int errorCode, String errorMessage) {
                                if (callback != null) {
                                    callback.onError(errorCode, errorMessage);
                                }
                                MeetManager.getInstance().leaveMeetSafely(null);
                            }
                        });
                    }
                }

                // Audio join failure marks the call FAILED and leaves the meet; callback is not
                // notified from here.
                @Override
                public void onError(ListItem errorMessage) {
                    Log.e(TAG, "onAudioAutoJoinFailed: errorCode={}, errorMessage={}", errorMessage.getIndex(), errorMessage.getLabel());
                    PbxCall.updateCallLogStatus(call, CallState.FAILED, null);
                    MeetManager.getInstance().leaveMeetSafely(null);
                }
            };

            // The meet is joined only after the log update to CONNECTING succeeds. If that update
            // fails, callback gets the error and no join is attempted.
            PbxCall.updateCallLogStatus(call, CallState.CONNECTING, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    MeetManager.getInstance().joinMeetWithPrompt(call.getMeetId(), false, joinListener, voipListener);
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    if (callback != null) {
                        callback.onError(errCode, errMsg);
                    }
                }
            });
        }
    }

    /**
     * Marks the call DECLINED and passes the outcome to callback, which may be null; no meet is
     * started, joined or left.
     */
    public void rejectCall2(PbxCallInfo call, final ResultCallback<Void> callback) {
        Log.i(TAG, "rejectCall() called with: call = {}, apiCallback = {}", call, callback);
        PbxCall.updateCallLogStatus(call, CallState.DECLINED, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        });
    }

    /**
     * False for a null callback or one that has no flag set.
     */
    private boolean isCallCanceled(ResultCallback<CallSession> apiCallback) {
        return apiCallback != null && canceledCallbacks.get(apiCallback.hashCode());
    }

    /**
     * When the callback is flagged, it updates calllog if one is given, leaves the meet and clears
     * the flag. It then returns true so the caller abandons its current step; otherwise it returns
     * false and changes nothing.
     */
    private boolean tryCancelCall(final ResultCallback<CallSession> apiCallback, UserCallLog calllog) {
        if (isCallCanceled(apiCallback)) {
            Log.i(TAG, "tryCancelCall: cancel -> {}", apiCallback);
            if (calllog != null) {
                Log.i(TAG, "tryCancelCall: update call status to CANCELED. calllog={}", calllog);
                // The update's outcome is only logged; the method returns true without waiting for
                // it.
                TermsManager.getInstance().getTermsRepository().updateCallLog(calllog, 200, new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.i(TAG, "tryCancelCall: completed");
                    }

                    @Override
                    public void onError2(int errCode, String errMsg) {
                        Log.e(TAG, "tryCancelCall: errorCode={}, message={}", errCode, errMsg);
                    }
                });
            }
            MeetManager.getInstance().leaveMeetSafely(null);
            // Clearing the flag after use means a later call made with the same callback is not
            // canceled again.
            removeCanceledCallback(apiCallback);
            return true;
        }
        return false;
    }

    /**
     * Queries the meet for sessionKey, wraps it in a MeetSession and then a PbxCall, stores that
     * as currentCallSession and hands it to callback. A cancellation seen when the query returns
     * leaves the meet and stores nothing.
     */
    private void makeCallSession(PbxCallInfo call, String sessionKey, final ResultCallback<CallSession> callback) {
        BoardApi meetService = TermsManager.getInstance().newFileService();
        meetService.queryMeet(sessionKey, new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder meet) {
                Log.i(TAG, "queryMeet: completed");
                if (tryCancelCall(callback, null)) return;
                MeetSession meetSession = new MeetSession(meet);
                // Replaces any previous session; this is the value ensureNoActiveCall inspects
                // before the next started call.
                currentCallSession = new PbxCall(call, meetSession);
                callback.onSuccess(currentCallSession);
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                Log.i(TAG, "makeCallSession error with errorCode = {}, errorMessage = {}.", errCode, errMsg);
                callback.onError(errCode, errMsg);
            }
        });
    }
}
