/*
 * Declares the contract for one meeting session: create or join, start, end, leave and release,
 * state checks, participant lookups, recording and audio control, page navigation, and the files
 * and entities of the session's board. Asynchronous operations report through ResultListener.
 * Ongoing changes arrive through the listeners given to initialize and those registered by the
 * setter and add methods, typed by the nested interfaces.
 */
package app.meet3;

import com.belrazo.meetsdk.MeetSdk;
import com.belrazo.meetsdk.ParticipantState;

import java.util.List;
import java.util.Map;

import app.meet.SessionTypes;
import app.model.UserBoard;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.Board;
import app.model.Page;
import app.model.SessionRoster;
import app.sdk.BinderSdkApi;

public interface SessionInteractor {

    boolean isActive();

    void setMuted(boolean muted);

    void queryRecordingStatus(ResultListener<Boolean> callback);

    void setAutoRecord(boolean autoRecord, ResultListener<Boolean> callback);

    void startSession(ResultListener<Void> listener);

    void endSession(ResultListener<Void> listener);

    void release();

    void createSession(final SessionTypes.SessionConfig config, final ResultListener<String> callback);

    void joinSession(String token, String privateHost, String topic, String fullName, ResultListener<String> callback);

    void leaveSession(ResultListener<Void> callback);

    String getSessionId();

    String getSessionKey();

    Page getCurrentPage();

    Page getPage();

    void updateDisplayName(String fullName, String newToken);

    void requestSessionToken(ResultListener<String> callback);

    String getTopic();

    /**
     * Participants are found by a long id, the same type SessionStateListener.onVideoChanged
     * reports, or by a string user id through getParticipantByUserId.
     */
    ParticipantState getParticipantById(long participantId);

    List<ParticipantState> getParticipants();

    int getParticipantCount();

    ParticipantState getCurrentParticipant();

    ParticipantState getLocalParticipant();

    ParticipantState getParticipantByUserId(String func);

    ParticipantState getHost();

    boolean isScreenSharing();

    void promoteParticipant(ParticipantState participant, ResultListener<Boolean> callback);

    void setHost(ParticipantState participant, ResultListener<Boolean> callback);

    void updateSettings(List<String> disabledFeatures, List<String> physicalButtons, List<String> allowedUris, List<String> blockedUris,
                        List<String> highlightedWords, Map<String, List<String>> masks, String options, ResultListener<Void> callback);

    void setEventNotifier(EventNotifier notify);

    /**
     * The page number is an int, matching what SessionStateListener.onPageChanged reports, and it
     * is given together with a board id and a long progress value.
     */
    void moveToPage(String boardId, int pageNumber, long progress, ResultListener<Void> callback);

    void addBinderListener(BinderListener listener);

    void removeBinderListener(BinderListener listener);

    List<BinderItem> getFiles();

    void loadBinderEntities(ResultListener<List<BinderEntity>> callback);

    List<BinderEntity> getBinderEntities();

    void addFiles(List<BinderItem> list, ResultListener<Void> callback);

    Page getPageById(String page);

    void addRoster(SessionRoster roster, ResultListener<Void> callback);

    void renameSession(String title, ResultListener<Void> callback);

    UserBoard getBinder();

    Board getBoard();

    void checkPermissions(ResultListener<Boolean> callback);

    /**
     * The only method that receives the SDK client. It also takes the state and participant
     * listeners, while other listeners come through setEventNotifier, addBinderListener,
     * addCommandHandler and setFeatureListener.
     */
    void initialize(BinderSdkApi client, SessionStateListener listener, ParticipantListener l);

    String getRoomName();

    boolean isRecording();

    boolean isLocked();

    void addCommandHandler(CommandHandler handler);

    boolean isReady();

    boolean isBusy();

    boolean isConnected();

    boolean isPrivate();

    boolean isFinished();

    boolean isStarted();

    void stopRecording(ResultListener<Void> listener);

    boolean isInMeeting();

    void toggleAudio(ResultListener<Boolean> callback);

    boolean isMuted();

    boolean isAudioConnected();

    void setFeatureListener(MeetFeatureListener listener);

    public interface MeetFeatureListener {
        void onFeatureEnabled(MeetSdk.MeetFeature feature);

        void onFeatureDisabled(MeetSdk.MeetFeature feature);
    }

    public interface BooleanCallback {
        void onResult(boolean isTrue);
    }

    /**
     * A handler answers for a feature name through BooleanCallback rather than by returning a
     * value, so it can reply later.
     */
    public interface CommandHandler {
        void handle(String feature, BooleanCallback callback);
    }

    public interface BinderListener {
        void onFileAdded(BinderItem file);

        void onFileUpdated(BinderItem file);

        void onFileDeleted(BinderItem file);

        void onFileMoved(BinderItem file);

        void onPagesAdded(List<Page> pages);

        void onPagesUpdated(List<Page> pages);
    }

    /**
     * onParticipantAdded and onParticipantUpdated carry no data, while the joined, left and
     * changed events pass the affected ParticipantState.
     */
    public interface ParticipantListener {
        void onParticipantAdded();

        void onParticipantUpdated();

        void onParticipantJoined(ParticipantState participant);

        void onParticipantLeft(ParticipantState participant);

        void onParticipantChanged(ParticipantState participant);
    }

    public interface SessionStateListener {
        void onStateChanged();

        void onConnected();

        void onDisconnected();

        void onStarted();

        void onEnded();

        void onRecordingChanged();

        void onVideoChanged(long participantId);

        void onMuteChanged();

        void onPageChanged(int page);

        void onTopicChanged(String topic);
    }
}
