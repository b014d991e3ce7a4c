/*
 * Exposes a fixed set of R.id view and item ids as int constants, under the names the rest of the
 * code uses.
 */
package app.cards.view;

import com.talmelor.pestdaily.R;

/** View and item ids of the app, under the names the code reads. */
public final class ViewIds {
    /**
     * Each field equals its R.id namesake, so the two can be used interchangeably.
     */
    public static final int amount = R.id.amount;
    public static final int buttons = R.id.buttons;
    public static final int currency = R.id.currency;
    public static final int footerMoreView = R.id.footerMoreView;
    public static final int image = R.id.image;
    public static final int label = R.id.label;
    public static final int percentage = R.id.percentage;
    public static final int playButton = R.id.playButton;
    public static final int subtitle = R.id.subtitle;
    public static final int symbol = R.id.symbol;
    public static final int title = R.id.title;
}
