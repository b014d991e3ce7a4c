/*
 * Answers two meeting permission questions. Each is first gated by a feature toggle and returns
 * false on null input.
 */
package app.util4;

import app.meet3.MyProfileInteractorImpl;
import app.model.Board;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.res.FeatureFlags;
import feature.FeatureToggles;

public class MeetPolicy {

    public static boolean canJoinMeet(GroupMembership groupMembership) {
        if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.join_meet_enabled)) {
            return false;
        }

        if (groupMembership == null) {
            return false;
        }

        // Also returns false until the profile is ready, and false when the membership title
        // equals the profile title (compared null-safely).
        if (!MyProfileInteractorImpl.getInstance().isReady()) {
            return false;
        }

        if (TextValidator.equalsNullSafe(groupMembership.getTitle(), MyProfileInteractorImpl.getInstance().getTitle())) {
            return false;
        }

        return true;
    }

    public static boolean isRecordingEnabled(Board board) {
        if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.recording_enabled)) {
            return false;
        }

        if (board == null) {
            return false;
        }

        UserBinder userBinder = board.getUserBoard();

        if (userBinder == null) {
            return false;
        }

        // With the toggle on and a user board present, the result is that board's isExternal flag.
        return userBinder.isExternal();
    }
}
