/*
 * Single no-argument callback signalling that some operation has completed.
 */
package app.account;

public interface SimpleCallback {
    void onComplete();
}
