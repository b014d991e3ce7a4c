/*
 * Screen for a live phone call, built on the shared meet fragment. It takes the call info from its
 * arguments, or from the CallManager session when none was passed, and drives a LiveMeetPresenter
 * around that session. On state changes it sets the status text, ends the local session where
 * needed, finishes after a delay, plays or releases the ringback and shows the keypad only while
 * connected. A self-rescheduling timer message updates the elapsed time display once per second.
 */
package app.call4;

import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;

import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.ParticipantState;
import com.belrazo.util.Log;

import java.util.List;

import app.util4.FragmentUtil;

import app.res.IdRes;
import app.res.StringRes;

import app.kit.ApplicationDelegate;

import app.call.PbxCall;

import call.CallSession;

import callinfo.CallState;
import callinfo.CallType;
import callinfo.PbxCallInfo;

public class OngoingCallFragment extends AbsMeetFragment {

    private static final String TAG = OngoingCallFragment.class.getSimpleName();

    private PbxCallInfo callItem;
    private String peerNumber;

    /**
     * Returns null when the fragment has no arguments or the "call_item" key is absent.
     */
    private PbxCallInfo getCallItemArgument() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("call_item");
    }

    private String getPeerNumberArgument() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("call_peer_number");
    }

    @Override
    public void onKeypadAction(String action) {
        // Keypad input is forwarded only once onCreate has built the presenter.
        if (mPresenter != null) {
            mPresenter.sendKeypadAction(action);
        }
    }

    @Override
    protected void onMeetFinish() {
        // Closes the host only when MeetManager reports that no call remains.
        if (!MeetManager.getInstance().isInCall()) {
            finishActivity();
        }
    }

    @Override
    protected void updateMeetTime() {
        if (callItem == null) {
            Log.w(TAG, "updateCallDuration: no call object");
            return;
        }
        // The elapsed time shows only for a connected call with a start time set. For example, a
        // start 65 s ago gives 65000 / 1000 = 65, formatted as "01:05". Otherwise the status line
        // shows instead.
        boolean isCallConnected = callItem.getState() == CallState.CONNECTED;
        if (meetStartTime > 0 && isCallConnected) {
            if (meetTimeView != null) {
                meetTimeView.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - meetStartTime) / 1000));
                meetTimeView.setVisibility(View.VISIBLE);
            }
            if (this.statusView != null) {
                this.statusView.setVisibility(View.GONE);
            }
        } else {
            if (meetTimeView != null) {
                meetTimeView.setVisibility(View.GONE);
            }
            if (this.statusView != null) {
                this.statusView.setVisibility(View.VISIBLE);
            }

        }
        // Message 1004 re-enters this method after one second, so the display keeps ticking for as
        // long as timeHandler exists.
        if (timeHandler != null) {
            Message msg = timeHandler.obtainMessage(1004, 1004, 0);
            timeHandler.sendMessageDelayed(msg, 1 * DateUtils.SECOND_IN_MILLIS);
        }
    }

    @Override
    protected void updateCallState(CallState state) {
        Log.i(TAG, "updateCallState: state={}", state);

        // A null state skips the status handling but still reaches the ringtone and keypad logic
        // below.
        if (state != null) {
            if (this.statusView != null) {
                this.statusView.setVisibility(View.VISIBLE);
            }

            switch (state) {
                case INITIALIZED: {
                    break;
                }
                case RINGING: {
                    if (this.statusView != null && isCallInactive()) {
                        this.statusView.setText(StringRes.ringing);
                    }
                    break;
                }
                case CANCELED: {
                    if (this.statusView != null && isCallInactive()) {
                        this.statusView.setText(StringRes.callCanceled);
                    }
                    // The delay leaves the status text on screen for two seconds before the
                    // fragment finishes.
                    finishDelayed(0, DateUtils.SECOND_IN_MILLIS * 2);
                    break;
                }
                case FAILED: {
                    if (this.statusView != null) {
                        this.statusView.setText(StringRes.callFailed);
                    }
                    // For an outgoing or unknown call, the fragment waits for the user to dismiss
                    // the dialog and then finishes at once. For an incoming call it finishes after
                    // two seconds.
                    if (isCallInactive()) {
                        MXAlertDialog.showMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getStringResource(StringRes.callFailedMessage), new MXAlertDialog.AlertCallback() {
                            @Override
                            public void onDone() {
                                finishDelayed(0, 0);
                            }
                        });
                    } else {
                        finishDelayed(0, DateUtils.SECOND_IN_MILLIS * 2);
                    }
                    break;
                }
                case DECLINED: {
                    if (this.statusView != null && isCallInactive()) {
                        this.statusView.setText(StringRes.callDeclined);
                    }
                    // When the other side declines an outgoing call, the local session is also
                    // ended before closing.
                    if (callItem != null && callItem.isOutgoing() && mPresenter != null) {
                        mPresenter.endCall();
                    }
                    finishDelayed(0, DateUtils.SECOND_IN_MILLIS * 2);
                    break;
                }
                case ENDED: {
                    if (this.statusView != null) {
                        statusView.setText(StringRes.callEnded);
                    }
                    // A phone call that ended remotely also ends the local session. When the
                    // hang-up was local, the session is not ended a second time.
                    if (callItem != null && callItem.getType() == CallType.PHONE && !mHungUpLocally) {
                        if (mPresenter != null) {
                            mPresenter.endCall();
                        }
                    }
                    finishDelayed(0, DateUtils.SECOND_IN_MILLIS * 2);
                    break;
                }
                case NO_ANSWER: {
                    if (this.statusView != null && isCallInactive()) {
                        this.statusView.setText(StringRes.noAnswer);
                    }
                    finishDelayed(0, DateUtils.SECOND_IN_MILLIS * 2);
                    break;
                }
                default: {
                    // States not handled here, such as CONNECTED, fall back to the base fragment's
                    // handling.
                    super.updateCallState(state);
                    break;
                }
            }
        }

        // Ringback applies only to outgoing or unknown calls. RINGING plays it, and every other
        // state, null included, releases it.
        if (isCallInactive()) {
            if (state == CallState.RINGING) {
                playRingtone();
            } else {
                releaseRingtone();
            }
        }

        boolean isConnected = (state == CallState.CONNECTED);
        boolean isUCEnabled = false;
        if (callItem != null) {
            isUCEnabled = (callItem.getType() == CallType.UC);
        }
        // The keypad is shown and enabled only while the state is CONNECTED. Any other state hides
        // and disables it.
        if (mKeypadPanel != null) {
            mKeypadPanel.setVisibility(isConnected ? View.VISIBLE : View.GONE);
            mKeypadPanel.setEnabled(isConnected);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isAppInitialized = ApplicationDelegate.isInitialized();
        // Leaves early when the app is not initialized, so mPresenter stays null and the null
        // checks elsewhere skip presenter calls.
        if (!isAppInitialized && !getHostActivity().isFinishing()) {
            getHostActivity().finish();
            return;
        }

        callItem = getCallItemArgument();
        peerNumber = getPeerNumberArgument();
        Log.i(TAG, "onCreate: mCall={}", callItem);

        CallSession call = CallManager.getInstance().getCall();
        // Falls back to the session's own call info only when no argument was passed and the
        // session is a PbxCall.
        if (callItem == null && call instanceof PbxCall) {
            callItem = ((PbxCall) call).getCallInfo();
        }

        // Initialize presenter
        mPresenter = new LiveMeetPresenter(call);
        mPresenter.bindModel(null);

    }

    @Override
    public void onResume() {
        // Restores the start time from the call info, so a resumed screen counts from the real
        // start of the call and restarts the one-second timer loop.
        if (timeHandler != null && callItem != null) {
            boolean isCallConnected = callItem.getState() == CallState.CONNECTED;
            if (isCallConnected) {
                meetStartTime = callItem.getStartTime();
                Message msg = timeHandler.obtainMessage(1004, 1004, 0);
                timeHandler.sendMessageDelayed(msg, 1 * DateUtils.SECOND_IN_MILLIS);
            }
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean isInCall = true;
        List<ParticipantState> rosters = MeetManager.getInstance().getRosters();
        // The keypad is dropped for calls with more than two participants or when no call is
        // active.
        if ((rosters != null && rosters.size() > 2) || !MeetManager.getInstance().isInCall()) {
            hideKeypadPanel();
            isInCall = false;
        }

        // The keypad fragment is added only when the container does not already hold one, so no
        // second copy is stacked in it.
        if (isInCall && FragmentUtil.findFragmentById(getChildFragmentManagerCached(), IdRes.keypad_container) == null) {
            // Display the keypad fragment initially
            initKeypadPanel();
            mKeypadPanel.setVisibility(View.VISIBLE);
            mKeypadPanel.setEnabled(true);
        }

        if (mPresenter != null) {
            mPresenter.attachView(this);
        }
    }

    @Override
    public void onMeetViewReady() {

    }

    @Override
    public void onMeetError(int reason, int extra) {

    }

    /**
     * True when the call info is missing or the call is outgoing. It gates the status texts, the
     * failure dialog and the ringback.
     */
    private boolean isCallInactive() {
        return (callItem == null || callItem.isOutgoing());
    }

}
