/*
 * Single-callback listener that is told whether something became visible or hidden.
 */
package app.binder.fileviewer;

public interface PageVisibilityListener {
    void onVisibilityChanged(boolean visible);
}
