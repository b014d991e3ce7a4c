package app.call2;

import app.model.UserBinder;
import app.model.UserProfile;
import app.ui.base.Presenter;

/**
 * Presenter of a ringing meeting or call: accepting (showMessage joins), declining with or
 * without closing the screen, and what the screen asks about the meeting.
 */
public interface CallPresenter extends Presenter<CallView, UserBinder> {
    boolean isRecording();

    boolean isHostUser(UserProfile user);

    boolean isInvitedUser(UserProfile user);

    boolean isPrivacyModeOn();

    void showMessage(String message);

    void showStatus(String message, boolean open);

    void setRingtoneEnabled(boolean dismiss);
}
