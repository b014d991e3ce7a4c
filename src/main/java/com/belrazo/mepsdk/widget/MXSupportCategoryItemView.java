/*
 * Shows a support category name with a check icon that marks selection. The view keeps its own
 * selected flag and shows it only through the icon's visibility. Enabled changes are passed down
 * to both children so that their state-based styling follows.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.res.IdRes;
import app.res.LayoutRes;

public class MXSupportCategoryItemView extends ConstraintLayout {
    private TextView nameView;
    private ImageView iconView;
    /**
     * Holds the selection that isSelected reports. setSelected stores it here and does not call
     * View's own setSelected.
     */
    private boolean selected = false;

    public MXSupportCategoryItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXSupportCategoryItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        View v = LayoutInflater.from(context).inflate(LayoutRes.support_category_item_view, this);
        nameView = v.findViewById(IdRes.category_name);
        iconView = v.findViewById(IdRes.check_icon);

        // Runs after the children are found, because setSelected uses iconView. Every item starts
        // unchecked.
        setSelected(false);
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passing enabled to the children lets their state-dependent colors or drawables follow
        // this view.
        nameView.setEnabled(enabled);
        iconView.setEnabled(enabled);
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;

        // INVISIBLE keeps the icon's space, so the name does not shift when the selection changes.
        iconView.setVisibility(selected ? VISIBLE : INVISIBLE);
    }

    public void setCategoryName(String category) {
        nameView.setText(category);
    }
}
