/*
 * Builds a profile detail row from an inflated layout holding an icon, title, subtitle and
 * right-hand text, set up from layout attributes. Init applies each attribute only when it is
 * present, and shows the right text only when its attribute is set. The class also overrides the
 * parent's margin update to indent an inherited view. Setters let callers change the icon,
 * subtitle and subtitle colour afterwards.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.util.UiUtils;

import androidx.appcompat.content.res.AppCompatResources;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.Styleable;

public class MXProfileDetailItemView extends MXCommonItemLayout {
    private ImageView iconView;
    private TextView rightView;
    private TextView subtitleView;

    public MXProfileDetailItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // Inflates into this view, so the ids below resolve among its own children.
        LayoutInflater.from(context).inflate(LayoutRes.profileDetailItem, this);

        iconView = this.findViewById(IdRes.detailItemIcon);
        TextView titleView = this.findViewById(IdRes.detailItemTitle);
        subtitleView = this.findViewById(IdRes.detailItemSubtitle);
        rightView = this.findViewById(IdRes.detailItemRightText);
        // The right text carries an end drawable at its intrinsic bounds.
        rightView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                AppCompatResources.getDrawable(context, DrawableResources.detailItemRightIcon),
                null);
        final TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.profileDetailItemView, defStyleAttr, 0);
        if (a.hasValue(Styleable.profileDetailItemViewIcon)) {
            iconView.setImageDrawable(a.getDrawable(Styleable.profileDetailItemViewIcon));
        }

        // Title, subtitle and right text are read as resource ids and passed to setText(int), so
        // these attributes must reference string resources.
        if (a.hasValue(Styleable.profileDetailItemViewTitle)) {
            titleView.setText(a.getResourceId(Styleable.profileDetailItemViewTitle, 0));
        }

        if (a.hasValue(Styleable.profileDetailItemViewSubtitle)) {
            subtitleView.setText(a.getResourceId(Styleable.profileDetailItemViewSubtitle, 0));
        }

        // Without a right-text attribute, the right view and its end drawable are removed from
        // layout with GONE.
        if (a.hasValue(Styleable.profileDetailItemViewRightText)) {
            rightView.setText(a.getResourceId(Styleable.profileDetailItemViewRightText, 0));
            rightView.setVisibility(VISIBLE);
        } else {
            rightView.setVisibility(GONE);
        }
        // The tint applies only when the tint-enabled attribute is true. The tint
        // colour defaults to 0 if no tint colour is given.
        if (a.getBoolean(Styleable.profileDetailItemViewTintEnabled, false)) {
            iconView.setColorFilter(a.getColor(Styleable.profileDetailItemViewIconTint, 0));
        }
        a.recycle();
    }

    @Override
    protected void updateMargins() {
        // Gives the inherited indentedView a 17dp start margin, but only when it sits in a
        // ConstraintLayout. Other layout params are left as they are.
        ViewGroup.LayoutParams layoutParams = indentedView.getLayoutParams();
        final int marginStart = UiUtils.dpToPx(getContext(), 17.0f);
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            ((ConstraintLayout.LayoutParams) layoutParams).setMarginStart(marginStart);
        }
    }

    /**
     * Exposes the right text view so callers can change its text or visibility after init.
     */
    public TextView getRightTextView() {
        return rightView;
    }
    /**
     * On API 29 and later, force dark is turned off for the subtitle so the system does not alter
     * the chosen colour in dark mode.
     */
    public void setSubtitleTextColor(int color) {
        subtitleView.setTextColor(color);
        if (Build.VERSION.SDK_INT >= 29) {
            subtitleView.setForceDarkAllowed(false);
        }
    }

    public CharSequence getSubtitle() {
        return subtitleView.getText();
    }

    public void setIcon(int icon) {
        iconView.setImageResource(icon);
    }

    public void setSubtitle(CharSequence subtitle) {
        subtitleView.setText(subtitle);
    }
}
