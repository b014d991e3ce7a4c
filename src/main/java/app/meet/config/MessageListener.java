/*
 * Listener notified with a single message string.
 */
package app.meet.config;

public interface MessageListener {
    void onNotify(String message);
}
