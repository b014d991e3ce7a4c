package app.call4;

import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.ui.listener.ResultCallback;

import callinfo.PbxCallInfo;


/**
 * Presenter that rejects the bound call and listens on the default EventBus between bindModel and
 * destroy.
 */
public class IncomingCallPresenterImpl implements IncomingCallPresenter {

    private static final String TAG = "c";

    private PbxCallInfo callItem;

    private IncomingCallView view;

    @Override
    public void bindModel(PbxCallInfo model) {
        // Registering here means destroy() must always be called, or the bus keeps a reference to
        // this presenter.
        callItem = model;
        //register event bus
        EventBus.getDefault().register(this);
    }

    @Override
    public void attachView(IncomingCallView view) {
        this.view = view;
    }

    @Override
    public void rejectCall() {
        // After a successful reject the call log's change closes the view (onCallEvent). Only an
        // error dismisses it from here.
        app.call5.CallManager.getInstance().rejectCall2(callItem, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void ret) {
                Log.i(TAG, "rejectCall: completed");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "rejectCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                // The view may already be detached if the reject fails after the screen is gone.
                if (view != null) {
                    view.dismiss();
                }
            }
        });
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void destroy() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallManager.CallStateEvent event) {
        // The call ended, was declined, answered or given up (PushActionHandler posts it when the
        // ringing call's log leaves RINGING): the ring screen closes.
        if (event.getState() == CallManager.CallEventType.ENDED && view != null) {
            view.dismiss();
        }
    }
}
