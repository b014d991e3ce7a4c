/*
 * Holds a single int id constant, content_description_edit, as a compile-time value.
 */
package haptic;

public final class HapticStringIds {

    public static final int content_description_edit = 0x7F0403AD;
}
