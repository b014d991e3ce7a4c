/*
 * Movement method that sends taps on links in card text to one listener instead of opening them. A
 * single instance is created on the first getInstance call and then shared, so setUrlLinkListener
 * changes where every text view using it sends its taps.
 */
package com.belrazo.cards.entity;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * One shared movement method for card texts: a tap on a link goes to the listener set last
 * instead of opening the link; without a listener the tap is handled as usual.
 */
public class CLocalLinkMovementMethod extends LinkMovementMethod {
    private static CLocalLinkMovementMethod instance;
    private UrlLinkListener urlLinkListener;

    public interface UrlLinkListener {
        void onUrlLinkClick(String linkUrl);
    }

    public static CLocalLinkMovementMethod getInstance() {
        if (instance == null) {
            instance = new CLocalLinkMovementMethod();
        }
        return instance;
    }

    public void setUrlLinkListener(UrlLinkListener listener) {
        this.urlLinkListener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only the finger lift is intercepted; presses and moves go to the parent. Touch
        // coordinates are moved into layout space by subtracting padding and adding scroll: a tap
        // at x 120 with left padding 16 and no scroll lands at 104.
        if (event.getAction() == MotionEvent.ACTION_UP && urlLinkListener != null) {
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            // When no URLSpan covers the tapped character, the event falls through to the parent's
            // handling.
            if (links.length != 0) {
                urlLinkListener.onUrlLinkClick(links[0].getURL());
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
