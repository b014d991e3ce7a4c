/*
 * Parcelable call participant that reports its ParticipantState.
 */
package meeting;

import android.os.Parcelable;

public interface CallParticipant extends Parcelable {
    enum ParticipantState {
        INVITED,
        NO_RESPONSE,
        JOINED,
        LEFT;

        /**
         * Maps a stored ordinal back to a state by scanning values(). An unknown ordinal such as 7
         * or -1 falls back to INVITED instead of throwing.
         */
        public static ParticipantState fromOrdinal(int ordinal) {
            for (ParticipantState participantState : ParticipantState.values()) {
                if (participantState.ordinal() == ordinal) {
                    return participantState;
                }
            }

            return INVITED;
        }
    }

    ParticipantState getState();
}
