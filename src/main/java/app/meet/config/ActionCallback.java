/*
 * Receives show and hide notifications through two separate no-argument callbacks.
 */
package app.meet.config;

public interface ActionCallback {
    void onShow();

    void onHide();
}
