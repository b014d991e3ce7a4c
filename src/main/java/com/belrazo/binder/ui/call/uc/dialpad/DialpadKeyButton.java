package com.belrazo.binder.ui.call.uc.dialpad;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

/**
 * One key of the dial pad. Touches reach the keypad through its own touch listener; a click from
 * accessibility services presses and releases the key through the pressed listener.
 */
public class DialpadKeyButton extends FrameLayout {
    public interface OnPressedListener {
        void onKeyPressStateChanged(View view, boolean pressed);
    }

    private OnPressedListener listener;

    public DialpadKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPressedListener(OnPressedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (action == AccessibilityNodeInfo.ACTION_CLICK && listener != null) {
            listener.onKeyPressStateChanged(this, true);
            listener.onKeyPressStateChanged(this, false);
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }
}
