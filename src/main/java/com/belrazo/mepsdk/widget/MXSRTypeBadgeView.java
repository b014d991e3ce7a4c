/*
 * Shows a text badge whose background and text take the same type color. The constructor loads the
 * badge background, mutates it and installs it. setTypeColor then recolors that same drawable
 * instance in a way that depends on its drawable class, and sets the text to the full color.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import app.res.DrawableResources;
import app.res.IdRes;

public class MXSRTypeBadgeView extends AppCompatTextView {
    private Drawable typeBackground;

    public MXSRTypeBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground(context);
    }

    private void initBackground(Context context) {
        // mutate gives this view its own drawable state, so recoloring it does not change other
        // views that load the same resource.
        typeBackground = ContextCompat.getDrawable(context, DrawableResources.sr_type_badge_background).mutate();
        super.setBackground(typeBackground);
    }

    public void setTypeColor(int color){
        if(typeBackground instanceof ShapeDrawable){
            ((ShapeDrawable)typeBackground).getPaint().setColor(color);
        }else if(typeBackground instanceof GradientDrawable){
            ((GradientDrawable)typeBackground).setColor(color);
        }else if(typeBackground instanceof ColorDrawable){
            ((ColorDrawable)typeBackground).setColor(color);
        }else if(typeBackground instanceof LayerDrawable){
            LayerDrawable ld = (LayerDrawable)typeBackground;
            // The layer with this id must exist and be a GradientDrawable for the cast and
            // setColor to succeed. It gets the color at 10% opacity, while the text keeps the
            // color at full opacity.
            Drawable drawable = ld.findDrawableByLayerId(IdRes.type_color_layer);
            GradientDrawable gd = (GradientDrawable)drawable;
            gd.setColor(withAlpha(0.1f, color));
        }

        super.setTextColor(color);
    }

    private int withAlpha(float alpha, int color){
        // Replaces the color's alpha byte with alpha*255, clamped to 0..255. For 0.1f and
        // 0xFF3366CC, (int)25.5 is 25 (0x19), which gives 0x193366CC. Masking the color to 24 bits
        // first keeps the addition from carrying into the alpha byte.
        return (Math.min(255, Math.max(0, (int) (alpha * 255f))) << 24) + (color & 0x00ffffff);
    }
}
