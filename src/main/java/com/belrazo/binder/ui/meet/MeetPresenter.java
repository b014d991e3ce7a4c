/*
 * Declares what the meet screen can ask of its presenter, bound to MeetScreenView as the view
 * type. This covers state queries such as host, presenter, recording, mute and video flags; media
 * and screen-share toggles; recording control; sharing of items, files, images and video; roster
 * and video visibility; and leaving or ending the meet. Of these, requestPresenter, startRecording
 * and stopMeet report back through a Callback<Void>, and the other commands take no callback.
 */
package com.belrazo.binder.ui.meet;

import android.net.Uri;

import java.util.List;

import app.media.ImageProcessor;
import app.meet.SessionTypes;
import app.model.BinderItem;
import app.model.GroupMembership;
import app.model.NestedEntity;
import app.model.SessionRoster;
import app.model.StubItem;
import app.model.UserBinder;
import app.ui.base.Presenter;
import com.belrazo.meetsdk.Callback;

public interface MeetPresenter<T> extends Presenter<MeetScreenView, Void> {

    UserBinder getBinder();

    void setMeetCode(String meetCode);

    void updateTitle(String title, String time);

    void setTitle(String title);

    void onStatusMessage(String message);

    void requestPresenter(Callback<Void> callback);

    /**
     * Unlike startRecording, stopRecording takes no callback.
     */
    void startRecording(Callback<Void> callback);

    void stopRecording();

    void refresh();

    void setPictureUri(Uri uri);

    void uploadImage(ImageProcessor.ImageInfo imageInfo, String bbPath);

    void clearSelection();

    void setRecordStatus(int status);

    boolean isLandscape();

    boolean isPresenter();

    boolean isHost();

    boolean isRecording();

    boolean isMuted();

    boolean isVideoOn();

    /**
     * Unlike the boolean queries, this returns the session's state as a SessionTypes.SessionState
     * value.
     */
    SessionTypes.SessionState getSessionState();

    boolean isScreenSharing();

    boolean isSessionLive();

    void setVideoOn(boolean isOn);

    void setAudioOn(boolean isOn);

    void setCameraPaused(boolean isPaused);

    void startScreenShare();

    void stopScreenShare();

    void shareItem(StubItem item, NestedEntity entity);

    void joinAudio();

    void leaveMeet();

    void endCall();

    void stopMeet(Callback<Void> callback);

    void resumeVideo();

    void pauseVideo();

    void shareVideo(ImageProcessor.VideoInfo videoInfo);

    void showVideo();

    void hideVideo();

    void showRoster();

    void hideRoster();

    SessionRoster getSelfRoster();

    String getMeetName();

    boolean isFullScreen();

    boolean isAudioOn();

    boolean isCameraOn();

    void toggleVideo();

    void showError(String errorMessage, String errorDetail);

    List<GroupMembership> getParticipants();

    void onFilesSelected(String folderId, List<BinderItem> binds);

    void post(Object object);
}
