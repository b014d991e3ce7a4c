/*
 * Holds the constant for the text placed in the feed's "more" footer.
 */
package app.cards.view;

public final class StringIds {
    public static final int footerMoreText;

    static {
        footerMoreText = 2132019396;
    }
}
