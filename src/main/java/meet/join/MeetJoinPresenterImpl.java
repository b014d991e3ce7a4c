/*
 * Drives joining a meet for a bound binder in three ways: by the binder's meet session key,
 * anonymously with supplied contact details, or as an audio call. Each successful join applies the
 * auto-join and camera switches before the view hears of it. While active, a main-thread Handler
 * polls the meet status every five seconds and calls onMeetEnded when the status is 0. bindModel
 * or setBinderId should come before attachView, because attachView starts polling with the
 * binder's session key, or with binderId when no binder is bound; destroy clears the view and
 * stops pending polls.
 */
package meet.join;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.call3.CallManager;
import app.core.UserItem;
import app.kit.ApplicationDelegate;
import app.meet.config.MeetFeatureConfig;
import app.meet.config.MeetSettings;
import app.meet.impl.MeetSessionInfo;
import app.ui.listener.ResultCallback;
import call.CallSession;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;
import app.model.UserBinder;
import app.res.StringRes;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;

public class MeetJoinPresenterImpl implements MeetJoinPresenter {
    public static final String TAG = "b0";
    private final SharedPreferences prefs;
    private MeetJoinView view = null;
    private UserBinder binder;
    private String binderId;
    /**
     * Each message triggers one status fetch. A status of 0 while a view is attached reports the
     * end and clears the queue; any other status, a missing view, or an error schedules the next
     * fetch 5000 ms later, so polling goes on until destroy or an end is reported.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MeetManager.getInstance().fetchMeetStatus((binder != null ? binder.getMeetSessionKey(): binderId), new ResultListener<Integer>() {
                @Override
                public void onSuccess(Integer status) {
                    if (status == 0 && view != null){
                        view.onMeetEnded();
                        handler.removeCallbacksAndMessages(null);
                    } else {
                        handler.sendEmptyMessageDelayed(0,5000);
                    }

                }

                @Override
                public void onError2(int i, String s) {
                    handler.sendEmptyMessageDelayed(0,5000);
                }
            });
        }
    };

    /**
     * Preferences live in a file named "user_cfg_" followed by the user id, for example
     * "user_cfg_u1"; with no user id, prefs stays null, setAutoMute does nothing and isAutoMute
     * returns false.
     */
    MeetJoinPresenterImpl() {
        String userId = MyProfileInteractorImpl.getInstance().getConfig().getUserId();
        if (!TextUtils.isEmpty(userId)) {
            prefs = ApplicationDelegate.getContext().getSharedPreferences("user_cfg_" + userId, Context.MODE_PRIVATE);
        } else {
            prefs = null;
        }
    }

    /**
     * A null voipAutoJoin turns VoIP auto-join off. Any non-null value turns it on and becomes
     * autoJoinVideoDisabled, so TRUE joins with video disabled and FALSE with video enabled. An
     * attendee whose meet audio is not allowed never auto-starts video, whatever was requested.
     */
    private static void applyMeetOptions(Boolean voipAutoJoin, boolean startAttendeeCameraRequested) {
        MeetSettings.Switches switches = new MeetSettings.Switches();
        if (voipAutoJoin == null) {
            switches.autoJoinVOIP = false;
        } else {
            switches.autoJoinVOIP = true;
            switches.autoJoinVideoDisabled = voipAutoJoin;
        }
        boolean isAttendee = MeetManager.getInstance().isAttendee();
        if (isAttendee && !MeetFeatureConfig.isMeetAudioAllowed()) {
            // don't start attendee camera
            switches.autoStartVideo = false;
        } else {
            switches.autoStartVideo = startAttendeeCameraRequested;
        }
        MeetManager.getInstance().setMeetFlags2(switches);
    }

    private void startLoading() {
        if (view != null) {
            view.showProgress();
        }
    }

    private void stopLoading() {
        if (view != null) {
            view.hideProgress();
        }
    }


