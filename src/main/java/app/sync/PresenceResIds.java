/*
 * Holds three int constants, each assigned once in a static initializer.
 */
package app.sync;

public final class PresenceResIds {
    public static final int RES_ID_FIRST;
    public static final int RES_ID_SECOND;
    public static final int RES_ID_THIRD;

    static {
        RES_ID_FIRST = 2131165507;
        RES_ID_SECOND = 2131165509;
        RES_ID_THIRD = 2131165511;
    }
}
