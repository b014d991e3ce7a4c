package app.meet.join;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import app.helper.BizConnectionHelper;
import app.model.Board;
import app.model.OrgConfig;
import app.model.UserBinder;
import app.core.TermsManager;
import app.meet3.BoardApi;
import app.meet3.ResultListener;
import app.res.MepClient;
import app.res.MepClientInternal;
import app.sync.SessionManager;
import app.ui.base.BasePresenter;

/**
 * Presenter for the join-meeting screen: it looks a meeting up by session id and password, then
 * joins it with the name and email the user entered.
 */
public class JoinMeetingPresenter extends BasePresenter<JoinView, Board> implements JoinPresenter {

    private static final String TAG = "InfoInputBeforeJoinMeetingPresenter";

    /**
     * Replaced on every attachView, so a linked lookup or an anonymous chain started before attach
     * would find it null.
     */
    BoardApi meetApi;

    private BizConnectionHelper pendingQuery;

    @Override
    public void detachView() {
        super.detachView();
        // Cancelling the pending connection wait on detach keeps the anonymous lookup from
        // starting after the view has gone.
        if (pendingQuery != null) {
            pendingQuery.cancelTask();
            pendingQuery = null;
        }
    }

    /**
     * Join a meeting session with the input name, email...
     *
     * @param email     The email.
     * @param name      The name.
     * @param password  The pass code.
     * @param sessionId The session id.
     */
    @Override
    public void joinMeetingSession(final String email, String name, String password, String sessionId) {
        if (view != null) {//Step to join meeting
            view.showProgress();
        }
        // The join is wrapped so that the success and error paths of the org config fetch run
        // exactly the same step.
        Runnable runnable = () -> joinMeetInternal(email, name, sessionId, password);

        // Joins whether or not the org config could be fetched.
        SessionManager.getInstance().getMessageCache().fetchOrgConfig(new ResultListener<OrgConfig>() {
            @Override
            public void onSuccess(OrgConfig orgConfig) {
                runnable.run();
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                runnable.run();
            }
        });
    }

    private void joinMeetInternal(String email, String name, String sessionId, String password) {
        Log.d(TAG, "joinMeet, email={}, userName={}, sessionCode={}", email, name, sessionId);
        // Flags are set before the anonymous join so the meet manager treats the session the same
        // way joinCall2 does.
        MeetManager.getInstance().setMeetFlagsFrom(true, false);
        MepClientInternal.joinMeetAnonymously(sessionId, name, email, password, new JoinMeetingCallback(this));
    }

    /**
     * Query a meeting by session id and password
     *
     * @param sessionId The session id to query a meeting.
     * @param password  The password to query a meeting.
     */
    @Override
    public void loadMeeting(String sessionId, String password) {
        // An empty session id returns without showing progress, so the view never gets a hide call
        // it was not waiting for.
        if (TextUtils.isEmpty(sessionId))
            return;

        if (view != null) {//Step to show join meeting in progress
            view.showProgress();
        }
        // A linked client queries the meeting directly; otherwise the query waits for the
        // connection and goes through an anonymous device id.
        if (MepClient.isLinked()) {
            final String meetId = sessionId;

            meetApi.createBoard(meetId, null, password, new ResultListener<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    Log.d(TAG, "queryMeet() onCompleted");
                    if (view != null) {
                        view.hideProgress();
                        view.onMeetingLoaded(binder);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "queryMeet(), errorCode={}, msg={}", errorCode, errorMessage);
                    if (view != null) {
                        view.hideProgress();
                        view.onPasswordRejected(errorCode);
                    }
                }
            });
        } else {
            // Only a failure is handled here, by logging it and hiding the progress; the query
            // result reaches the view through AnonymousLoginTask and its callbacks.
            pendingQuery = new BizConnectionHelper(new BizConnectionHelper.ConnectionCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFinished(boolean success) {
                    if (!success) {
                        Log.e(TAG, "queryMeetById failed.");
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                }

                @Override
                public void onCancel() {

                }
            }, 10);

            // The helper runs the task once a connection is up, and the number passed in its
            // constructor bounds that wait.
            pendingQuery.waitForConnection(new AnonymousLoginTask(this, null, sessionId, password), null);
        }
    }

    @Override
    public void attachView(JoinView view) {
        super.attachView(view);
        // A new board service is made for each attached view and is shared with the anonymous
        // lookup callbacks.
        meetApi = TermsManager.getInstance().newFileService();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void bindModel(Board model) {
    }
}
