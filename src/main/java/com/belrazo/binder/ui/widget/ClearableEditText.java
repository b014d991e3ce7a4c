/*
 * A single-line text field that shows a clear icon at its right edge while it is focused and holds
 * non-blank text, and empties itself when that icon is touched. It registers itself as its own
 * touch and focus listener through the super setters, then overrides the public setters so outside
 * listeners are stored and called after its own handling instead of replacing it. A text watcher
 * keeps the icon in step with typing and forwards each change to the ClearListener.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import app.res.DrawableResources;

public class ClearableEditText extends AppCompatEditText implements View.OnTouchListener, View.OnFocusChangeListener {
    private Drawable clearIcon;
    private View.OnFocusChangeListener focusChangeListener;
    private ClearListener clearListener;
    private View.OnTouchListener touchListener;

    public ClearableEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void init() {
        super.setSingleLine(true);
        // Index 2 is the right compound drawable; an icon set there in XML is reused, otherwise
        // the default clear icon is loaded.
        this.clearIcon = getCompoundDrawables()[2];
        if (this.clearIcon == null) {
            this.clearIcon = getResources().getDrawable(DrawableResources.CLEAR_ICON);
        }
        Drawable drawable = this.clearIcon;
        // setCompoundDrawables needs explicit bounds, so the icon is sized once to its intrinsic
        // size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), this.clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        // The super setters are used because the overridden setters below only store outside
        // listeners.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Changes made while unfocused, such as a programmatic setText, neither show the
                // icon nor reach the listener.
                if (ClearableEditText.this.isFocused()) {
                    ClearableEditText.this.setClearIconVisible(!ClearableEditText.isBlank(charSequence.toString()));
                    if (ClearableEditText.this.clearListener != null) {
                        ClearableEditText.this.clearListener.onTextChanged(charSequence.toString());
                    }
                }
            }
        });
    }

    private static boolean isBlank(String str) {
        // Whitespace-only text counts as blank, so it does not show the icon.
        return str == null || str.trim().length() == 0;
    }

    public void onFocusChange(View view, boolean z) {
        if (z) {
            setClearIconVisible(!isBlank(getText().toString()));
        } else {
            setClearIconVisible(false);
        }
        View.OnFocusChangeListener onFocusChangeListener = this.focusChangeListener;
        if (onFocusChangeListener != null) {
            onFocusChangeListener.onFocusChange(view, z);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // a touch down on the clear icon at the right edge empties the text
        if (getCompoundDrawables()[2] != null && motionEvent.getAction() == 0 && motionEvent.getX() > ((float) ((getWidth() - getPaddingRight()) - this.clearIcon.getIntrinsicWidth()))) {
            // Reached for x beyond width minus right padding minus icon width, e.g. 500 - 16 - 48
            // = 436; while the icon is hidden slot 2 is null and such touches go to the outside
            // listener instead. Clearing fires the text watcher, which hides the icon when
            // focused.
            setText("");
            ClearListener listener = this.clearListener;
            if (listener == null) {
                return true;
            }
            listener.onClear();
            return true;
        } else if (this.touchListener != null) {
            return this.touchListener.onTouch(view, motionEvent);
        } else {
            return false;
        }
    }

    protected void setClearIconVisible(boolean z) {
        Drawable[] compoundDrawables = getCompoundDrawables();
        // Keeps the left, top and bottom drawables and swaps only the right one.
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], z ? this.clearIcon : null, compoundDrawables[3]);
    }

    public void setOnEventListener(ClearListener listener) {
        this.clearListener = listener;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        // Stored and called from onFocusChange after the icon update, rather than replacing this
        // view's own focus handling.
        this.focusChangeListener = onFocusChangeListener;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.touchListener = onTouchListener;
    }

    public interface ClearListener {
        void onClear();

        void onTextChanged(String str);
    }
}
