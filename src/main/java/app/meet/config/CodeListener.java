/*
 * Listener that receives an integer code paired with a message string.
 */
package app.meet.config;

public interface CodeListener {
    void onCode(int code, String message);
}
