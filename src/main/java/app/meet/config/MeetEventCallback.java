package app.meet.config;

/**
 * Meeting lifecycle events; totals on join and leave is a participant count.
 */
public interface MeetEventCallback {

    void onStart();

    void onEnd();

    void onTimeout(long duration);

    void onJoin(String userId, long totals);

    void onLeave(String userId, long totals);

    void onRangeUpdate(String action, long position, long duration);

    void onSeek(long position, long duration);
}
