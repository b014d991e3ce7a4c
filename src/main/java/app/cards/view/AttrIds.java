/*
 * Holds three integer constants for card attributes, each assigned once in the static initializer
 * and read by name.
 */
package app.cards.view;

public final class AttrIds {
    public static final int attrCardStyle;
    public static final int attrCardPadding;
    public static final int attrCardElevation;

    static {
        attrCardStyle = 2130968881;
        attrCardPadding = 2130968889;
        attrCardElevation = 2130968896;
    }
}
