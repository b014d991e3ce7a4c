/*
 * Re-tints the background after every drawable state change, choosing the tint by enabled state.
 * An enabled view gets the theme's meet background tint and a disabled view gets the theme's
 * disabled tint. The superclass updates the state before the tint is chosen.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.belrazo.binder.ui.util.AndroidUtils;

import theme.ThemeUtils;

import app.res.ColorRes;

public class MeetBgRelativeLayout extends RelativeLayout {
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable mBg = getBackground();
        // Reads the enabled flag on each state change, so a call to setEnabled switches the
        // background between the two tints.
        boolean isAvailable = super.isEnabled();
        if (isAvailable) {
            int tintColor = ThemeUtils.resolveColor(getContext(), ColorRes.meetBackgroundTint,0);
            AndroidUtils.tintDrawable(mBg, tintColor);
        } else {
            int tintColor = ThemeUtils.resolveColor(getContext(), ColorRes.disabledTint,0);
            AndroidUtils.tintDrawable(mBg, tintColor);
        }
    }

    public MeetBgRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
