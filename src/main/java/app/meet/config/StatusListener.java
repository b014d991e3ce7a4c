/*
 * Listener for status codes with text, plus separate plain messages.
 */
package app.meet.config;

public interface StatusListener {
    void onStatus(int code, String status);

    void onMessage(String message);
}