    @Override
    public void joinMeet(Boolean voipAutoJoin, boolean startAttendeeCameraRequested) {
        // Does nothing when a meet is already running.
        if (MeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        // binder must already be bound, since its session key is read here; an empty key returns
        // before loading starts, with no view callback.
        Log.d(TAG, "joinMeet meetId" + binder.getMeetSessionKey());
        if (TextUtils.isEmpty(binder.getMeetSessionKey())) return;
            startLoading();
            MeetManager.getInstance().joinMeetById(binder.getMeetSessionKey(), new MeetManager.JoinListener() {
                @Override
                public void onWaiting(MeetManager.JoinState joinState) {

                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                        view.onError(errorCode, errorMsg);
                    }
                }

                @Override
                public void onJoined(String meetKey) {
                    // The switches are applied only after the join succeeds, then the view is told
                    // the meet key and the progress is hidden.
                    applyMeetOptions(voipAutoJoin, startAttendeeCameraRequested);
                    if (view != null) {
                        view.onMeetStarted(meetKey);
                        view.hideProgress();
                    }
                }
            }, null);
    }

    @Override
    public void joinAudioCall(Boolean voipAutoJoin, boolean startAttendeeCameraRequested) {
        // a system phone call is in progress - cannot start or join a call
        if (AndroidUtils.isPhoneInUse(ApplicationDelegate.getContext())) {
            Log.w(TAG, "joinMeet: in system phone call, cannot start/join call");
            if (view != null) {
                view.showError(ApplicationDelegate.getStringResource(StringRes.phoneCallInProgress));
            }
            return;
        }
        startLoading();
        MeetSessionInfo info = new MeetSessionInfo(binder);
        // join VoIP call
        MeetManager.getInstance().joinAudioCall(info, new ResultCallback<CallSession>() {
            @Override
            public void onSuccess(CallSession call) {
                Log.i(TAG, "joinAudioCall: completed");
                // The call is stored in CallManager before the switches are applied and the view
                // is notified.
                CallManager.getInstance().setCall(call);
                applyMeetOptions(voipAutoJoin, startAttendeeCameraRequested);
                stopLoading();
                Bundle args = new Bundle();
                // The view receives the peer built from the binder's item under the call_peer_user
                // key.
                args.putParcelable("call_peer_user", new UserItem(binder.getItem()));
                if (view != null)
                    view.onAudioCallJoined(info, args);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, message);
                stopLoading();
                if (view != null)
                    view.onError(errorCode, message);
            }
        });
    }

    @Override
    public void attachView(MeetJoinView view) {
        this.view = view;
        // Starts polling at once; each call posts one more message, so repeated calls each start
        // their own polling chain.
        handler.sendEmptyMessage(0);
    }

    /**
     * Leaves the view and polling in place; only destroy clears them.
     */
    @Override
    public void detachView() {

    }

    @Override
    public void startMeet(String firstName, String lastName, String email, String phone, Boolean autoJoin, boolean isAccepted) {
        // Joins with the supplied identity and does not check for a running meet or a bound
        // binder; on success the switches come from autoJoin and isAccepted.
        MeetManager.getInstance().joinAnonymousMeet(phone,lastName,firstName,email, new MeetManager.JoinListener() {
            @Override
            public void onWaiting(MeetManager.JoinState joinState) {

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.onError(errorCode, errorMsg);
                }
            }

            @Override
            public void onJoined(String meetKey) {
                applyMeetOptions(autoJoin, isAccepted);
                if (view != null) {
                    view.onMeetStarted(meetKey);
                    view.hideProgress();
                }
            }
        });

    }

    @Override
    public void setAutoMute(boolean b) {
        // Saved asynchronously with apply; ignored when there is no preferences file.
        if (prefs != null)
            prefs.edit().putBoolean("auto_mute", b).apply();
    }

    @Override
    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    @Override
    public void destroy() {
        // Clearing the view stops view callbacks, and removing every queued message stops the
        // scheduled polls.
        view = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isAutoMute() {
        if (prefs != null)
            return prefs.getBoolean("auto_mute", false);
        return false;
    }

    @Override
    public void bindModel(UserBinder binder) {
        this.binder = binder;
    }
}
