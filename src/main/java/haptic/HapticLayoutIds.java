/*
 * Holds a single int id constant, ll_image, as a compile-time value.
 */
package haptic;

public final class HapticLayoutIds {

    public static final int ll_image = 0x7F090003;
}
