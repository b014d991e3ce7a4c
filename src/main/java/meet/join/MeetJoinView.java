/*
 * Callbacks for meet joining: errors, a started meet, a joined audio call, and the end of the
 * meet.
 */
package meet.join;

import android.os.Bundle;

import app.ui.base.BaseView;
import call.CallInfo;

public interface MeetJoinView extends BaseView {
    void onError(int errorCode, String errorMsg);
    void onMeetStarted(String meetKey);
    void showError(String message);

    void onAudioCallJoined(CallInfo info, Bundle args);

    void onMeetEnded();
}
