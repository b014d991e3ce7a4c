/*
 * Builds a compact row with an optional icon, a title and an optional subtitle by inflating a
 * layout into this ConstraintLayout. XML attributes are applied once, in the constructor. The icon
 * and the subtitle are hidden with GONE when their attributes are absent, while the title always
 * keeps the visibility the layout gives it. Only the title view is kept in a field, so it is the
 * only child the public methods can change later.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.Styleable;

public class MXProfileItemView2 extends ConstraintLayout {
    private TextView titleView;

    public MXProfileItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(LayoutRes.profile_item_view2, this);
        ImageView iconView = findViewById(IdRes.icon);
        titleView = findViewById(IdRes.title);
        TextView subtitleView = findViewById(IdRes.subtitle);

        final TypedArray a = getContext().obtainStyledAttributes(attrs,
                Styleable.MXProfileItemView2, defStyleAttr,
                0);
        if (a.hasValue(Styleable.MXProfileItemView2_icon)) {
            iconView.setImageDrawable(a.getDrawable(Styleable.MXProfileItemView2_icon));
            iconView.setVisibility(VISIBLE);
        } else {
            // GONE, unlike INVISIBLE, removes the icon's space, so constraints tied to the icon
            // collapse.
            iconView.setVisibility(GONE);
        }

        if (a.hasValue(Styleable.MXProfileItemView2_iconTint)) {
            // SRC_IN replaces every opaque pixel of the icon with the tint and keeps only the
            // icon's alpha as a mask.
            iconView.setColorFilter(a.getColor(Styleable.MXProfileItemView2_iconTint, 0), PorterDuff.Mode.SRC_IN);
        }

        if (a.hasValue(Styleable.MXProfileItemView2_title)) {
            // Only a resource id is read, so the title attribute must refer to a string resource.
            // The same holds for the subtitle below.
            titleView.setText(a.getResourceId(Styleable.MXProfileItemView2_title, 0));
        }

        if (a.hasValue(Styleable.MXProfileItemView2_titleColor)) {
            titleView.setTextColor(a.getColor(Styleable.MXProfileItemView2_titleColor, 0));
        }

        if (a.hasValue(Styleable.MXProfileItemView2_subtitle)) {
            subtitleView.setText(a.getResourceId(Styleable.MXProfileItemView2_subtitle, 0));
            subtitleView.setVisibility(VISIBLE);
        } else {
            subtitleView.setVisibility(GONE);
        }

        a.recycle();
    }

    /**
     * Returns null only when the layout has no title view. Otherwise it returns the current text,
     * which may be empty.
     */
    public CharSequence getTitle() {
        return titleView != null ? titleView.getText() : null;
    }

    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
        }
    }

    /**
     * Only limits the line count. Visibility and text are left as they are.
     */
    public void setTitleMaxLines(int maxLines) {
        if (titleView != null) {
            titleView.setMaxLines(maxLines);
        }
    }

    /**
     * Takes a string resource id instead of text, and like setTitle it forces the title visible.
     */
    public void setTitleView(int stringRes) {
        if (titleView != null) {
            titleView.setText(stringRes);
            titleView.setVisibility(VISIBLE);
        }
    }

}
