/*
 * Process-wide holder of an integer session state and one pending callback, created lazily by
 * double-checked locking on a volatile field. Setting a new state may clear or fire the callback;
 * isInProgress() reports states 1 and 3.
 */
package app.util5;

public  class SessionState {

    private int state = 0;

    private static volatile SessionState instance = null;

    private Callback callback;

    public static SessionState getInstance() {
        if (instance == null) {
            synchronized (SessionState.class) {
                if (instance == null) {
                    instance = new SessionState();
                }
            }
        }
        return instance;
    }

    public void setState(int state) {
        // Setting the current state again does nothing. For example, in state 5, setCallback()
        // followed by setState(5) does not fire the new callback.
        if (this.state == state) { return; }
        this.state = state;

        switch (state) {
            case 2:
                // the pending callback is dropped without being notified
                callback = null;
                break;
            case 5:
                // the pending callback is notified once, then dropped
                if (callback != null) {
                    callback.onTerminate();
                    callback = null;
                }
                break;
        }
    }

    public boolean isInProgress() {
        return state == 1 || state == 3;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    interface Callback {
        void onTerminate();
    }
}
