/*
 * Holds four integer constants for card colours, each assigned once in the static initializer and
 * referenced by name from view code.
 */
package app.cards.view;

public final class ColorIds {
    public static final int colorCardBackground;
    public static final int colorCardText;
    public static final int colorCardDivider;
    public static final int colorCardAccent;

    static {
        colorCardBackground = 2131099703;
        colorCardText = 2131099704;
        colorCardDivider = 2131102541;
        colorCardAccent = 2131102545;
    }
}
