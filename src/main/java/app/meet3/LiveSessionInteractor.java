/*
 * Declares the operations of one live meeting session. These cover starting or joining it, its
 * roster of participants, the files and pages it shares, recording, locking, and moving the host
 * and presenter roles. Actions answer asynchronously through a ResultListener, while roster,
 * session, file, sharing and page events come through the nested listener interfaces. The session
 * and roster listeners are passed together to init with the SDK client, file listeners are added
 * and removed, and the share, page-change and save-files listeners are each set.
 */
package app.meet3;

import com.belrazo.meetsdk.MeetSdk.MeetFeature;
import com.belrazo.meetsdk.ParticipantState;

import java.util.List;
import java.util.Map;

import app.meet.SessionTypes;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.Board;
import app.model.Page;
import app.model.SessionRoster;
import app.model.UserBinder;
import app.sdk.BinderSdkApi;

/**
 * One live meeting session: its roster, shared files and pages, and the host and presenter actions.
 */
public interface LiveSessionInteractor {
    /**
     * Takes the SDK client along with the session and roster listeners, which are not set anywhere
     * else in this interface.
     */
    void init(BinderSdkApi meetClient, SessionListener sessionListener, RosterListener rosterListener);

    void startMeet(SessionTypes.SessionConfig config, ResultListener<String> callback);

    void joinMeet(String sessionId, String rosterName, String rosterEmail, String password, ResultListener<String> callback);

    void stopPageSharing(ResultListener<Void> callback);

    void deleteFiles(List<? extends BinderItem> files, ResultListener<Void> callback);

    void switchToMeet(ResultListener<Void> callback);

    void inviteToMeet(List<String> phoneNumbers, List<String> emails, List<String> userIds, List<String> uniqueIds, List<String> teamIds, Map<String, List<String>> crossOrgUniqueIds, String inviteText, ResultListener<Void> callback);

    /**
     * Looks a participant up by numeric rid; getRosterById takes a String id instead.
     */
    ParticipantState getRosterByRid(long rid);

    boolean isPageSharingNotCoBrowsing();

    void lockMeet(ResultListener<Void> callback);

    UserBinder getUserBoard();

    boolean isFlexible();

    ParticipantState getRosterById(String id);

    String getSessionId();

    void addListener(FileListener listener);

    void removeListener(FileListener listener);

    void fetchRecordingUrl(ResultListener<String> callback);

    List<BinderFile> getFiles();

    List<BinderEntity> getPages();

    Page getPageById(String fileId);

    boolean hasActiveComponent();

    boolean isHost();

    /**
     * Host and presenter changes answer with a Boolean rather than Void.
     */
    void setHostTo(ParticipantState participantState, ResultListener<Boolean> callback);

    void setSaveMeetFilesListener(SaveMeetFilesListener listener);

    ParticipantState getPresenterRoster();

    boolean isChatStarted();

    int getRecordingStatus();

    void postServerLog(String tag, String message);

    void setShareListener(ShareListener shareListener);

    void retrievePages(ResultListener<List<BinderEntity>> callback);

    /**
     * Reports the recording URL through an EventNotifier, whereas fetchRecordingUrl answers a
     * String through a ResultListener.
     */
    void getRecordingUrl(EventNotifier notifier);

    Page getSharingPage();

    boolean isPageSharingStarted();

    Page getSharedPageInList();

    boolean hasCallFlagTag();

    boolean isOtherVideoStarted();

    String getMeetShareActionRoster();

    void leaveMeet(ResultListener<Boolean> callback);

    void endMeet(ResultListener<Boolean> callback);

    void setMyselfAsPresenter(boolean grabOnIdle, ResultListener<Boolean> callback);

    void cleanup();

    ParticipantState getMyRoster();

    boolean hasVideoRoster();

    ParticipantState getHostRoster();

    boolean isPresenter();

    boolean isCoBrowsingSharingPage();

    void unlockMeet(ResultListener<Void> callback);

    void switchToPage(String pageId, ResultListener<Void> callback);

    String getBinderId();

    boolean isLocked();

    List<ParticipantState> getRosters();

    Board getBoardInfo();

    void expelUser(SessionRoster roster, ResultListener<Void> callback);

    void updateParticipant(SessionRoster roster, ResultListener<Void> callback);

    void loadMeetDetails(ResultListener<Void> callback);

    void setPageChangeListener(MeetSessionSubscriber.PageSharingListener listener);

    boolean isWaitingForDS();

    void notifySaveMeetFilesHandler(boolean result);

    boolean isMeetEndPassively();

    void setPresenterTo(ParticipantState participantState, ResultListener<Boolean> callback);

    String getTopic();

    void reclaimHost(ResultListener<Boolean> callback);

    void setVideoStatus(String pageId, int status, long timestamp, ResultListener<Void> callback);

    /**
     * Session-level events. Only the elapsed time and the record state carry a value; the others
     * carry no argument.
     */
    interface SessionListener {
        void onSessionReady(String sessionKey);

        void onSessionEnded();

        void onSessionLockStateChanged();

        void onSessionExpired();

        void onSessionUpdated();

        void onSessionTimeElapsed(long time);

        void onDisconnected();

        void onReconnectingTimeout();

        void onReconnected();

        void onRecordStateChanged(int state);
    }

    /**
     * Participant events carry the ParticipantState concerned. Host and presenter changes carry
     * nothing, and the current holders can be read with getHostRoster and getPresenterRoster.
     */
    interface RosterListener {
        void onParticipantEnter(ParticipantState roster);

        void onParticipantLeft(ParticipantState roster);

        void onParticipantUpdated(ParticipantState roster);

        void onHostChanged();

        void onPresenterChanged();
    }

    interface ShareListener {
        void onShareStarted(MeetFeature type);

        void onShareStopped(MeetFeature type);
    }

    /**
     * File events carry one BinderItem each, while page events carry a list of Page objects.
     */
    interface FileListener {
        void onFileAdded(BinderItem file);

        void onFileDeleted(BinderItem file);

        void onFileUpdated(BinderItem file);

        void onFileConvertFailed(BinderItem file);

        void onPagesCreated(List<Page> pages);

        void onPagesDeleted(List<Page> pages);
    }

    /** Saves the meeting's files when it ends; the result comes back through the handler. */
    interface SaveMeetFilesListener {
        void saveMeetFiles(String sessionId, SaveMeetFilesHandler handler);
    }

    /**
     * Receives whether saving the files succeeded, through a single boolean.
     */
    interface SaveMeetFilesHandler {
        void onSaveResult(boolean succeeded);
    }
}
