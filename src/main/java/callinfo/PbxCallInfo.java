/*
 * Holds an immutable snapshot of one call log entry, built either from a UserCallLog or from a
 * Parcel. The public constructor flattens the log, joining the peer's names and always marking the
 * call as not outgoing. State and type are kept as raw integers and mapped to the enums only when
 * read. Equality and hashing depend on callId alone. writeToParcel and CREATOR must list the ten
 * fields in the same order.
 */
package callinfo;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.UserCallLog;

/**
 * A phone (PBX) call as its call log tells it: the call and its meeting, the peer, when it
 * started, its state and kind. One built from a log is a call coming in.
 */
public class PbxCallInfo implements Parcelable {
    private final String logId;
    private final String callId;
    private final String meetId;
    private final String peerUserId;
    private final String peerName;
    private final long startTime;
    /**
     * This is filled from the log's sequence number.
     */
    private final long notificationId;
    /**
     * This holds the raw status code, decoded by getState.
     */
    private final int status;
    /**
     * This holds a raw int that getType compares against CallType ordinals.
     */
    private final int type;
    private final boolean outgoing;

    public PbxCallInfo(UserCallLog log) {
        // The names are joined with a space and trimmed. For example, first "Ann" with last null
        // gives "Ann", and both null gives "".
        this(log.getId(), log.getCallId(), log.getSessionKey(), log.getPeerUserId(),
                ((log.getPeerFirstName() == null ? "" : log.getPeerFirstName()) + " "
                        + (log.getPeerLastName() == null ? "" : log.getPeerLastName())).trim(),
                log.getStartTime(), log.getSequence(), log.getStatus(), log.getType(), false);
    }

    private PbxCallInfo(String logId, String callId, String meetId, String peerUserId, String peerName, long startTime,
                        long notificationId, int status, int type, boolean outgoing) {
        this.logId = logId;
        this.callId = callId;
        this.meetId = meetId;
        this.peerUserId = peerUserId;
        this.peerName = peerName;
        this.startTime = startTime;
        this.notificationId = notificationId;
        this.status = status;
        this.type = type;
        this.outgoing = outgoing;
    }

    /** The id of the call log this call was read from. */
    public String getLogId() { return logId; }

    public String getCallId() { return callId; }

    public String getMeetId() { return meetId; }

    public String getPeerUserId() { return peerUserId; }

    public String getPeerName() { return peerName; }

    public long getStartTime() { return startTime; }

    public long getNotificationId() { return notificationId; }

    public boolean isOutgoing() { return outgoing; }

    /** The state whose status code the log holds; INITIALIZED for an unknown code. */
    public CallState getState() {
        // A linear scan over the nine states, matching on their status codes. A code such as 35
        // matches none.
        for (CallState state : CallState.values()) {
            if (state.getStatus() == status) return state;
        }
        return CallState.INITIALIZED;
    }

    public CallType getType() {
        // Only a value equal to UC's ordinal (1) maps to UC. Every other value, including 0 and
        // unknown ones, maps to PHONE.
        return type == CallType.UC.ordinal() ? CallType.UC : CallType.PHONE;
    }

    @Override
    public boolean equals(Object o) {
        // Two infos are equal only when both carry the same non-null callId. Every other field is
        // ignored.
        return o instanceof PbxCallInfo && callId != null && callId.equals(((PbxCallInfo) o).callId);
    }

    @Override
    public int hashCode() {
        // The hash is built from callId alone, to match equals.
        return callId == null ? 0 : callId.hashCode();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel field for field.
        dest.writeString(logId);
        dest.writeString(callId);
        dest.writeString(meetId);
        dest.writeString(peerUserId);
        dest.writeString(peerName);
        dest.writeLong(startTime);
        dest.writeLong(notificationId);
        dest.writeInt(status);
        dest.writeInt(type);
        // Parcel has no boolean write here, so the flag is stored as 1 or 0.
        dest.writeInt(outgoing ? 1 : 0);
    }

    public static final Creator<PbxCallInfo> CREATOR = new Creator<PbxCallInfo>() {
        @Override
        public PbxCallInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads consume the parcel in the order
            // writeToParcel wrote it.
            return new PbxCallInfo(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readLong(),
                    in.readLong(), in.readInt(), in.readInt(), in.readInt() == 1);
        }

        @Override
        public PbxCallInfo[] newArray(int size) {
            return new PbxCallInfo[size];
        }
    };
}
