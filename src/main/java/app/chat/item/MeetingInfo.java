/*
 * Carries a meeting's settings, times and links between Android components as a Parcelable. The
 * Parcel constructor and writeToParcel move the same 23 values in the same order. Defaults set
 * here, such as waiting room on, layout 1 and join permission "none", apply only to the
 * no-argument constructor, because parceling overwrites them. editMode and connected are never
 * written, so they come back false after a round trip.
 */
package app.chat.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class MeetingInfo implements Parcelable {

    private static final String SERVICE_DEFAULT = "SERVICE_DEFAULT";
    /**
     * Android uses this to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Creator<MeetingInfo> CREATOR = new Creator<MeetingInfo>() {
        @Override
        public MeetingInfo createFromParcel(Parcel in) {
            return new MeetingInfo(in);
        }

        @Override
        public MeetingInfo[] newArray(int size) {
            return new MeetingInfo[size];
        }
    };
    private String meetingName;
    private boolean audioEnabled;
    private String joinUrl;
    private boolean videoEnabled;
    private Date endDate;
    private String recordingUrl;
    private boolean autoRecord;
    private boolean muteOnEntry;
    private boolean hostVideo;
    private boolean passwordProtected;
    private boolean privateMeeting;
    private String hostId;
    private long duration;
    private Date startDate;
    private String topic;
    private boolean waitingRoomEnabled = true;
    private String serviceType = SERVICE_DEFAULT;
    private String sharingInfo = null;
    private String location = null;
    private String dialInfo = null;
    private String webUrl = null;
    private String joinPermission = "none";
    private int layout = 1;
    private boolean editMode;
    private boolean connected;


    /**
     * The read order must match writeToParcel exactly.
     */
    public MeetingInfo(Parcel in) {

        meetingName = in.readString();
        joinUrl = in.readString();
        hostId = in.readString();
        // Dates travel as epoch milliseconds and always come back non-null here.
        startDate = new Date(in.readLong());
        endDate = new Date(in.readLong());
        audioEnabled = in.readInt() != 0;
        videoEnabled = in.readInt() != 0;
        recordingUrl = in.readString();
        muteOnEntry = in.readInt() != 0;
        hostVideo = in.readInt() != 0;
        autoRecord = in.readInt() != 0;
        waitingRoomEnabled = in.readInt() != 0;
        serviceType = in.readString();
        sharingInfo = in.readString();
        location = in.readString();
        dialInfo = in.readString();
        joinPermission = in.readString();
        layout = in.readInt();
        topic = in.readString();
        duration = in.readLong();
        webUrl = in.readString();
        privateMeeting = in.readInt() != 0;
        passwordProtected = in.readInt() != 0;

    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(meetingName);
        dest.writeString(joinUrl);
        dest.writeString(hostId);
        // startDate and endDate must be set before writing, since getTime() is called on both; the
        // no-argument constructor leaves them null.
        dest.writeLong(startDate.getTime());
        dest.writeLong(endDate.getTime());
        // Booleans are stored as 1 or 0 and read back as nonzero-is-true.
        dest.writeInt((audioEnabled) ? 1 : 0);
        dest.writeInt((videoEnabled) ? 1 : 0);
        dest.writeString(recordingUrl);
        dest.writeInt((muteOnEntry) ? 1 : 0);
        dest.writeInt((hostVideo) ? 1 : 0);
        dest.writeInt((autoRecord) ? 1 : 0);
        dest.writeInt((waitingRoomEnabled) ? 1 : 0);
        dest.writeString(serviceType);
        dest.writeString(sharingInfo);
        dest.writeString(location);
        dest.writeString(dialInfo);
        dest.writeString(joinPermission);
        dest.writeInt(layout);
        dest.writeString(topic);
        dest.writeLong(duration);
        dest.writeString(webUrl);
        dest.writeInt((privateMeeting) ? 1 : 0);
        dest.writeInt((passwordProtected) ? 1 : 0);
    }

    public MeetingInfo() {
    }

    public String getDisplayTopic() {

        if (topic != null) {
            String display = topic.replace("_", " ");
            String display2 = display.replace("/", " - ");
            return display2;
        }

        return topic;
    }


    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }


    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public boolean isPrivateMeeting() {
        return privateMeeting;
    }

    public void setPrivateMeeting(boolean privateMeeting) {
        this.privateMeeting = privateMeeting;
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    public void setPasswordProtected(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    public String getJoinUrl() {
        return joinUrl;
    }

    public void setJoinUrl(String joinUrl) {
        this.joinUrl = joinUrl;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getRecordingUrl() {
        return recordingUrl;
    }

    public void setRecordingUrl(String recordingUrl) {
        this.recordingUrl = recordingUrl;
    }

    public boolean isAutoRecord() {
        return autoRecord;
    }

    public void setAutoRecord(boolean autoRecord) {
        this.autoRecord = autoRecord;
    }

    public String getMeetingName() {
        return meetingName;
    }

    public void setMeetingName(String meetingName) {
        this.meetingName = meetingName;
    }

    public boolean isMuteOnEntry() {
        return muteOnEntry;
    }

    public void setMuteOnEntry(boolean muteOnEntry) {
        this.muteOnEntry = muteOnEntry;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    public boolean isWaitingRoomEnabled() {
        return waitingRoomEnabled;
    }

    public void setWaitingRoomEnabled(boolean waitingRoomEnabled) {
        this.waitingRoomEnabled = waitingRoomEnabled;
    }


    public boolean isHostVideo() {
        return hostVideo;
    }

    public void setHostVideo(boolean hostVideo) {
        this.hostVideo = hostVideo;
    }

    public void setJoinPermission(String joinPermission) {
        this.joinPermission = joinPermission;
    }

    public String getJoinPermission() {
        return joinPermission;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setDialInfo(String dialInfo) {
        this.dialInfo = dialInfo;
    }

    public String getDialInfo() {
        return dialInfo;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public int getLayout() {
        return layout;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setSharingInfo(String sharingInfo) {
        this.sharingInfo = sharingInfo;
    }

    public String getSharingInfo() {
        return sharingInfo;
    }

    @Override
    public String toString() {
        // Only the privacy, password and waiting room flags are printed.
        return "MeetInfo{" +
                "mIsPrivate=" + privateMeeting +
                ", mIsPassword=" + passwordProtected +
                ", mIsWaitingRoomEnabled=" + waitingRoomEnabled +
                '}';
    }
}
