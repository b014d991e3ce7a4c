package app.workspace

import com.belrazo.binder.ui.meet.MeetManager
import app.model.UserBinder

/**
 * Returns a numeric status (0 to 4) describing the meet state of the given binder.
 */
fun getBinderStatus(userBinder: UserBinder): Int {
    if (userBinder.isMeetEnded()) {
        // The meet is ended.
        return 0;
    }

    // An RSVP value of 20 returns 0 before any meet-state check runs.
    val rsvpStatus = userBinder.getRsvpStatus()
    if (rsvpStatus == 20) {
        return 0;
    }

    // Only non-owners can require RSVP, and only when status is 10 and the RSVP value is 0.
    val requireRsvp: Boolean = !userBinder.isOwner() && userBinder.getStatus() == 10 && rsvpStatus == 0

    // Checks run in order, so the current meet (2) wins over host joined (3), which wins over
    // pending RSVP (1).
    if (userBinder.isMeetStarted()) {
        if (MeetManager.isCurrentMeet(userBinder.meetSessionKey)) {
            // This is the current joined meet.
            return 2
        }

        if (userBinder.isHostJoined()) {
            // If Meet is started and host is in.
            return 3;
        }

        if (requireRsvp) {
            // If pending.
            return 1;
        }
    } else {
        // Read once, so the end-time and start-time checks compare against the same instant.
        val now = System.currentTimeMillis();
        if (userBinder.getScheduledEndTime() < now) {
            // to end.
            return 0;
        }

        if (requireRsvp) {
            // waiting rsvp status
            return 1;
        }

        // Meet is about to start.
        if (userBinder.getScheduledStartTime() <= now) {
            // Reached only when the scheduled start has passed and the scheduled end has not.
            if (userBinder.isOwner()) {
                return 4;
            } else {
                // member.
                return 3;
            }
        }
    }

    // Started meets that match no case above, and meets not yet due, fall through to 0.
    return 0;
}
