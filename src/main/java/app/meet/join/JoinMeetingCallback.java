/*
 * Turns the result of an anonymous meeting join into view actions: success hides progress and
 * closes the view, failure hides progress and shows an error chosen by code. Nothing happens when
 * no view is attached.
 */
package app.meet.join;

import com.belrazo.util.Log;

import app.res.MepError;
import app.ui.listener.ResultCallback;

class JoinMeetingCallback implements ResultCallback<Void> {

    private static final String TAG = "InfoInputBeforeJoinMeetingPresenter";

    final JoinMeetingPresenter presenter;

    JoinMeetingCallback(JoinMeetingPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Implements of join meeting callback.
     */
    @Override
    public void onSuccess(Void value) {
        Log.d(TAG, "onMeetJoined");
        if (presenter.view != null) {//Step to join meeting
            presenter.view.hideProgress();
            presenter.view.finishView();
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        if (presenter.view != null) {//Step to join meeting
            presenter.view.hideProgress();

            Log.w(TAG, "onMeetJoinFailed(), errCode={}, errMsg={}", errCode, errMsg);

            // The incorrect-password code gets its own message, code 4 gets the max-participants
            // message, and any other code gets the generic join error with its code and text.
            if (errCode == MepError.MEPIncorrectMeetPasswordError.getCode()) {
                presenter.view.showPasswordError();
            } else if (errCode == 4) {
                presenter.view.showMaxParticipantsError();
            } else {
                presenter.view.showJoinError(errCode, errMsg);
            }
        }
    }
}
