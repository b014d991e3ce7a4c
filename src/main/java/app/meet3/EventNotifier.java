/*
 * Declares two callbacks: one for an event with a session key and data, and one for an error.
 */
package app.meet3;

public interface EventNotifier {
    void notifyEvent(String event, String sessionKey, String data);

    void notifyError(int errorCode, String description);
}
