package com.belrazo.binder.ui.meet;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.call3.CallManager;
import app.ui.base.Presenter;
import call.CallSession;
import callinfo.CallState;

import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import app.location.share.ShareLocationFragment;

/**
 * Presenter of the live meeting and call screens: tells the screen the call's state, that the
 * meeting is ready or over, and sends the keypad's tones and the hang-up.
 */
public class LiveMeetPresenter implements Presenter<AbsMeetFragment, Void> {
    private final CallSession call;
    private AbsMeetFragment view;

    public LiveMeetPresenter() {
        this(null);
    }

    public LiveMeetPresenter(CallSession call) {
        this.call = call;
    }

    @Override
    public void bindModel(Void model) {
        MeetEventBus.register(this);
    }

    @Override
    public void attachView(AbsMeetFragment view) {
        this.view = view;
        if (call != null) view.onCallStateChanged(call.getChatSession());
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void destroy() {
        MeetEventBus.unregister(this);
        view = null;
    }

    public void sendKeypadAction(String action) {
        for (char c : action.toCharArray()) MeetManager.getInstance().sendDtmf(c);
    }

    public void endCall() {
        if (call != null) call.hangup2(null);
        else MeetManager.getInstance().leaveMeetSafely(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallManager.CallEvent event) {
        if (view != null && event.getType() == CallManager.CallEventType.CALL_STATE_CHANGED) {
            view.onCallStateChanged((CallState) event.getData());
        }
    }

    // 4097: the roster's menu asks to join the meeting's audio over VoIP; 4098: by phone, through
    // the dial-in screen (its numbers, dialled after a confirm).
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAudioRequest(MeetEventBus.EmptyEvent event) {
        if (event.getType() == 4097) MeetManager.getInstance().joinAudioWithVoip2(false, false, null);
        else if (event.getType() == 4098 && view != null) UiUtils.startStackActivityWithName(view.getContext(),
                Navigator.getActivityClass(8), ShareLocationFragment.class.getName(), null, null);
    }

    // 259: the meeting is joined, 257: it ended.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLifecycleEvent(MeetEventBus.LifecycleEvent event) {
        if (view == null) return;
        if (event.getType() == 259) view.onMeetViewReady();
        else if (event.getType() == 257) view.onMeetEnded();
    }
}
