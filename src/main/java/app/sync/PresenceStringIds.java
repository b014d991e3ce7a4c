/*
 * Holds one int constant, assigned in a static initializer.
 */
package app.sync;

public final class PresenceStringIds {
    public static final int STRING_RES_ID;

    static {
        STRING_RES_ID = 2132083835;
    }
}
