/*
 * Joins a meet, through the linked client when an account is linked and otherwise as an anonymous
 * participant. Results go to a ResultCallback kept beside the inherited callback, which stays
 * null. After an anonymous join it resets branding, loads the profile entry and navigates to the
 * live meet whether that load succeeds or fails, then reports success. Anonymous join errors are
 * translated into client errors: a few specific codes get fixed errors, and the rest go through
 * MeetError and ErrorMapper.
 */
package app.chat;

import app.branding.OrgBranding;
import app.core.ErrorMapper;
import app.kit.ApplicationDelegate;
import app.meet.error.MeetError;
import app.model.OrgConfig;
import app.res.MepClient;
import app.res.MepClientInternal;
import app.res.MepError;
import app.ui.listener.ResultCallback;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;

public class MeetJoinHandler extends AsyncHandler<MeetJoinHandler.MeetJoinParams, Void> {

    private ResultCallback<Void> callback2;

    public MeetJoinHandler(ResultCallback<Void> callback) {
        super(null);
        this.callback2 = callback;
    }

    @Override
    public void execute(MeetJoinParams params) {
        if (MepClient.isLinked()) {
            // Only meetId and userName are passed here, and results reach callback2 with no
            // branding reset or navigation from this class.
            MepClientInternal.joinMeet(params.meetId, params.userName, callback2);
        } else {
            MeetManager.getInstance().joinAnonymousMeet(params.meetId, params.userName, params.email, params.password, new MeetManager.JoinListener() {
                @Override
                public void onWaiting(MeetManager.JoinState joinState) {

                }

                @Override
                public void onJoined(String s) {
                    Log.i("LinkWithAccessToken", "onMeetJoined: meetId={}", s);
                    OrgBranding.getInstance().reset();
                    MyProfileInteractorImpl.getInstance().loadEntry(null, new ResultListener<OrgConfig>() {
                        @Override
                        public void onSuccess(OrgConfig params) {
                            Navigator.navigateToLiveMeet(ApplicationDelegate.getContext(), null);
                            if (callback2 != null) {
                                callback2.onSuccess(null);
                            }
                        }

                        // A failed profile load is only logged; the user is still taken to the
                        // meet and success is still reported.
                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e("LinkWithAccessToken", "fetchMockOrgId: errorCode={}, message={}", errorCode, errorMsg);
                            Navigator.navigateToLiveMeet(ApplicationDelegate.getContext(), null);
                            if (callback2 != null) {
                                callback2.onSuccess(null);
                            }
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // The code turns 60020 into MEPMeetEndedError and 60030 into
                    // MEPIncorrectMeetPasswordError, each with its own message, while 2082, 2083
                    // and 2085 become MEPPermissionError and keep the server's message.
                    if (errorCode == 60020) {
                        if (callback2 != null) {
                            callback2.onError(MepError.MEPMeetEndedError.getCode(), MepError.MEPMeetEndedError.getMessage());
                        }
                    } else if (errorCode == 60030) {
                        if (callback2 != null) {
                            callback2.onError(MepError.MEPIncorrectMeetPasswordError.getCode(), MepError.MEPIncorrectMeetPasswordError.getMessage());
                        }
                    } else if (errorCode == 2085 ||
                            errorCode == 2082 ||
                            errorCode == 2083) {
                        if (callback2 != null) {
                            callback2.onError(MepError.MEPPermissionError.getCode(), errorMsg);
                        }
                    } else {
                        // Any other code is wrapped in a MeetError, reduced to an ErrorMapper
                        // category and mapped to a client code; the original message is passed
                        // through unchanged.
                        if (callback2 != null) {
                            callback2.onError(MepClientInternal.mapErrorCode(ErrorMapper.
                                            getErrorCategory(MeetError.fromCode(errorCode))),
                                    errorMsg);
                        }
                    }
                }
            });
        }
    }
    /**
     * Plain holder filled by the caller; execute reads meetId and userName on both paths, and
     * email and password only for anonymous joins.
     */
    public static class MeetJoinParams {
        public String meetId;
        public String meetToken;
        public String password;
        public String userName;
        public String email;
    }
}
