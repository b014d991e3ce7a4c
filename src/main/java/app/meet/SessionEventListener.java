package app.meet;

/**
 * Listener for session events.
 */
public interface SessionEventListener
{
	void onSessionStarted();

	void onSessionEnded();

	void onSessionFailed();
}
