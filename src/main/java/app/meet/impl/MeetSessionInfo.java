/*
 * Turns a UserBinder into CallInfo by copying selected values once in the constructor. The getters
 * for those values therefore return a snapshot, while isInProgress, isMuteOnEntry and isLocked
 * read the binder each time they are called. Equality and hashing depend only on the binder.
 * Parceling writes the binder's ID and object ID, and CREATOR rebuilds from a bare binder holding
 * just those two, so every other copied value comes from what that bare binder returns.
 */
package app.meet.impl;

import call.CallInfo;
import app.user.CallObject;
import app.core.UserItem;
import app.model.KeyValueEntry;
import app.model.Resource;
import app.model.UserBinder;
import app.util4.BoardMeetUtil;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

public class MeetSessionInfo implements CallInfo {

    private final String sessionId;
    private final String meetKey;
    private final CallObject audioSettings;
    private final boolean muteOnJoin;
    private final String topic;
    private final String hostName;
    private final String hostEmail;
    private final boolean chatEnabled;
    private final boolean recordingEnabled;
    private final boolean videoEnabled;
    private final long createdAt;
    private final long expireAt;
    private final long updatedAt;
    private final long scheduledAt;
    /**
     * Starts at 10 and can be changed through the setter. It is not written to the parcel, so an
     * unparceled copy is back to 10.
     */
    private int participantLimit = 10;
    private final int type;
    private final UserBinder meet;
    private final boolean isPrivate;
    private final boolean legacy;
    private long startTime;
    private final String passcode;

    public MeetSessionInfo(UserBinder meet) {
        // Values are copied here once. Later changes to the binder show only through methods that
        // read meet directly.
        this.startTime = meet.getRevision();
        this.sessionId = meet.getMeetSessionKey();
        this.meetKey = meet.getDisplayName();
        this.audioSettings = new UserItem(meet.getBoard().getOwner());
        this.muteOnJoin = meet.isMeetStarted();
        this.createdAt = meet.getMeetStartTime();
        this.updatedAt = meet.getMeetEndTime();
        this.expireAt = meet.getScheduledStartTime();
        this.scheduledAt = meet.getScheduledEndTime();

        String hostName = null;
        String hostEmail = null;
        // The record resource is optional, and without it hostName and hostEmail both stay null.
        Resource meetRecordResource = meet.getMeetRecordResource();
        if (meetRecordResource != null) {
            hostName = meetRecordResource.getUrl();
            hostEmail = meetRecordResource.getDisplayName();
        }
        this.hostName = hostName;
        this.recordingEnabled = meet.isRecurringMeet();
        // isPrivate is the inverse of BoardMeetUtil.isAutoJoinPending for this binder.
        this.isPrivate = !BoardMeetUtil.isAutoJoinPending(meet);
        this.passcode = meet.getMeetAgenda();
        this.topic = meet.getMeetUrl();
        this.hostEmail = hostEmail;
        this.legacy = isLegacyMeet(meet);
        this.chatEnabled = meet.isPasswordProtected();
        this.videoEnabled = meet.isPrivate();
        this.type = meet.getVendorServiceType();
        this.meet = meet;
    }

    private boolean isLegacyMeet(UserBinder meet) {
        return meet.getAccessType() == 0 && meet.getStatus() == 10;
    }

    @Override
    public boolean isInProgress() {
        // Read live from the binder: a meet that has started and then ended gives false.
        return meet.isMeetStarted() && !meet.isMeetEnded();
    }

    public boolean isMuteOnEntry() {
        // Tags are read live, unlike isMuteOnJoin, which returns the value captured at
        // construction. A null list or null entries are skipped. Only the value "1" counts, so "0"
        // or "true" gives false. A matching key must carry a non-null value, because equals is
        // called on that value.
        List<KeyValueEntry> tags = meet.getTags();
        if (tags != null) {
            for (KeyValueEntry tag : tags) {
                if (tag != null && "API_mute_participants_upon_entry".equals(tag.getKey()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setParticipantLimit(int participantLimit) {
        this.participantLimit = participantLimit;
    }

    public int getParticipantLimit() {
        return participantLimit;
    }

    public int getMeetType() {
        return type;
    }

    public boolean isLegacy() {
        return legacy;
    }

    public UserBinder getMeet() {
        return meet;
    }

    public boolean isLocked() {
        // Reads the same call flag that MeetJoiner uses to pick the audio-call path, and reads it
        // live.
        return getMeet().isMxCallFlagOn();
    }

    public static final Parcelable.Creator<MeetSessionInfo> CREATOR = new Parcelable.Creator<MeetSessionInfo>() {
        @Override
        public MeetSessionInfo createFromParcel(Parcel source) {
            String id = source.readString();
            String objectId = source.readString();
            UserBinder binder = new UserBinder();
            binder.setId(id);
            binder.setObjectId(objectId);
            return new MeetSessionInfo(binder);
        }

        @Override
        public MeetSessionInfo[] newArray(int size) {
            return new MeetSessionInfo[size];
        }
    };

    @Override
    public String getSessionKey() {
        return sessionId;
    }

    @Override
    public String getMeetKey() {
        return meetKey;
    }

    @Override
    public CallObject getOwner() {
        return audioSettings;
    }

    @Override
    public boolean isMuteOnJoin() {
        return muteOnJoin;
    }

    @Override
    public boolean equals(Object o) {
        // Two infos are equal when their binders are equal, whatever the copied fields hold, and
        // hashCode follows the same binder.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!(o instanceof MeetSessionInfo)) {
            return false;
        }
        MeetSessionInfo meetSessionInfo = (MeetSessionInfo) o;
        return meet.equals(meetSessionInfo.meet);
    }

    @Override
    public int hashCode() {
        return Objects.hash(meet);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ID and then the object ID, in the order CREATOR reads them back.
        dest.writeString(this.meet.getId());
        dest.writeString(this.meet.getObjectId());
    }
}
