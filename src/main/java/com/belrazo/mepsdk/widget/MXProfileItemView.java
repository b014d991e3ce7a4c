/*
 * Builds a profile row by inflating a layout with an icon, title, subtitle, info text and badge
 * into this view, then applying the XML attributes to those children once, during construction.
 * The constructor always passes a default style of 0 to init, which finds the child views, reads
 * the styled attributes and recycles them. After that, the public setters change the text or
 * drawables of the cached children and make them visible. A setter does nothing if the inflated
 * layout had no view with the matching id.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.belrazo.binder.ui.widget.BadgeView;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.Styleable;

public class MXProfileItemView extends MXCommonItemLayout {
    private BadgeView badgeView;
    TextView titleView;
    TextView subtitleView;
    TextView infoTextView;

    public MXProfileItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Inflating with this view as the root attaches the layout's children directly to it, so
        // the findViewById calls below search those children.
        LayoutInflater.from(context).inflate(LayoutRes.profile_item_view, this);
        ImageView iconView = findViewById(IdRes.icon);
        titleView = findViewById(IdRes.title);
        subtitleView = findViewById(IdRes.subtitle);
        infoTextView = findViewById(IdRes.info_text);
        badgeView = findViewById(IdRes.badge);

        final TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.MXProfileItemView, defStyleAttr,
                0);
        if (a.hasValue(Styleable.MXProfileItemView_icon)) {
            iconView.setImageDrawable(a.getDrawable(Styleable.MXProfileItemView_icon));
        }

        if (a.hasValue(Styleable.MXProfileItemView_title)) {
            // Only the resource id is read, so the title attribute must refer to a string
            // resource. The info text and subtitle attributes below follow the same rule.
            titleView.setText(a.getResourceId(Styleable.MXProfileItemView_title, 0));
        }

        if (a.hasValue(Styleable.MXProfileItemView_infoText)) {
            infoTextView.setText(a.getResourceId(Styleable.MXProfileItemView_infoText, 0));
            // The info text and the subtitle become visible only when their attribute is present.
            // Otherwise they keep whatever visibility the layout gives them.
            infoTextView.setVisibility(VISIBLE);
        }

        if (a.hasValue(Styleable.MXProfileItemView_iconTint)) {
            // SRC_ATOP paints the tint over the icon's opaque pixels and keeps the icon's alpha
            // shape.
            iconView.setColorFilter(a.getColor(Styleable.MXProfileItemView_iconTint, 0), PorterDuff.Mode.SRC_ATOP);
        }

        if (a.hasValue(Styleable.MXProfileItemView_subtitle)) {
            subtitleView.setText(a.getResourceId(Styleable.MXProfileItemView_subtitle, 0));
            subtitleView.setVisibility(VISIBLE);
        }

        if(a.hasValue(Styleable.MXProfileItemView_iconMarginLeft)){
            int margin = a.getDimensionPixelSize(Styleable.MXProfileItemView_iconMarginLeft, 0);
            // The icon's params are changed in place, without calling setLayoutParams. This runs
            // in the constructor, before the first layout pass reads them.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) iconView.getLayoutParams();
            params.leftMargin = margin;
        }

        // Recycling returns the TypedArray to the pool, so no attribute may be read from a after
        // this line.
        a.recycle();
    }

    /**
     * Forces the title visible even for an empty string. A null title leaves the view visible with
     * empty text.
     */
    public void setTitle(String title){
        if(titleView != null){
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
        }
    }

    public void setSubtitle(String subtitle){
        if (subtitleView != null) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(VISIBLE);
        }
    }

    public void setInfoText(String text) {
        if (infoTextView != null) {
            infoTextView.setText(text);
            infoTextView.setVisibility(VISIBLE);
        }
    }

    public void setInfoTextDrawable(int res) {
        if (infoTextView != null) {
            // setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds are
            // set to its minimum size first. The drawable goes in the right-hand slot, after the
            // text.
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), res, null);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            infoTextView.setCompoundDrawables(null, null, drawable, null);
            infoTextView.setVisibility(VISIBLE);
        }
    }
}
