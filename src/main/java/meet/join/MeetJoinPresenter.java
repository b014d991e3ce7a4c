/*
 * Contract for joining a meet tied to a binder: scheduled, anonymous or audio-only joining, and a
 * per-user auto-mute preference.
 */
package meet.join;

import app.ui.base.Presenter;
import app.model.UserBinder;

public interface MeetJoinPresenter extends Presenter<MeetJoinView, UserBinder> {
    void joinMeet(Boolean isAutoVoip, boolean isCallAccepted);
    void joinAudioCall(Boolean voipAutoJoin, boolean startAttendeeCameraRequested);
    void startMeet(String mFirstName, String mLastName, String mEmail, String phoneNumber, Boolean isAutoVoip, boolean isCallAccepted);
    void setAutoMute(boolean b);
    void setBinderId(String id);
    boolean isAutoMute();
}
