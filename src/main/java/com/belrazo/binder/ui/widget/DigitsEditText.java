/*
 * An auto-sizing edit field for digits that keeps the soft keyboard hidden. Where the platform
 * allows it, the keyboard is not requested on focus, and it is hidden again after every focus
 * change and every touch.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.belrazo.binder.ui.util.AndroidUtils;

public class DigitsEditText extends AutoSizeEditText {
    public DigitsEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // no suggestions for dialed digits
        setInputType(getInputType() | 524288);
        if (AndroidUtils.isLollipopOrAbove()) {
            // Applied only where isLollipopOrAbove holds; the hide calls below run on every
            // version.
            setShowSoftInputOnFocus(false);
        }
    }

    @Override
    protected void onFocusChanged(boolean z, int i, Rect rect) {
        super.onFocusChanged(z, i, rect);
        // Hides the keyboard only when the input method is active for this view; "input_method" is
        // the input method service name.
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService("input_method");
        if (inputMethodManager != null && inputMethodManager.isActive(this)) {
            inputMethodManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The base handling runs first so the cursor still moves, then any keyboard it brought up
        // is hidden.
        boolean onTouchEvent = super.onTouchEvent(motionEvent);
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService("input_method");
        if (inputMethodManager != null && inputMethodManager.isActive(this)) {
            inputMethodManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
        return onTouchEvent;
    }
}
