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

    /** The server turned the client away (error 160); maxBodySize is the allowed request size. */
    default void onClientRejected(String description, long maxBodySize) {
    }

    /** The server turned a message away (error 170). */
    default void onMessageRejected() {
    }

    /** The chat history reached the plan's limit of hours. */
    default void onLimitReached(long hours) {
    }
}
