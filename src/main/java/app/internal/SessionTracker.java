package app.internal;

/**
 * The state of one install session as its download goes on; the install manager sets the first
 * status (1, pending) before the download starts.
 */
public final class SessionTracker {
    private int status;

    public void setStatus(int status) {
        this.status = status;
    }
}
