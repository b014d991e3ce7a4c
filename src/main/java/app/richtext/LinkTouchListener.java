/*
 * Touch listener that makes a TextView's clickable spans react to taps, press highlighting and
 * long presses. DOWN finds the span under the finger, highlights and selects it, and for views
 * that are not long-clickable it schedules CheckLongClickRunnable. UP clicks the span under the
 * finger unless that runnable has already set longClickPending, and CANCEL clears the press.
 * pressedSpan and longClickPending carry state between events, and MOVE over url spans resets
 * their highlight after a delay.
 */
package app.richtext;

import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.TextView;

import com.belrazo.util.Log;

import app.util5.HighlightClickableSpan;
import app.util5.ThemedUrlSpan;

public class LinkTouchListener implements View.OnTouchListener {
    private static final String TAG = LinkTouchListener.class.getSimpleName();

    private ClickableSpan pressedSpan;
    private boolean longClickPending = false;
    private CheckLongClickRunnable longClickChecker;
    /**
     * new Handler() binds to the constructing thread's Looper, so the listener must be created on
     * a Looper thread, normally the main one.
     */
    private Handler handler = new Handler();

    private ClickableSpan findClickableSpan(TextView view, Spannable spannable, MotionEvent
            event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Converts the touch point to layout coordinates. Example: a touch at y 50 with top
        // padding 10 and scrollY 100 gives layout y 140.
        x -= view.getTotalPaddingLeft();
        y -= view.getTotalPaddingTop();

        x += view.getScrollX();
        y += view.getScrollY();

        Layout layout = view.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        ClickableSpan[] clickableSpans = spannable.getSpans(off, off, ClickableSpan.class);
        // Defaults to the first span at the offset, but prefers the first highlight or url span
        // whose range contains the offset.
        if (clickableSpans.length > 0) {
            ClickableSpan clickableSpan = clickableSpans[0];
            for (ClickableSpan span : clickableSpans) {
                if (span instanceof HighlightClickableSpan || span instanceof ThemedUrlSpan) {
                    if (isOffsetInSpan(off, spannable, span)) {
                        clickableSpan = span;
                        break;
                    }
                }
            }
            return clickableSpan;
        }
        return null;
    }

    /** Only highlight and url spans draw a highlight; the view is redrawn when one changes. */
    private static void setHighlighted(View view, ClickableSpan span, boolean highlighted) {
        if (span instanceof HighlightClickableSpan) {
            ((HighlightClickableSpan) span).setHighlighted(highlighted);
            view.invalidate();
        } else if (span instanceof ThemedUrlSpan) {
            ((ThemedUrlSpan) span).setHighlighted(highlighted);
            view.invalidate();
        }
    }

