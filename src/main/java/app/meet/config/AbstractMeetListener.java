/*
 * Abstract MeetEventCallback that adds participant-change and duration callbacks for subclasses to
 * implement.
 */
package app.meet.config;

public abstract class AbstractMeetListener implements MeetEventCallback {
    public abstract void onParticipantChanged(String userId, long totals);

    public abstract void onDuration(long duration);
}
