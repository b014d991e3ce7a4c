/*
 * Holds the card spacing constant that CardViewFactory reads as pixels.
 */
package app.cards.view;

public final class DimenIds {
    public static final int cardSpacing;

    static {
        cardSpacing = 2131165314;
    }
}
