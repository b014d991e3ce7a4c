/*
 * Displays the presence dot image tinted with a status colour, taken from a layout attribute at
 * inflation (300 when absent) and changeable later through setStatus.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import app.res.DrawableResources;
import app.res.Styleable;
import app.util5.TimeFormatUtils;

public class MXPresenceImageView extends AppCompatImageView {
    public MXPresenceImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // The styled attributes are read once here and recycled right after, as TypedArray
        // requires.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.presenceImageView, defStyleAttr, 0);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setImageResource(DrawableResources.presenceDot);
        setStatus(a.getInt(Styleable.presenceImageViewStatus, 300));
        a.recycle();
    }

    public void setStatus(int status) {
         int color = TimeFormatUtils.getStatusColor(getContext(), status);
        // SRC_IN keeps the dot's shape and replaces its colour with the status colour.
        setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }
}
