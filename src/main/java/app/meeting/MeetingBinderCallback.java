/*
 * Decides how a linked user joins a meeting once its binder has been fetched;
 * MeetingLinkUtils.handleMeetingBinder2 passes it to the meeting query. The flags are tested in a
 * fixed priority and the first true one wins, so a binder that is both invited and
 * waiting-room-enabled joins directly. The waiting-room branch leaves the loading dialog up and
 * hands off to WaitingRosterCallback, which closes it later. Every other branch, and every error,
 * closes it here.
 */
package app.meeting;

import android.content.Context;
import android.net.Uri;

import app.core.TermsManager;
import app.meet3.ApiClient;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.meeting.join.JoinMeetingData;
import app.model.UserBinder;
import app.util5.MeetUtil;
import meet.join2.MeetJoiner;

import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.util.Log;

class MeetingBinderCallback implements ResultListener<UserBinder> {
    final Context context;
    final String domain;
    final Uri uri;
    /**
     * Session code resolved by the caller, possibly from the link's sessioncode query parameter;
     * it seeds the waiting-room join data.
     */
    final String sessionCode;

    MeetingBinderCallback(final Context context, final String domain, final Uri uri, final String sessionCode) {
        this.context = context;
        this.domain = domain;
        this.uri = uri;
        this.sessionCode = sessionCode;
    }

    @Override
    public void onSuccess(final UserBinder meetingBinder) {
        boolean invited = MeetUtil.isMeetRepeatingInWindow(meetingBinder);
        boolean privateMeeting = MeetUtil.isMeetRestrictedForEvent(meetingBinder);
        boolean passwordMeeting = MeetUtil.canEditMeetDetails(meetingBinder);
        boolean waitingRoom = meetingBinder.isWaitingRoomEnabled();
        Log.d("MeetingLinkUtils", "handleMeetingBinder(), invited={}, privateMeeting={}, waitingRoom={}, passwordMeeting={}", invited, privateMeeting, waitingRoom, passwordMeeting);
        if (invited) {
            MeetingLinkUtils.dismissLoading(context);
            new MeetJoiner(context, meetingBinder).join();
        } else if (privateMeeting) {
            MeetingLinkUtils.dismissLoading(context);
            MeetingLinkUtils.showUnableToJoinDialog(context);
        } else if (passwordMeeting) {
            MeetingLinkUtils.dismissLoading(context);
            PreJoinMeetingActivity.launchInfoInput(context, domain, uri, meetingBinder, true, false);
        } else if (waitingRoom) {
            // The profile name and email identify the user both in the join data and in any roster
            // entry added later.
            String name = MyProfileInteractorImpl.getInstance().getConfig().getName();
            String email = MyProfileInteractorImpl.getInstance().getConfig().getEmail();
            JoinMeetingData joinData = new JoinMeetingData(sessionCode);
            joinData.setDisplayName(name);
            joinData.setEmail(email);
            ApiClient apiClient = TermsManager.getInstance().newBinderService();
            WaitingRosterCallback callback = new WaitingRosterCallback(this, apiClient, meetingBinder, name, email, joinData);
            String binderId = meetingBinder.getBoard().getId();
            apiClient.queryLists(binderId, callback);
        } else {
            MeetingLinkUtils.dismissLoading(context);
            new MeetJoiner(context, meetingBinder).join();
        }
    }

    @Override
    public void onError2(int errorCode, String s) {
        MeetingLinkUtils.dismissLoading(context);
        // Error code 2083 is reported as unable to join; every other code is reported as meeting
        // not found.
        if (errorCode == 2083) {
            MeetingLinkUtils.showUnableToJoinDialog(context);
        } else {
            MeetingLinkUtils.showMeetingNotFoundDialog(context);
        }
    }
}
