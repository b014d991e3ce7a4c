/*
 * Notified with the new value when an enabled state changes.
 */
package app.chatconfig;

public interface ChatEnabledCallback {

    void onEnabledChanged(boolean enabled);
}
