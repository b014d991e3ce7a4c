/*
 * Joins or starts meets through MeetManager and hands the caller a CallParticipants result, which
 * is a MeetSession on every success path. joinMeet refuses when a meet is already in progress,
 * then looks the meet up by ID. A binder with the call flag on is joined as an audio call. A
 * failed lookup, a null binder or a cleared flag falls back to a join by ID and name, which goes
 * on to makeMeetSession to fetch the full meet record. startMeetWithMeetId looks the meet up the
 * same way and starts it as a scheduled meet. Every error passes through ErrorMapper and then
 * MepClientInternal.mapErrorCode before it reaches the callback.
 */
package app.meet.impl;

import app.call.info.CallParticipants;
import app.call3.CallManager;
import app.core.ErrorMapper;
import app.core.TermsManager;
import app.core.UserLookup;
import app.meet.join.MeetJoinerApi;
import app.meet3.ResultListener;
import app.meet3.VendorMeetService;
import app.model.UserBinder;
import app.res.MepClientInternal;
import app.ui.listener.ResultCallback;
import call.CallSession;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

public class MeetJoiner implements MeetJoinerApi {

    private static final String TAG = "c";
    private final VendorMeetService service = TermsManager.getInstance().newUserService();

    @Override
    public void joinMeet(String meetId, String name, final ResultCallback<CallParticipants> callback) {
        Log.i(TAG, "joinMeet() called with: meetID = {}, apiCallback = {}", meetId, callback);
        // The check runs before any lookup. While MeetManager reports a running meet, the callback
        // gets code 8 with its mapped message and nothing else happens.
        if (isMeetInProgress()) {
            Log.e(TAG, "joinMeet: another meet in progress");
            callback.onError(8, ErrorMapper.getErrorMessage(8));
            return;
        }
        UserLookup.getUser(meetId, new ResultCallback<UserBinder>() {
            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "queryMeetByMeetId: errorCode={}, errorMsg={}", i, s);
                joinNormalMeet(meetId, name, callback);
            }

            @Override
            public void onCompleted(final UserBinder meetBinder) {
                Log.i(TAG, "queryMeetByMeetId: completed");
                // The audio-call path needs a non-null binder with the call flag on. A null binder
                // or a cleared flag takes the same join-by-name path as a lookup failure.
                if (meetBinder != null && meetBinder.isMxCallFlagOn()) {
                    joinAudioCall(meetBinder, callback);
                } else {
                    joinNormalMeet(meetId, name, callback);
                }
            }
        });
    }

    @Override
    public void startMeetWithMeetId(String meetId, final ResultCallback<CallParticipants> callback) {
        Log.i(TAG, "startMeetWithMeetID() called with: meetID = {}, apiCallback = {}", meetId, callback);
        if (isMeetInProgress()) {
            Log.e(TAG, "startMeetWithMeetID: another meet in progress");
            callback.onError(8, ErrorMapper.getErrorMessage(8));
            return;
        }
        UserLookup.getUser(meetId, new ResultCallback<UserBinder>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "startMeetWithMeetID: queryMeet() called with: errCode = {}, errMsg = {}", errorCode, errorMsg);
                errorCode = ErrorMapper.toErrorCode(errorCode);
                errorMsg = ErrorMapper.getErrorMessage(errorCode);
                callback.onError(MepClientInternal.mapErrorCode(errorCode), errorMsg);
            }

            @Override
            public void onCompleted(final UserBinder binder) {
                MeetManager.StartListener startListener = new MeetManager.StartListener() {
                    @Override
                    public void onStarted(String sessionKey) {
                        // The session is built from the binder found by the lookup, not from the
                        // sessionKey the start reports.
                        MeetSession session = new MeetSession(binder);
                        callback.onCompleted(session);
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        Log.e(TAG, "startMeetWithMeetID: onMeetStartFailed() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                        errCode = ErrorMapper.toErrorCode(errCode);
                        errMsg = ErrorMapper.getErrorMessage(errCode);
                        callback.onError(MepClientInternal.mapErrorCode(errCode), errMsg);
                    }
                };

                MeetManager.getInstance().startScheduledMeetDefault(binder, null, startListener);
            }
        });
    }

    private boolean isMeetInProgress() {
        return MeetManager.isMeetInProgress();
    }

    /**
     * Wraps the binder in MeetSessionInfo for MeetManager. On success the CallSession is stored in
     * CallManager before the caller gets the CallSession's meet session, so CallManager already
     * holds the call by the time the caller hears of it.
     */
    private void joinAudioCall(UserBinder meetBinder, final ResultCallback<CallParticipants> callback) {
        Log.i(TAG, "joinAudioCall: meetBinder={}", meetBinder);
        MeetSessionInfo sessionInfo = new MeetSessionInfo(meetBinder);
        MeetManager.getInstance().joinAudioCall(sessionInfo, new ResultCallback<CallSession>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                errorCode = ErrorMapper.toErrorCode(errorCode);
                errorMsg = ErrorMapper.getErrorMessage(errorCode);
                ResultCallback<CallParticipants> apiCallback = callback;
                // The callback is null-checked on this path in both branches, so the audio join
                // still runs without a caller to notify.
                if (apiCallback != null) {
                    apiCallback.onError(MepClientInternal.mapErrorCode(errorCode), errorMsg);
                }
            }

            @Override
            public void onCompleted(CallSession voipSession) {
                CallManager.getInstance().setCall(voipSession);
                ResultCallback<CallParticipants> apiCallback = callback;
                if (apiCallback != null) {
                    apiCallback.onCompleted(voipSession.getMeetSession());
                }
            }
        });
    }

    private void joinNormalMeet(String meetId, String name, final ResultCallback<CallParticipants> callback) {
        Log.i(TAG, "joinNormalMeet: meetId={}", meetId);
        MeetManager.getInstance().joinMeetByIdWithName(meetId, name, new MeetManager.JoinListener() {
            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "joinMeet: onMeetJoinFailed() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                errCode = ErrorMapper.toErrorCode(errCode);
                errMsg = ErrorMapper.getErrorMessage(errCode);
                callback.onError(MepClientInternal.mapErrorCode(errCode), errMsg);
            }

            @Override
            public void onJoined(String meetID) {
                Log.i(TAG, "joinMeet() success with meetID = {}", meetID);
                makeMeetSession(meetID, callback);
            }

            // Waiting states are not passed on; the callback hears only of the join itself or of
            // an error.
            @Override
            public void onWaiting(MeetManager.JoinState state) {

            }
        }, null);
    }

    /**
     * Builds the result for a meet that has been joined. The full meet record is queried through
     * the file service and then wrapped in a MeetSession, whose constructor registers it in
     * KeyValueCache and MeetEventBus.
     */
    public void makeMeetSession(String meetID, final ResultCallback<CallParticipants> callback) {
        // Code 8 is used here as well, but in the opposite case: the meet is no longer in progress
        // when this runs.
        if (!isMeetInProgress()) {
            callback.onError(8, ErrorMapper.getErrorMessage(8));
            return;
        }
        // Fetch the meet info first
        TermsManager.getInstance().newFileService().queryMeet(meetID, new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder meet) {
                Log.i(TAG, "makeMeetSession success with meetId = {}", meet.getMeetSessionKey());
                MeetSession session = new MeetSession(meet);
                callback.onCompleted(session);
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e(TAG, "makeMeetSession onError() called with: errCode = {}, errMsg = {}", errorCode, errorMsg);
                errorCode = ErrorMapper.toErrorCode(errorCode);
                errorMsg = ErrorMapper.getErrorMessage(errorCode);

                callback.onError(MepClientInternal.mapErrorCode(errorCode), errorMsg);
            }
        });
    }

}
