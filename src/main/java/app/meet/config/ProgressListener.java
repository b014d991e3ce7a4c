package app.meet.config;

/**
 * Receives progress as a percent together with a duration.
 */
public interface ProgressListener {

    void onProgress(int percent, int duration);
}
