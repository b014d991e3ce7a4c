/*
 * Callbacks through which a bridge install reports start, completion, or an error with an int
 * code.
 */
package app.splitinstall;

public interface SplitInstallCallback {
    void onComplete();

    void onError(int i);

    void onStart();
}
