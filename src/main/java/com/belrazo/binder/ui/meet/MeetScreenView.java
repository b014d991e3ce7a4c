/*
 * Declares what a meet screen view must show or change as the presenter drives it. This covers
 * host mode, presence and roster, presenter changes, the video area and placeholders, mic and
 * video enablement, recording state and indicators, the chat badge, annotation, folders,
 * connecting, joining and leaving progress, and the several error, warning and end-of-meet
 * messages. Because it extends BaseView and StopWatch.OnTimeChangedListener, every implementation
 * also receives the stopwatch's time changes.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.RectF;

import callinfo.CallState;
import app.annotation.ToolType;
import app.meet3.PresenceInteractor;
import app.model.Folder;
import app.model.SessionRoster;
import app.model.UserBinder;
import app.ui.base.BaseView;
import app.util4.StopWatch;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.meetsdk.MeetSdk;

public interface MeetScreenView extends BaseView, StopWatch.OnTimeChangedListener {

    /**
     * Checked exception declared only by setChatBadge, so callers of that method must catch it or
     * rethrow it.
     */
    public class MeetException extends Exception {
        public MeetException(String message) {
            super(message);
        }
    }

    void setHostMode(boolean isHost);
    void updatePresence(String rid, PresenceInteractor.PresenceData presence);
    void onRosterSelected(SessionRoster roster);

    void showRetry();
    void onPresenterChanged(SessionRoster presenter);

    /**
     * Errors arrive in two shapes: ListItem values for session errors, end errors and session
     * failures, and plain code-and-reason pairs for the others.
     */
    void showSessionError(ListItem item);
    void showSessionWarning(int code, String msg);

    void showNoVideo();
    /**
     * The rect is paired with a visible flag, so one call carries both the video area and whether
     * it is visible.
     */
    void setVideoRect(boolean visible, RectF rect);
    void setMicEnabled(boolean enabled);
    void setOrgId(String orgId);
    void setVideoEnabled(boolean enabled);

    void showErrorCode(int errorCode, String reason);
    void showJoinError(String message);

    void resetVideo();
    void showVideoPlaceholder();
    void hideVideoPlaceholder();

    void showStopRecording();

    void hideStopRecording();

    void setChatBadge(int count) throws MeetException;

    void clearChatBadge();

    void setScreenShareVisible(boolean isSharing);

    void setFullScreen(boolean full);

    void setRecordingState(MeetSdk.RecordingState recordingState);

    void setControlsEnabled(boolean enabled, boolean full);

    void hideControls();

    void drawAnnotation(RectF rect, ToolType type, boolean redraw);

    void clearSelection();

    void hideAnnotation();

    void setRecordingEnabled(boolean visible);

    void showTitle(String name);

    void hideAll();

    void showRecording();

    void showFolder(UserBinder binder, Folder folder);

    void showEmptyState();

    void hideEmptyState();

    void showRecordingIndicator();

    void hideRecordingIndicator();

    void showMeetInfo();

    void hideMeetInfo();

    void showBoardName(String boardName);

    void showConnecting();

    void refreshUi();

    void showShare();

    void showJoinProgress();

    void showEndMeetDialog();

    void setCallState(CallState state);

    void showLeaving();

    void setAnnotationActive(boolean active);

    void showAnnotationHint();

    void onBackToMeet();

    void hideVideoView();

    void setAudioStatus(int status);

    void setParticipantCount(int count);

    void closeView();

    void showMessage(String message, String content);

    void showEndError(ListItem error);

    void showMeetEnded();

    /**
     * Sets mute, video and screen-share state in one call.
     */
    void setMediaState(boolean isMuted, boolean isVideoOn, boolean isScreenSharing);

    void showAudioMuted();

    void showSessionFailure(ListItem pError);

    void showFailure(int errorCode, String reason);

    void showMeetStopped();

    void showWarning(int errorCode, String reason);

    void dismissDialogs();

    void onFailure(int errorCode, String reason);
}
