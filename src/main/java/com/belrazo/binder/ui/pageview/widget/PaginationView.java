/*
 * A self-populating layout inflates its own child layout into itself and keeps references to a
 * text view, an icon and a hint view, which callers then update through the setters. Each setter
 * checks for null first, so it does nothing for any view the layout does not contain.
 */
package com.belrazo.binder.ui.pageview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.IdRes;
import app.res.LayoutRes;

public class PaginationView extends LinearLayout {

    private TextView pageText;
    private ImageView pageIcon;
    private View pageHint;

    public PaginationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {
        // Passing this as the root attaches the inflated children to this layout and returns this
        // layout, so the following lookups search its new children.
        View view = LayoutInflater.from(getContext()).inflate(LayoutRes.paginationView, this);

        pageText = view.findViewById(IdRes.paginationText);
        pageIcon = view.findViewById(IdRes.paginationIcon);
        pageHint = view.findViewById(IdRes.paginationHint);
    }

    public void setIconVisible(boolean isVisible) {
        if (pageIcon != null) {
            // GONE, unlike INVISIBLE, also frees the icon's space in the layout; the hint below
            // always takes the same state as the icon.
            pageIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (pageHint != null) {
            pageHint.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setText(String text) {
        if (pageText != null) {
            pageText.setText(text);
        }
    }
}
