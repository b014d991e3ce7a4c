/*
 * Starts outgoing audio calls and joins existing ones through MeetManager, reporting a CallSession
 * or an error to a ResultCallback. fetchItem builds the session config and finds the one-to-one
 * binder id, either from options.user or from a lookup of an existing private chat. startMeet then
 * starts the meet, and queryMeetAndJoin fetches its binder and wraps it in a PeerCall. loadItems
 * instead joins the meet of the given call info by session key. Asynchronous steps check
 * canceledCallbacks first; a canceled callback stops the flow without being called back.
 */
package app.call3;

import android.util.SparseBooleanArray;

import app.call.PbxCall;
import app.call.PeerCall;
import app.core.TermsManager;
import app.meet.impl.MeetSession;
import app.meet.impl.MeetSessionInfo;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.model.UserBinder;
import app.repository.Fetcher;
import app.meet.SessionTypes.SessionConfig;
import app.ui.listener.ResultCallback;
import app.kit.ApplicationDelegate;
import app.res.StringRes;
import app.util4.ActorNameUtils;
import app.util4.TextValidator;

import call.CallSession;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import app.user.CallObject;

import call.CallInfo;

public class CallStarter implements Fetcher {
    private static final String TAG = "b";

    /**
     * Keyed by the callback's hashCode, so callbacks with equal hash codes share one flag; a true
     * entry marks that flow as canceled.
     */
    private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();

    private void removeCanceledCallback(ResultCallback<CallSession> callback) {
        if (callback != null) {
            Log.d(TAG, "removeCanceledCallback: apiCallback={}", callback);
            // Deleting the entry consumes the cancellation, so a later check for the same callback
            // reports it as not canceled.
            canceledCallbacks.delete(callback.hashCode());
        }
    }

    private void startMeet(final RequestOptions options, final SessionConfig config,
                           final CallObject user, UserBinder binder,
                           final ResultCallback<CallSession> callback) {
        MeetManager.StartListener startListener = new MeetManager.StartListener() {
            @Override
            public void onStarted(String sessionKey) {
                Log.d(TAG, "onMeetStarted: completed");
                // Cancellation is checked once the meet has started, before meet flags are set or
                // the meet is queried.
                if (tryCancelCall(callback)) {
                    return;
                }
                if (options != null) {
                    final MeetManager meetManager = MeetManager.getInstance();
                    // The request's network and cache flags are applied to MeetManager before the
                    // meet is queried.
                    meetManager.setMeetFlagsFrom(options.forceNetwork, options.useCache);
                }

                // The session key passed on is read back from MeetManager, not taken from the
                // onStarted argument.
                queryMeetAndJoin(user, MeetManager.getInstance().getSessionKey(), callback);
            }

            @Override
            public void onFailed(int error, String errorMessage) {
                Log.e(TAG, "onMeetStartFailed: errCode={}, errMsg={}", error, errorMessage);
                if (callback != null) {
                    callback.onError(error, errorMessage);
                }
                // For any error code except 258, the partly started meet is left; with 258 it is
                // not.
                if (error != 258) {
                    MeetManager.getInstance().leaveMeetSafely(null);
                }
            }
        };

        // persist is copied only when both config and options exist.
        if (config != null && options != null) {
            config.persist = options.persist;
        }
        // Without a binder, the meet starts when MeetManager is ready; with one, it starts as a
        // scheduled meet for that binder.
        if (binder == null) {
            MeetManager.getInstance().startMeetWhenReady(config, null, true, startListener);
        } else {
            MeetManager.getInstance().startScheduledMeetDefault(binder, config, startListener);
        }
    }

    private boolean tryCancelCall(ResultCallback<CallSession> callback) {
        // On cancel, the meet is left first and then the flag is removed. True tells the caller to
        // return without invoking its callback.
        if (isCanceled(callback)) {
            MeetManager.getInstance().leaveMeetSafely(null);
            Log.d(TAG, "tryCancelCall: cancel -> apiCallback={}", callback);
            removeCanceledCallback(callback);

            return true;
        }
        return false;
    }

