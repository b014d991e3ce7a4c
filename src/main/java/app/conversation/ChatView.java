package app.conversation;

import java.util.List;

import app.meet3.PresenceInteractor;
import app.model.Board;
import app.model.GroupMembership;

/**
 * The screen a workspace's chat and meet actions report to: messages for actions that failed or
 * are not available, the conversation, chat and meet it should open, call and meet progress, and
 * changes of members, presence and unread count.
 */
public interface ChatView {
    void updateUI();

    void showActionFailedMessage();

    void showNoMembersMessage();

    void onBinderDeleted();

    void showMeetNotAvailableMessage();

    void showCallNotAvailableMessage();

    void openConversation(List<GroupMembership> selectedMemberList, Board board);

    void onJoinMeetFailed();

    void openChatWith(GroupMembership member);

    void onMembersChanged();

    void onPresenceChanged(PresenceInteractor.PresenceData state);

    void onUnreadCountChanged();

    void onCallEnded();

    void hideProgress();

    void navigatorToScheduleMeet(List<GroupMembership> members);

    void navigateToMeet(String meetKey);

    void onMeetEnded();

    void onMeetListChanged();

    void showAudioCallProgress();

    void showCallFailedAlert();

    void showStartMeetProgress();

    void showContinueDialog();
}
