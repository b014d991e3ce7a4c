package meet.ui;

import com.belrazo.meetsdk.MeetSdk;

import app.model.Page;
import app.model.SessionRoster;
import app.ui.base.BaseView;

/** The floating view of a live meeting: the shared page or the presenter, and the meeting's state. */
public interface BriefView extends BaseView {
    void showPeer(SessionRoster peer);

    void showMeetingDetails(Page page);

    void setSharePeer(SessionRoster peer);

    void refreshSelfView();

    void setStatusLabel(int status);

    void setMeetingActive(boolean active);

    void showTitle(String title);

    void setChatBadge(int badge);

    void setRecordingState(MeetSdk.RecordingState state);
}
