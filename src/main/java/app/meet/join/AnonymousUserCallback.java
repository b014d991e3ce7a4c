/*
 * Second step of the anonymous lookup. The id it receives is passed as the user id to createFolder
 * with the task's meet id and password, and the result goes to MeetQueryCallback. If the id cannot
 * be obtained, progress is hidden and onPasswordRejected gets the error code, but only while a
 * view is attached.
 */
package app.meet.join;

import com.belrazo.util.Log;

import app.meet3.BoardApi;
import app.meet3.ResultListener;

class AnonymousUserCallback implements ResultListener<String> {

    private static final String TAG = "InfoInputBeforeJoinMeetingPresenter";

    final AnonymousLoginTask loginTask;

    AnonymousUserCallback(AnonymousLoginTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    public void onSuccess(String anonymousUserId) {
        BoardApi boardApi = loginTask.presenter.meetApi;
        boardApi.createFolder(loginTask.meetId, anonymousUserId, loginTask.password, new MeetQueryCallback(this));
    }

    @Override
    public void onError2(int errCode, String errMsg) {
        Log.e(TAG, "getAnonymousUser(), errorCode={}, msg={}", errCode, errMsg);
        if (loginTask.presenter.view != null) {
            loginTask.presenter.view.hideProgress();
            loginTask.presenter.view.onPasswordRejected(errCode);
        }
    }
}
