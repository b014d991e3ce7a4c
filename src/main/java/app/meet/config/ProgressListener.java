package app.meet.config;

/**
 * Receives progress as a percent together with a duration.
 */
public interface ProgressListener {

    void onProgress(int percent, int duration);

    /** The binder screen's content moved vertically: its new top and its y on screen. */
    void onLayoutChanged(int top, int screenY);
}
