/*
 * Holds three integer constants for card icons, each assigned once in the static initializer and
 * referenced by name.
 */
package app.cards.view;

public final class DrawableIds {
    public static final int iconPlaceholder;
    public static final int iconLink;
    public static final int iconAttachment;

    static {
        iconPlaceholder = 2131231112;
        iconLink = 2131231264;
        iconAttachment = 2131231267;
    }
}
