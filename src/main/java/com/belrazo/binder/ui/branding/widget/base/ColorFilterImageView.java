/*
 * Applies a color filter chosen by the enabled state. Subclasses supply the normal filter. The
 * disabled color comes from the view's XML attribute and falls back to the theme's disabled tint.
 * The disabled color is read once at construction, and the filter is reapplied after every
 * drawable state change.
 */
package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.res.ColorRes;
import app.res.Styleable;

import theme.ThemeUtils;

public abstract class ColorFilterImageView extends AppCompatImageView {
    /**
     * Fixed after construction; changing it later would need another attribute read.
     */
    private int disabledColor;

    private Context context;

    public ColorFilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readStyleAttributes(context, attrs, 0);
    }

    //read related attributes from xml
    private void readStyleAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, Styleable.ColorFilterImageView, defStyleAttr, 0);
        disabledColor = a.getColor(Styleable.ColorFilterImageView_disabledColor,
                ThemeUtils.resolveColor(getContext(), ColorRes.disabledTint,0));
        // Releases the typed array once the color has been read, as the styled-attributes API
        // requires.
        a.recycle();
    }

    protected abstract ColorFilter getNormalColorFilter();

    //set color filter
    protected void updateColorFilter() {
        if (isEnabled()) {
            setColorFilter(getNormalColorFilter());
        } else {
            // The int overload of setColorFilter tints the image with this color using SRC_ATOP
            // mode.
            setColorFilter(disabledColor);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateColorFilter();
    }
}
