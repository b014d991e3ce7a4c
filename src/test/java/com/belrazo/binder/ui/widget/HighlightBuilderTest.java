/*
 * Checks that HighlightBuilder colours a keyword in a TextView regardless of case. With all false
 * only the first match gets a ForegroundColorSpan; with all true every match does.
 */
package com.belrazo.binder.ui.widget;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HighlightBuilderTest {
    /**
     * Each call builds a fresh TextView, so spans from one run never mix with the other.
     */
    private Spanned highlight(boolean all) {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        new HighlightBuilder().highlight("Ann and ANNA", "ann", all).into(view);
        return (Spanned) view.getText();
    }

    @Test
    public void marksTheKeywordIgnoringCaseOnceOrEverywhere() {
        Spanned once = highlight(false);
        ForegroundColorSpan[] marks = once.getSpans(0, once.length(), ForegroundColorSpan.class);
        assertEquals(1, marks.length);
        // The first match is "Ann" at 0 to 3.
        assertEquals(3, once.getSpanEnd(marks[0]));
        Spanned every = highlight(true);
        marks = every.getSpans(0, every.length(), ForegroundColorSpan.class);
        // In "Ann and ANNA", "ann" matches "Ann" at 0 and "ANN" at 8; "and" does not match, so
        // there are two spans.
        assertEquals(2, marks.length);
        assertEquals(8, every.getSpanStart(marks[1]));
    }
}
