/*
 * Wraps a roster entry as a CallParticipant. Names are copied once in the constructor, but the
 * state is derived from the roster's current invite response on each call. Equality and hashing
 * follow the wrapped roster. Parceling writes the roster's ID and object ID, and CREATOR builds a
 * fresh SessionRoster from them, so an unparceled user is never the same roster object as the one
 * that was sent.
 */
package app.meet.impl;

import android.os.Parcel;
import android.os.Parcelable;

import meeting.CallParticipant;
import app.model.SessionRoster;

public class MeetUser implements CallParticipant {

    private final String participantId;
    private final String uniqueId;
    private final String displayName;
    private CallParticipant.ParticipantState state;
    private final SessionRoster wrappedUser;

    public MeetUser(SessionRoster user) {
        this.participantId = user.getDisplayName();
        this.uniqueId = user.getUniqueId();
        this.displayName = user.getUserGroupId();
        // This snapshot is set but not used by getState, which reads the roster again each time.
        this.state = ParticipantState.fromOrdinal(user.getInviteResponse().ordinal());
        wrappedUser = user;
    }

    @Override
    public ParticipantState getState() {
        // The mapping goes by ordinal, so InviteResponse and ParticipantState must keep matching
        // order. Reordering either enum changes the state reported.
        return CallParticipant.ParticipantState.fromOrdinal(wrappedUser.getInviteResponse().ordinal());
    }

    @Override
    public String toString() {
        return "User{" +
                "mUniqueID='" + uniqueId + '\'' +
                ", mParticipantId='" + participantId + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MeetUser user = (MeetUser) o;
        return wrappedUser.equals(user.wrappedUser);
    }

    @Override
    public int hashCode() {
        return wrappedUser.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.wrappedUser.getId());
        dest.writeString(this.wrappedUser.getObjectId());
    }

    public static final Parcelable.Creator<MeetUser> CREATOR = new Parcelable.Creator<MeetUser>() {
        @Override
        public MeetUser createFromParcel(Parcel source) {
            // Reads the two strings in the order writeToParcel wrote them and passes them as the
            // second and third SessionRoster constructor arguments, with null as the first.
            String uniqueId = source.readString();
            String participantId = source.readString();
            SessionRoster user = new SessionRoster(null, uniqueId, participantId);
            return new MeetUser(user);
        }

        @Override
        public MeetUser[] newArray(int size) {
            return new MeetUser[size];
        }
    };


    public SessionRoster getParticipant() {
        return wrappedUser;
    }
}
