/*
 * Callback with a single no-argument method that signals completion.
 */
package app.config;

public interface CompletionCallback {
    void onComplete();
}
