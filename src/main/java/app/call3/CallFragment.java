/*
 * Drives the one-to-one call screen on top of the shared meet fragment. onCreate takes the current
 * call from CallManager, keeps its meet info and peer user, and builds the presenter that
 * onViewCreated attaches once the keypad panel has been set up or hidden. updateCallState maps
 * each call state to a status text, ringtone handling and a delayed finish. updateMeetTime shows
 * elapsed time only while the call is CONNECTED and posts message 1004 to timeHandler a second
 * later; onResume reloads the start time and posts the same message.
 */
package app.call3;

import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;

import app.kit.ApplicationDelegate;
import app.meet.config.MeetFeatureConfig;
import app.res.IdRes;
import app.res.StringRes;
import app.util4.FragmentUtil;

import callinfo.CallState;

import call.CallSession;

import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.ParticipantState;
import com.belrazo.util.Log;

import java.util.List;

import app.user.CallObject;

import call.CallInfo;

public class CallFragment extends AbsMeetFragment {
    private static final String TAG = CallFragment.class.getSimpleName();
    /**
     * Holds the meet info of the call, not the CallSession itself. It stays null when onCreate
     * finds no call or the app is not initialized, which blocks the timer start in onResume and
     * makes the owner check in updateCallState false.
     */
    private CallInfo callSession;

    /**
     * Fallback peer, read from the "call_peer_user" parcelable argument; returns null when the
     * fragment has no arguments.
     */
    private CallObject getPeerUser() {
        if (getArguments() == null) {
            return null;
        }

        return getArguments().getParcelable("call_peer_user");
    }

    /**
     * Connected means CallManager holds a call whose chat session equals CallState.CONNECTED; with
     * no call this is false, so the timer stays hidden.
     */
    private boolean isCallConnected() {
        CallSession call = CallManager.getInstance().getCall();
        return (call != null && call.getChatSession() == CallState.CONNECTED);
    }

    @Override
    protected void onMeetFinish() {
        // Closes the activity only once MeetManager no longer reports an active call.
        if (!MeetManager.getInstance().isInCall()) {
            finishActivity();
        }
    }

