/*
 * A profile row that shows only a title, with its bottom divider indented 17dp from the start. The
 * constructor inflates the row layout into this view and sets the title from the
 * profileDetailItemView title attribute when the XML gives one. The base class calls updateMargins
 * from onFinishInflate, so the indent applies only when the row is inflated from XML. setTitle
 * changes the text later.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.util.UiUtils;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.Styleable;

/**
 * Title-only version of the profile row with the same 17dp indent.
 */
public class MXProfileDetailTitleItemView extends MXCommonItemLayout {
    private TextView titleView;

    public MXProfileDetailTitleItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // Passing this as the root attaches the inflated children directly to this row, next to
        // the divider the base class already added.
        LayoutInflater.from(context).inflate(LayoutRes.profileDetailItem2, this);

        // Looked up once and reused by setTitle. It stays null if the inflated layout has no view
        // with this id.
        titleView = this.findViewById(IdRes.detailItemTitle);

        // Reuses the profileDetailItemView attributes but reads only the title.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.profileDetailItemView, defStyleAttr, 0);

        if (a.hasValue(Styleable.profileDetailItemViewTitle)) {
            // The title attribute is read as a resource id, and the text comes from that resource.
            titleView.setText(a.getResourceId(Styleable.profileDetailItemViewTitle, 0));
        }

        // The TypedArray must be recycled once its values are read.
        a.recycle();
    }

    @Override
    protected void updateMargins() {
        // The divider got ConstraintLayout params in the base constructor, which are the params
        // the type check expects.
        ViewGroup.LayoutParams layoutParams = indentedView.getLayoutParams();
        // 17dp is converted to pixels for the device density before it is used as the start
        // margin.
        final int marginStart = UiUtils.dpToPx(getContext(), 17.0f);
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            ((ConstraintLayout.LayoutParams) layoutParams).setMarginStart(marginStart);
        }
    }

    public void setTitle(CharSequence title) {
        // Setting a title also makes the title visible.
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
        }
    }


}