    @Override
    public void loadItems(CallInfo items, ResultCallback<CallSession> callback) {
        final CallInfo meetInfo = items;
        final ResultCallback<CallSession> apiCallback = callback;
        // Join errors go to the callback and then the meet is left; onWaiting states are ignored.
        MeetManager.JoinListener joinListener = new MeetManager.JoinListener() {
            @Override
            public void onWaiting(MeetManager.JoinState joinState) {
            }

            @Override
            public void onError(int error, String errorMessage) {
                Log.e(TAG, "joinCall: errCode={}, errMsg={}", error, errorMessage);
                if (apiCallback != null) {
                    apiCallback.onError(error, errorMessage);
                }
                MeetManager.getInstance().leaveMeetSafely(null);
            }

            @Override
            public void onJoined(String sessionKey) {
                Log.d(TAG, "joinCall() success.");
                if (tryCancelCall(callback)) {
                    return;
                }

                // items must be a MeetSessionInfo here, since its meet is read through a cast. The
                // callback must also be non-null, because onSuccess is called without a check.
                final MeetSession meetSession = new MeetSession(((MeetSessionInfo) meetInfo).getMeet());
                final CallSession call = new PeerCall(null, meetInfo, meetSession);
                apiCallback.onSuccess(call);
            }
        };
        MeetManager.getInstance().joinMeetWithPrompt(items.getSessionKey(), true, joinListener, null);
    }

    @Override
    public void fetchItem(UserBinder binder, CallObject user, String subject, RequestOptions options, ResultCallback<CallSession> callback) {
        Log.d(TAG, "startCall() called with: user = {}, apiCallback = {}", user, callback);
        final SessionConfig config = new SessionConfig();
        // A blank subject is replaced by the call_subject_format string, filled with the user's
        // own primary name.
        if (TextValidator.isBlank(subject)) {
            subject = ApplicationDelegate.getFormattedString(StringRes.call_subject_format, ActorNameUtils.getPrimaryName(MyProfileInteractorImpl.getInstance().getConfig()));
        }
        config.topic = subject;
        config.isAudioCall = true;
        // options is dereferenced here, so fetchItem needs non-null options even though startMeet
        // tolerates null.
        config.useCache = options.useCache;

        Log.d(TAG, "startCall: check existing 1 on 1 binder, user={}", user);
        final UserBinder userBinder = options.user;

        // A binder supplied in options.user skips the private-chat lookup; its board id becomes
        // the config's original binder id.
        if (userBinder != null) {
            config.originalBinderId = userBinder.getBoardId();
            startMeet(options, config, user, binder, callback);
        } else {
            PbxCall.checkPrivateChatExisting2(user, options.paused, new ResultListener<UserBinder>() {
                @Override
                public void onSuccess(UserBinder existingBinder) {
                    Log.d(TAG, "checkPrivateChatExisting: completed");
                    // A cancel seen after the lookup only removes the flag; no meet has started
                    // yet, so there is none to leave.
                    if (isCanceled(callback)) {
                        Log.w(TAG, "checkPrivateChatExisting: canceled");
                        removeCanceledCallback(callback);
                        return;
                    }
                    // With no existing private chat, the meet starts without an original binder
                    // id.
                    if (existingBinder != null) {
                        config.originalBinderId = existingBinder.getBoardId();
                    }
                    startMeet(options, config, user, binder, callback);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "checkPrivateChatExisting: error, errorCode={}, message={}", errorCode, errorMessage);
                    // Lookup failures go to the callback; no meet exists yet, so nothing is left.
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    private boolean isCanceled(ResultCallback<CallSession> callback) {
        // Missing entries read as false, and a null callback is never canceled.
        return callback != null && canceledCallbacks.get(callback.hashCode());
    }

    private void queryMeetAndJoin(final CallObject user, String sessionKey, final ResultCallback<CallSession> callback) {
        // Looks up the binder of the started meet by session key; the resulting PeerCall carries
        // the peer user, the binder-based info and a MeetSession.
        TermsManager.getInstance().newFileService().queryMeet(sessionKey, new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(final UserBinder binder) {
                Log.d(TAG, "queryMeet: success.");
                if (tryCancelCall(callback)) {
                    return;
                }
                final CallInfo meetInfo = new MeetSessionInfo(binder);
                final CallSession call = new PeerCall(user, meetInfo, new MeetSession(binder));
                // The callback receives the call only after call.leave succeeds. If leave fails,
                // the error is reported and the meet is left through MeetManager.
                call.leave(new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (callback != null) {
                            callback.onSuccess(call);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (callback != null) {
                            callback.onError(errorCode, errorMessage);
                        }
                        MeetManager.getInstance().leaveMeetSafely(null);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // A failed query reports the error and leaves the meet that startMeet began.
                Log.i(TAG, "queryMeet: error with errorCode = {}, errorMessage = {}.", errorCode, errorMessage);
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
                MeetManager.getInstance().leaveMeetSafely(null);
            }
        });
    }
}
