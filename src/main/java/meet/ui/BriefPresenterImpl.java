package meet.ui;

import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.MeetSdk;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.Page;
import app.model.SessionRoster;

/**
 * Shows in the floating view what the live meeting shows: the shared page, else the presenter,
 * the local user's audio state and recording; the view leaves when the meeting ends.
 */
public class BriefPresenterImpl implements BriefPresenter {
    private BriefView view;

    @Override
    public void bindModel(Void model) {
        MeetEventBus.register(this);
    }

    @Override
    public void attachView(BriefView view) {
        this.view = view;
        MeetManager meet = MeetManager.getInstance();
        view.setMeetingActive(MeetManager.isInMeet());
        Page page = meet.getSharingPage();
        SessionRoster presenter = meet.getPresenterRoster();
        if (page != null) view.showMeetingDetails(page);
        else if (presenter != null) view.showPeer(presenter);
        view.setSharePeer(meet.getMyRoster());
        view.setRecordingState(meet.isRecording() ? MeetSdk.RecordingState.Started : MeetSdk.RecordingState.None);
    }

    // 257: the meeting ended.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLifecycleEvent(MeetEventBus.LifecycleEvent event) {
        if (view != null && event.getType() == 257) view.refreshSelfView();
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
}
