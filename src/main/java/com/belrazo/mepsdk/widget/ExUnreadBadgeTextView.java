/*
 * Shows an unread count as a badge that is hidden at zero or below and caps large counts.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Unread-count badge: hidden when there is nothing unread, otherwise the count, capped at "99+".
 */
public class ExUnreadBadgeTextView extends AppCompatTextView {
    private static final int MAX_COUNT = 99;

    public ExUnreadBadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUnreadCount(int count) {
        if (count <= 0) {
            setVisibility(View.GONE);
            return;
        }
        // For example, 150 shows "99+" and 99 shows "99", so the text is never longer than three
        // characters.
        setText(count > MAX_COUNT ? MAX_COUNT + "+" : String.valueOf(count));
        setVisibility(View.VISIBLE);
    }
}