    @Override
    protected void updateMeetTime() {
        // With the keypad attached, the time replaces the status view; otherwise only meetTimeView
        // toggles, and that view may be absent.
        if (isKeypadAttached()) {
            if (meetStartTime <= 0 || !isCallConnected()) {
                keypadTimeView.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
            } else {
                // Elapsed seconds are truncated: a start 65,400 ms ago gives 65, which
                // formatElapsedTime renders as "01:05".
                String meetTime = DateUtils.formatElapsedTime((System.currentTimeMillis() - meetStartTime) / 1000);
                keypadTimeView.setText(meetTime);
                keypadTimeView.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.GONE);
            }
        } else {
            if (meetTimeView != null) {
                if (meetStartTime <= 0 || !isCallConnected()) {
                    meetTimeView.setVisibility(View.GONE);
                } else {
                    String meetTime = DateUtils.formatElapsedTime((System.currentTimeMillis() - meetStartTime) / 1000);
                    meetTimeView.setText(meetTime);
                    meetTimeView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Re-posting message 1004 here keeps the one-second cadence that onResume starts; with no
        // handler, nothing further is scheduled from here.
        if (timeHandler != null) {
            // Send the message to update the meeting time
            final Message delayMessage = timeHandler.obtainMessage(1004, 1004, 0);
            timeHandler.sendMessageDelayed(delayMessage, 1000);
        }
    }

    @Override
    protected void updateCallState(final CallState state) {
        Log.i(TAG, "updateCallState: state={}", state);
        // With no activity or no keypad attached, the state is ignored entirely, including the
        // ringtone handling below.
        if (getMeetActivity() == null || !isKeypadAttached()) {
            return;
        }
        CallObject caller;
        // True only when the call info exists and its owner reports isMyself. Only then are the
        // calling ringtone, the failure alert and the connect callback used.
        boolean isPeerAttached = callSession != null && (caller = callSession.getOwner()) != null && caller.isMyself();
        if (state != null) {
            if (statusView != null) {
                statusView.setVisibility(View.VISIBLE);
            }
            switch (state) {
                case INITIALIZED:
                    break;
                case ENDED:
                    meetStartTime = 0;
                    if (statusView != null) {
                        statusView.setText(StringRes.call_ended);
                    }
                    // ENDED clears the start time so updateMeetTime hides the timer, then finishes
                    // after the 2 * 1000 delay.
                    finishDelayed(0, 2 * 1000);
                    break;
                case NO_ANSWER:
                    if (statusView != null) {
                        statusView.setText(StringRes.no_answer);
                    }
                    // When MeetManager still has files to save and the override feature is on,
                    // only the ringtone is stopped and the screen stays open.
                    if (MeetManager.getInstance().hasFilesToSave() && MeetFeatureConfig.isOverrideEnabled()) {
                        releaseRingtone();
                    } else {
                        finishDelayed(0, 2 * 1000);
                    }
                    break;
                case CANCELED:
                    if (statusView != null) {
                        statusView.setText(StringRes.call_canceled);
                    }
                    finishDelayed(0, 2 * 1000);
                    break;
                // Like ENDED, a declined call clears the start time and schedules finishing;
                // as with NO_ANSWER, the screen stays open while files wait to be saved.
                case DECLINED:
                    meetStartTime = 0;
                    if (statusView != null) {
                        statusView.setText(StringRes.call_declined);
                    }
                    if (MeetManager.getInstance().hasFilesToSave() && MeetFeatureConfig.isOverrideEnabled()) {
                        releaseRingtone();
                    } else {
                        finishDelayed(0, 2 * 1000);
                    }
                    break;
                case FAILED:
                    if (statusView != null) {
                        statusView.setText(StringRes.call_failed);
                    }
                    // The call owner sees a modal alert and finishes with no delay once it is
                    // dismissed; everyone else finishes after the usual delay.
                    if (isPeerAttached) {
                        MXAlertDialog.showMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getStringResource(StringRes.call_failed_alert), new MXAlertDialog.AlertCallback() {
                            @Override
                            public void onDone() {
                                finishDelayed(0, 0);
                            }
                        });
                    } else {
                        finishDelayed(0, 2 * 1000);
                    }
                    break;
                default:
                    // States not handled here, such as CONNECTED, go to the base class.
                    super.updateCallState(state);
                    break;
            }
        }

        // For the owner, a null state (no state reported yet) shows the calling text and starts
        // the ringtone, while CONNECTED stops the ringtone and runs onCallConnected.
        boolean isCallConnected = (state == CallState.CONNECTED);
        if (isPeerAttached) {
            if (state == null) {
                statusView.setText(StringRes.calling);
                playRingtone();
            }

            if (isCallConnected) {
                releaseRingtone();
                onCallConnected();
            }
        }
    }

    @Override
    public void hideKeypadPanel() {
        super.hideKeypadPanel();
        // Hiding the keypad through this override also stops the ringtone. onViewCreated calls the
        // base version directly, which leaves the ringtone alone.
        releaseRingtone();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an initialized application, the fields and presenter stay unset; onViewCreated
        // tolerates the null presenter.
        if (!ApplicationDelegate.isInitialized()) {
            return;
        }
        final CallSession callSession = CallManager.getInstance().getCall();
        if (callSession != null) {
            this.callSession = callSession.getMeetInfo();
            // The call's active participant is preferred; the fragment argument is used only when
            // the call has none.
            peerUser = callSession.getActiveParticipant();
            if (peerUser == null) {
                peerUser = getPeerUser();
            }
        }
        // The presenter is built from the local CallSession, which is null if CallManager holds no
        // call.
        mPresenter = new LiveMeetPresenter(callSession);
        mPresenter.bindModel(null);
    }

    @Override
    public void onResume() {
        if (timeHandler != null && callSession != null) {
            // The start time is reloaded on every resume, so the displayed time counts from
            // MeetManager's start even after a pause.
            meetStartTime = MeetManager.getInstance().getMeetStartTime();
            Message message = timeHandler.obtainMessage(1004, 1004, 0);
            timeHandler.sendMessageDelayed(message, 1000);
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<ParticipantState> rosters = MeetManager.getInstance().getRosters();
        // More than two roster entries, or no active call, means no keypad panel. Otherwise the
        // panel is created only when keypad_container holds no fragment yet, so a recreated view
        // does not add a second one.
        if ((rosters != null && rosters.size() > 2) || !MeetManager.getInstance().isInCall()) {
            super.hideKeypadPanel();
        } else {
            if (FragmentUtil.findFragmentById(super.getChildFragmentManagerCached(), IdRes.keypad_container) == null) {
                initKeypadPanel();
            }
        }

        // The view is attached only after the keypad decision, and only if onCreate built a
        // presenter.
        if (mPresenter != null) {
            mPresenter.attachView(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
