/*
 * Small bold, centered, single-line count badge that hides itself when its text is empty or "0"
 * and caps the shown count at a maximum. Each layout change rebuilds its background as two rounded
 * rectangles whose corner radius is half the height. The base layer uses the badge-color
 * attribute, and the top layer uses the background color, inset by the badge-inset attribute.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.res.ColorRes;
import app.res.ColorResources;
import app.res.Styleable;
import theme.ThemeUtils;

public class ExtBadgeView extends AppCompatTextView {
    private int badgeCount;
    private boolean hideOnNull = true;

    private int backgroundColor = 0;
    private int badgeColor = 0;
    private int insetPx = 0;

    public ExtBadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ExtBadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context ctx, AttributeSet attrs) {
        TypedArray typedArray = ctx.obtainStyledAttributes(attrs, Styleable.ExtBadgeView);

        badgeColor = typedArray.getColor(Styleable.ExtBadgeView_badgeColor, 0);
        insetPx =
                typedArray.getDimensionPixelSize(Styleable.ExtBadgeView_badgeInset, 0);

        typedArray.recycle();

        backgroundColor = getResources().getColor(ColorResources.badge_background);

        setTextColor(ThemeUtils.getColor(this, ColorRes.badgeTextColor));

        setTypeface(Typeface.DEFAULT_BOLD);

        this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        this.setGravity(Gravity.CENTER);
        setMaxLines(1);
        setSingleLine(true);
        // The inset is in pixels but is added as dp after integer halving: an inset of 5 gives 2 +
        // 2 = 4 dp, which is 8 px at density 2.
        final int horizontalPadding = dpToPx(2 + insetPx / 2);
        setPadding(horizontalPadding, 0, horizontalPadding, 0);
        // Field initialisers such as hideOnNull = true run only after the superclass constructor.
        // This call and the zero count that follows re-apply the hide rule, so a new badge starts
        // hidden.
        setHideOnNull(true);
        setBadgeCount(0);
    }

    private int dpToPx(float dp) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // and adding 0.5 gives 5.
        return (int) (dp * scale + 0.5f);
    }

    public Integer getBadgeCount() {
        // Returns the raw count last passed in, not the capped text: 150 is kept even though "99+"
        // is shown.
        return badgeCount;
    }

    public void setBadgeCount(int badgeCount) {
        showCount(badgeCount, 99);
    }

    public boolean isHideOnNull() {
        return hideOnNull;
    }

    public void setHideOnNull(final boolean hideOnNull) {
        this.hideOnNull = hideOnNull;
        // Setting the current text again re-runs the visibility check in setText with the new
        // flag.
        setText(getText());
    }

    public void showCount(int count, int max) {
        badgeCount = count;

        if (count > max)
            setText(String.format("%s+", max));
        else
            setText(String.valueOf(count));
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
                            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = getHeight();
        // Only changed bounds trigger a rebuild, and a radius of half the height gives fully round
        // ends.
        if (changed)
            setBackground(height / 2);
    }

    public void setBackground(int radius) {

        Drawable backgroundDrawable = getBackground();
        // A plain color set as the background becomes the top layer's color. After the first
        // rebuild the background is a LayerDrawable, so the stored color is kept.
        if (backgroundDrawable instanceof ColorDrawable)
            backgroundColor = ((ColorDrawable) backgroundDrawable).getColor();

        GradientDrawable gdForeground = new GradientDrawable();
        gdForeground.setShape(GradientDrawable.RECTANGLE);
        gdForeground.setCornerRadius(radius);
        if (badgeColor != 0) {
            gdForeground.setColor(badgeColor);
        }

        GradientDrawable gdBackground = new GradientDrawable();
        gdBackground.setShape(GradientDrawable.RECTANGLE);
        gdBackground.setColor(backgroundColor);
        gdBackground.setCornerRadius(radius);

        Drawable[] backgroundDrawables = {gdForeground, gdBackground};

        LayerDrawable layerDrawable = new LayerDrawable(backgroundDrawables);

        // Layer 1 is drawn above layer 0, so insetting it lets the badge color show as a ring
        // insetPx wide around it.
        if (insetPx != 0)
            layerDrawable.setLayerInset(1, insetPx, insetPx, insetPx, insetPx);

        super.setBackgroundDrawable(layerDrawable);
    }

    @Override
    public void setText(final CharSequence text, final TextView.BufferType type) {
        // TextView's one-argument setText reaches this form, so each text change decides
        // visibility again.
        if (isHideOnNull() && (text == null || TextUtils.isEmpty(text)
                || text.toString().equalsIgnoreCase("0")))
            setVisibility(View.GONE);
        else
            setVisibility(View.VISIBLE);
        super.setText(text, type);
    }
}
