/*
 * First stage of syncing a local board before scheduling. It keeps the presenter, the original
 * binder, the meeting info, the contacts and the memberships, so that scheduling can resume later.
 * On success it passes the sync response to queryBinder with a QueryBinderCallback, which reads
 * these fields. On failure it logs, clears the presenter's scheduling flag so a later attempt
 * syncs again, and hides progress.
 */
package app.calendar;

import app.chat.item.MeetingInfo;
import app.core.TermsManager;
import app.meet3.ResultListener;
import app.model.UserBinder;

import com.belrazo.util.Log;

import java.util.List;

class SyncBoardCallback implements ResultListener<String> {
    final SchedulePresenterImpl presenter;
    final UserBinder binder;
    final MeetingInfo info;
    final List contacts;
    final List memberships;

    SyncBoardCallback(SchedulePresenterImpl presenter, UserBinder binder, MeetingInfo info, List contacts, List memberships) {
        this.presenter = presenter;
        this.binder = binder;
        this.info = info;
        this.contacts = contacts;
        this.memberships = memberships;
    }

    @Override
    public void onSuccess(String response) {
        Log.i(SchedulePresenterImpl.TAG, "syncLocalBoard: response={}", response);
        // The response string is passed to queryBinder as is, and this callback is handed on so
        // its stored fields reach the next stage.
        TermsManager.getInstance().newFileService().queryBinder(response, new QueryBinderCallback(this));
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.e(SchedulePresenterImpl.TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, errorMessage);
        // The scheduling flag is cleared after a failure, so a later retry syncs again.
        presenter.scheduling = false;
        if (presenter.view != null) {
            presenter.view.hideProgress();
        }
    }
}
