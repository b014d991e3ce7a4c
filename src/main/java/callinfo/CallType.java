package callinfo;

/**
 * How a call is carried: over the phone network or in the app.
 */
public enum CallType {
    PHONE,
    UC
}
