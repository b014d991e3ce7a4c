package session;

/**
 * Where a roster stands in a meeting's waiting room; the value is the one kept in the roster's
 * "waiting_user_status".
 */
public enum RosterStatus {
    none(0), pending(10), approved(20), blocked(30);

    private final int value;

    RosterStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The status with that value; none for a value that is not one of them. */
    public static RosterStatus fromValue(int value) {
        for (RosterStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return none;
    }
}
