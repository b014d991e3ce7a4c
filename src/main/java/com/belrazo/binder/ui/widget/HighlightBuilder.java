/*
 * highlight lowercases text and keyword in the default locale, finds the keyword and puts the
 * spans from marks on each match. Highlighted wraps the result and into sets it on a TextView.
 * Subclasses change the look by overriding marks.
 */
package com.belrazo.binder.ui.widget;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.Locale;

/**
 * Marks a search keyword inside a text with the configured text and background colours, ignoring
 * case: highlight(text, keyword).into(textView).
 */
public class HighlightBuilder {
    /**
     * Transparent by default, so only the text colour shows until a background is set.
     */
    private int backgroundColor = Color.TRANSPARENT;
    protected int textColor = Color.BLACK;

    public HighlightBuilder setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public HighlightBuilder setTextColor(int color) {
        textColor = color;
        return this;
    }

    public Highlighted highlight(String text, String keyword) {
        return highlight(text, keyword, false);
    }

    /** With all, every occurrence of keyword is marked; otherwise the first one only. */
    public Highlighted highlight(String text, String keyword, boolean all) {
        // Null text becomes an empty string; empty text or keyword returns the text unmarked.
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(keyword)) {
            String lower = text.toLowerCase(Locale.getDefault());
            String key = keyword.toLowerCase(Locale.getDefault());
            int start = lower.indexOf(key);
            while (start >= 0) {
                int end = start + key.length();
                // marks returns new span objects for each match, because setting one span object
                // again moves it instead of adding a second range.
                for (Object mark : marks()) {
                    spannable.setSpan(mark, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The search resumes at end, so matches don't overlap: keyword "aa" in "aaaa" with
                // all marks 0-2 and 2-4.
                start = all ? lower.indexOf(key, end) : -1;
            }
        }
        return new Highlighted(spannable);
    }

    /** The spans put on one occurrence. */
    protected Object[] marks() {
        return new Object[]{new ForegroundColorSpan(textColor), new BackgroundColorSpan(backgroundColor)};
    }

    public static class Highlighted {
        private final CharSequence text;

        Highlighted(CharSequence text) {
            this.text = text;
        }

        public void into(TextView view) {
            view.setText(text);
        }
    }
}
