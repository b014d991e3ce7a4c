/*
 * Detects the soft keyboard opening and closing by watching the height of the window's visible
 * frame on each global layout of the decor view. The first layout records a baseline; later a
 * shrink or growth of more than 200 px, in the matching shown state, reports show or hide and
 * moves the baseline. attach registers at once and detach removes the layout listener.
 */
package app.util4;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.util.Log;

public class SoftKeyboardListener {

    private View rootView;
    /**
     * Visible frame height in px at the last reported change; 0 means no layout has been seen yet.
     */
    private int lastHeight;
    private boolean keyboardShown = false;
    private KeyboardEventListener listener;

    @NonNull
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    public static SoftKeyboardListener attach(@NonNull Activity activity, @Nullable final KeyboardEventListener listener) {
        Log.d("SoftKeyboardListener", "setListener()");
        final SoftKeyboardListener layoutListener = new SoftKeyboardListener(activity);
        layoutListener.setListener13(listener);
        return layoutListener;
    }

    public void detach() {
        Log.d("SoftKeyboardListener", "removeGlobalLayoutListener()");
        if (rootView != null && globalLayoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    private SoftKeyboardListener(@NonNull Activity activity) {
        rootView = activity.getWindow().getDecorView();
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = r.height();
                if (lastHeight == 0) {
                    lastHeight = heightDiff;
                    return;
                }
                // lastHeight moves only on a reported change, so smaller shrinks are measured
                // against the old baseline, e.g. 1800 to 1700 reports nothing but a later 1550
                // reports a show.
                if (lastHeight == heightDiff) {
                    return;
                }
                // E.g. baseline 1800, new height 1000: 800 > 200, so show reports 1800 and
                // lastHeight becomes 1000; the hide check then sees 0. Returning to 1800 reports
                // hide with 1800.
                if (lastHeight - heightDiff > 200) {
                    if (!keyboardShown) {
                        if (listener != null) {
                            Log.d("SoftKeyboardListener", "onKeyboardShow()");
                            keyboardShown = true;
                            listener.onKeyboardShow2(lastHeight);
                        }
                        // Updated even with no listener, while keyboardShown stays false in that
                        // case.
                        lastHeight = heightDiff;
                    }
                }
                if (heightDiff - lastHeight > 200) {
                    if (keyboardShown) {
                        if (listener != null) {
                            Log.d("SoftKeyboardListener", "onKeyboardHide()");
                            keyboardShown = false;
                            listener.onKeyboardHide2(heightDiff);
                        }
                        lastHeight = heightDiff;
                    }
                }
            }
        };

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    private void setListener13(KeyboardEventListener listener) {
        this.listener = listener;
    }


    public interface KeyboardEventListener {
        void onKeyboardShow2(int previousHeight);

        void onKeyboardHide2(int newHeight);
    }
}
