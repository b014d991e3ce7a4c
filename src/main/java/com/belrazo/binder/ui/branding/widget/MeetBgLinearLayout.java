/*
 * Re-tints the background with the theme's meet background tint after every drawable state change.
 * The superclass updates the state first. Unlike the relative layout variant, it uses the same
 * tint whether or not the view is enabled.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.belrazo.binder.ui.util.AndroidUtils;

import theme.ThemeUtils;

import app.res.ColorRes;

public class MeetBgLinearLayout extends LinearLayout {
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable mBg = getBackground();
        int tintColor = ThemeUtils.resolveColor(getContext(), ColorRes.meetBackgroundTint,0);
        AndroidUtils.tintDrawable(mBg, tintColor);
    }

    public MeetBgLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
