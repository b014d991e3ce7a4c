package callinfo;

/**
 * State of a phone or app call, with the status code the call log stores for it.
 */
public enum CallState {
    INITIALIZED(0),
    RINGING(10),
    CONNECTING(20),
    CONNECTED(30),
    DECLINED(40),
    CANCELED(50),
    NO_ANSWER(60),
    FAILED(70),
    ENDED(80);

    private final int status;

    CallState(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /** Whether the call is over, however it ended. */
    public boolean isTerminated() {
        return status >= DECLINED.status;
    }
}
