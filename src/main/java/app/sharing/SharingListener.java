package app.sharing;

import app.meet.SessionComponent;

/**
 * Told of the session a file share runs in; as a session component its ready, paused and stopped
 * events are the session's resume, pause and close.
 */
public interface SharingListener extends SessionComponent {
    void onResumeSession();

    void onPauseSession();

    void onSessionClosed();

    default void onReady() {
        onResumeSession();
    }

    default void onPaused() {
        onPauseSession();
    }

    default void onStopped() {
        onSessionClosed();
    }
}
