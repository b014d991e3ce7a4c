package loglevel;

/**
 * Higher values mean more verbose output: NONE 100, then ERROR 200 up to VERBOSE 600. Declaration
 * order does not follow the values, so compare getValue(), not ordinal().
 */
public enum LogLevel {
    /**
     * Logging disabled
     */
    NONE(100),

    /**
     * Most verbose logging level
     */
    VERBOSE(600),

    /**
     * Debug logging level
     */
    DEBUG(500),

    /**
     * Info logging level
     */
    INFO(400),

    /**
     * Warning logging level
     */
    WARN(300),

    /**
     * Error logging level
     */
    ERROR(200);

    private final int value;

    LogLevel(int value) {
        this.value = value;
    }

    /**
     * Get a value of logging level
     *
     * @return an int value of logging level
     */
    public int getValue() {
        return value;
    }
}
