/*
 * Second stage of syncing a local board before a meet is scheduled. On success it posts a
 * MEET_SCHEDULED event that carries the synced binder's board id and the queried binder. It then
 * re-enters the presenter's scheduleMeeting with the meeting info, contacts and memberships held
 * by the sync callback. On failure it only logs, clears the presenter's scheduling flag and hides
 * progress.
 */
package app.calendar;

import app.meet3.ResultListener;
import app.model.UserBinder;

import com.belrazo.util.Log;

import app.meetings.model.MeetingEvent;

import org.greenrobot.eventbus.EventBus;

class QueryBinderCallback implements ResultListener<UserBinder> {
    final SyncBoardCallback syncBoardCallback;

    QueryBinderCallback(SyncBoardCallback syncBoardCallback) {
        this.syncBoardCallback = syncBoardCallback;
    }

    @Override
    public void onSuccess(UserBinder userBinder) {
        Log.i(SchedulePresenterImpl.TAG, "queryBinder: success");
        MeetingEvent action = new MeetingEvent(MeetingEvent.MeetingEventType.MEET_SCHEDULED, syncBoardCallback.binder.getBoardId(), userBinder);
        EventBus.getDefault().post(action);
        // The scheduling flag is still true here, so scheduleMeeting skips the sync branch and
        // does not show progress a second time.
        syncBoardCallback.presenter.scheduleMeeting(syncBoardCallback.info, syncBoardCallback.contacts, userBinder, syncBoardCallback.memberships);
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.e(SchedulePresenterImpl.TAG, "queryBinder: errorCode={}, message={}", errorCode, errorMessage);
        // Only the progress is hidden; no error is shown to the user. The flag is cleared so a
        // retry syncs again.
        syncBoardCallback.presenter.scheduling = false;
        if (syncBoardCallback.presenter.view != null) {
            syncBoardCallback.presenter.view.hideProgress();
        }
    }
}
