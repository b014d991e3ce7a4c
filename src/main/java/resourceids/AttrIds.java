/*
 * Holds three integer ids as compile-time constants fixed in this class.
 */
package resourceids;

public final class AttrIds {
    public static final int firstId = 2130968630;
    public static final int secondId = 2130969325;
    public static final int thirdId = 2130969630;
}
