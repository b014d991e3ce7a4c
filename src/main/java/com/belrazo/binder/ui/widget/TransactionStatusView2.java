/*
 * Shows a transaction status text and, for server statuses with a custom style, applies its parsed
 * text and background colours. Every setter first restores the colours captured at construction,
 * so a style from an earlier status never stays on the badge.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import app.model.BinderTransaction;
import app.res.StringRes;
import com.talmelor.pestdaily.R;

/**
 * Badge with a transaction's status: the display status text the server sends, in its custom
 * colours when it has them, or the fixed canceled / voided labels.
 */
public class TransactionStatusView2 extends AppCompatTextView {

    /**
     * Field initializers run after the superclass constructor, so these hold the colours produced
     * from the XML attributes and serve as the reset values.
     */
    private final ColorStateList defaultTextColors = getTextColors();
    private final ColorStateList defaultBackgroundTint = ViewCompat.getBackgroundTintList(this);

    public TransactionStatusView2(Context context) {
        super(context);
    }

    public TransactionStatusView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStatus(BinderTransaction.DisplayStatus status) {
        resetColors();
        // A null status throws NullPointerException here.
        setText(status.text);
        BinderTransaction.CustomStyle style = status.customStyle;
        if (style == null) {
            return;
        }
        // Each colour applies on its own: a style with only a valid text colour keeps the default
        // background tint.
        Integer textColor = parseColor(style.textColor);
        if (textColor != null) {
            setTextColor(textColor);
        }
        Integer backgroundColor = parseColor(style.backgroundColor);
        if (backgroundColor != null) {
            // Tinting keeps the existing background drawable and only changes its colour.
            ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(backgroundColor));
        }
    }

    public void setCanceled() {
        resetColors();
        setText(StringRes.canceled);
    }

    public void setVoided() {
        resetColors();
        setText(R.string.voided);
    }

    private void resetColors() {
        setTextColor(defaultTextColors);
        ViewCompat.setBackgroundTintList(this, defaultBackgroundTint);
    }

    /** A colour string such as "#RRGGBB"; empty or malformed strings give null. */
    private static Integer parseColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return null;
        }
        try {
            // Color.parseColor throws IllegalArgumentException for an unknown colour string; that
            // becomes null, so the default colour stays.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
