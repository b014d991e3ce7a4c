package app.meet.join;

import com.belrazo.util.Log;

import app.meet3.ResultListener;
import app.model.UserBinder;

/**
 * Last step of the anonymous lookup. It reports the meeting or the error to the view of the
 * presenter reached through the task chain.
 */
class MeetQueryCallback implements ResultListener<UserBinder> {

    private static final String TAG = "InfoInputBeforeJoinMeetingPresenter";

    final AnonymousUserCallback userCallback;

    MeetQueryCallback(AnonymousUserCallback userCallback) {
        this.userCallback = userCallback;
    }

    /**
     * Query finished
     *
     * @param board The meeting to join.
     */
    @Override
    public void onSuccess(UserBinder board) {
        Log.d(TAG, "queryMeetAnonymous() onCompleted");
        if (userCallback.loginTask.presenter.view != null) {
            userCallback.loginTask.presenter.view.hideProgress();

            // The view receives the same kind of result as from the linked query path, so it
            // handles both lookups the same way.
            userCallback.loginTask.presenter.view.onMeetingLoaded(board);
        }
    }

    /**
     * Query meeting failed
     *
     * @param errCode The error code when query meeting failed.
     * @param errMsg  The error message when query meeting failed.
     */
    @Override
    public void onError2(int errCode, String errMsg) {
        Log.e(TAG, "queryMeetAnonymous(), errorCode={}, msg={}", errCode, errMsg);
        if (userCallback.loginTask.presenter.view != null) {
            userCallback.loginTask.presenter.view.hideProgress();
            // Every lookup failure, network errors included, goes to the view as a rejected
            // password, together with its code.
            userCallback.loginTask.presenter.view.onPasswordRejected(errCode);
        }
    }
}
