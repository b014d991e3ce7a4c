package app.meet;

/**
 * A part of a live meeting (chat, audio, video, screen share ...), told when the meeting's
 * connection is ready, paused or stopped.
 */
public interface SessionComponent {
    void onReady();

    void onPaused();

    void onStopped();
}