    private boolean isOffsetInSpan(int off, Spannable spannable, Object span) {
        // Both ends are inclusive, so an offset just past the span's last character still counts
        // as inside.
        return off >= spannable.getSpanStart(span) && off <= spannable.getSpanEnd(span);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Created on the first touch and bound to that view, so one listener instance should serve
        // one view.
        if (longClickChecker == null) {
            longClickChecker = new CheckLongClickRunnable(view);
        }
        int action = event.getAction();
        TextView textView = (TextView) view;
        // A SpannableString gives a Spannable to query whatever CharSequence type the view holds.
        Spannable spannable = new SpannableString(textView.getText());
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_CANCEL) {
            if (action == MotionEvent.ACTION_UP) {
                Log.v(TAG, "ACTION_UP");

                ClickableSpan previousSpan = pressedSpan;
                pressedSpan = findClickableSpan(textView, spannable, event);
                Log.v(TAG, "mPressedSpan = {}", pressedSpan);

                if (pressedSpan != null) {
                    setHighlighted(view, pressedSpan, false);
                    Log.v(TAG, "isLongClick = {}", isLongClick());
                    // longClickPending is true when the delayed runnable already performed a long
                    // click, so this UP only clears the flag instead of clicking.
                    if (!isLongClick()) {
                        textView.removeCallbacks(longClickChecker);
                        pressedSpan.onClick(textView);
                        return true;
                    } else {
                        longClickPending = false;
                    }
                } else {
                    // Lifting off any span cancels the long-press check and un-highlights the span
                    // pressed on DOWN.
                    view.removeCallbacks(longClickChecker);
                    longClickPending = false;
                    setHighlighted(view, previousSpan, false);
                    Selection.removeSelection(spannable);
                }

            } else if (action == MotionEvent.ACTION_DOWN) {
                Log.v(TAG, "ACTION_DOWN");

                pressedSpan = findClickableSpan(textView, spannable, event);
                Log.v(TAG, "mPressedSpan = {}", pressedSpan);

                if (pressedSpan != null) {
                    setHighlighted(view, pressedSpan, true);

                    Selection.setSelection(spannable, spannable.getSpanStart(pressedSpan),
                            spannable.getSpanEnd(pressedSpan));

                    // Returning true only for views that are not long-clickable keeps the
                    // following events coming here. Long-clickable views get false and no posted
                    // check, so their own long-press handling runs.
                    boolean longClickEnable = view.isLongClickable();
                    Log.v(TAG, "isLongClickable = {}", longClickEnable);
                    if (!longClickEnable) {
                        longClickChecker.setDownPosition(event.getX(), event.getY());
                        view.postDelayed(longClickChecker, ViewConfiguration.getLongPressTimeout());
                    }
                    return !longClickEnable;
                }


            } else if (action == MotionEvent.ACTION_CANCEL) {
                Log.v(TAG, "ACTION_CANCEL");
                Log.v(TAG, "mPressedSpan = {}", pressedSpan);

                view.removeCallbacks(longClickChecker);
                longClickPending = false;
                if (pressedSpan != null) {
                    setHighlighted(view, pressedSpan, false);
                    pressedSpan = null;
                }
            }


        } else if (action == MotionEvent.ACTION_MOVE) {
            Log.v(TAG, "ACTION_MOVE");

            // Handled only when both the pressed span and the one under the finger are url spans.
            // Moving onto a different url span drops the old press at once.
            ClickableSpan pressed = findClickableSpan(textView, spannable, event);
            if (pressedSpan instanceof ThemedUrlSpan && pressed instanceof ThemedUrlSpan) {
                if (pressed != pressedSpan) {
                    ((ThemedUrlSpan) pressedSpan).setHighlighted(false);
                    view.invalidate();
                    pressedSpan = null;
                    Selection.removeSelection(spannable);
                }
                // The handler is private to this listener, so clearing all its messages only drops
                // an earlier pending reset. Each move over a url span restarts the 500 ms timer.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pressedSpan instanceof ThemedUrlSpan) {
                            ((ThemedUrlSpan) pressedSpan).setHighlighted(false);
                            view.invalidate();
                            pressedSpan = null;
                        }
                        Selection.removeSelection(spannable);
                    }
                }, 500);
            }

        }
        return false;
    }

    public boolean isLongClick() {
        return longClickPending;
    }

    /**
     * Lets outside code mark a long press as handled, so the next UP with a span under the finger
     * skips onClick.
     */
    public void setLongClick(boolean longClick) {
        this.longClickPending = longClick;
    }

    private final class CheckLongClickRunnable implements Runnable {

        private float downX = Float.NaN;
        private float downY = Float.NaN;

        private final View view;

        public CheckLongClickRunnable(View view) {
            this.view = view;
        }


        public void setDownPosition(float downX, float downY) {
            this.downX = downX;
            this.downY = downY;
        }

        public void run() {
            Log.d(TAG, "CheckLongClickRunnable run()");
            // Set before performing the long click, so the UP that follows does not also click the
            // span.
            longClickPending = true;
            boolean consumed = false;
            View view = this.view;
            // Walks from the view up through its parents until one consumes the long click or a
            // parent is not a View.
            while (view != null && view.getParent() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Only the first view gets the touch point. Later parents receive NaN, which
                    // performLongClick takes as no anchor.
                    consumed = view.performLongClick(this.downX, this.downY);
                    // Reset the down position
                    this.downX = Float.NaN;
                    this.downY = Float.NaN;
                } else {
                    consumed = view.performLongClick();
                }

                Log.v(TAG, "CheckLongClickRunnable view = {}, consumed = {}", view, consumed);
                if (!consumed) {
                    ViewParent parent = view.getParent();
                    if (!(parent instanceof View)) {
                        return;
                    }
                    view = (View) parent;
                }
                if (consumed) {
                    break;
                }
            }
        }
    }
}
