/*
 * Swaps the marks for a text colour plus a StyleSpan, so setBackgroundColor has no effect here.
 * setHighlightColor sets the same colour as setTextColor.
 */
package com.belrazo.binder.ui.widget;

import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * HighlightBuilder whose marks are a text colour plus a typeface style (Typeface.NORMAL, BOLD...).
 */
public class HighlightTextBuilder extends HighlightBuilder {
    private int style = Typeface.NORMAL;

    public HighlightTextBuilder setStyle(int style) {
        this.style = style;
        return this;
    }

    public HighlightTextBuilder setHighlightColor(int color) {
        setTextColor(color);
        return this;
    }

    /**
     * Same as highlight with the all flag; true marks every match.
     */
    public Highlighted highlightAll(String text, String keyword, boolean all) {
        return highlight(text, keyword, all);
    }

    @Override
    protected Object[] marks() {
        return new Object[]{new ForegroundColorSpan(textColor), new StyleSpan(style)};
    }
}
