package app.sharing;

import app.meet.SessionComponent;
import pririnix.PririNixFragment;

/**
 * Told of the file-sharing screen and of the session it shares in; as a session component its
 * ready, paused and stopped events are the session's resume, pause and close.
 */
public interface SharingListener extends SessionComponent {
    void onSharingFragmentCreated(PririNixFragment fragment);

    void onSharingFragmentDetached(PririNixFragment fragment);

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
