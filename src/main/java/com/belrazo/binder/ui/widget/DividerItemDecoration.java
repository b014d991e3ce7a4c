/*
 * getItemOffsets reserves the divider's height under each row that hasDivider accepts, and onDraw
 * paints the divider into that space across the list's inner width. Both go through the same
 * check, so reserved space and drawing stay in step. A null divider means no space and no drawing.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider under the rows of a vertical list; a DividerFilter may leave some rows without
 * one. With no drawable given, the theme's list divider is used.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    public interface DividerFilter {
        boolean shouldDraw(RecyclerView parent, int position, long id);
    }

    private final Drawable divider;
    private DividerFilter filter;

    public DividerItemDecoration(Context context, Drawable divider) {
        // A drawable passed in wins. With null and a context, the theme's listDivider attribute is
        // read; it may be null too, which turns the decoration off.
        if (divider == null && context != null) {
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
            divider = a.getDrawable(0);
            a.recycle();
        }
        this.divider = divider;
    }

    public void setFilter(DividerFilter filter) {
        this.filter = filter;
    }

    private boolean hasDivider(RecyclerView parent, View child) {
        // A child with no adapter position gets no divider and no space.
        int position = parent.getChildAdapterPosition(child);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        // The filter sees the row's position and stable id; without stable ids the id is
        // RecyclerView.NO_ID.
        return filter == null || filter.shouldDraw(parent, position, parent.getChildItemId(child));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider != null && hasDivider(parent, view)) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        // Left and right follow the list's padding, not each row's margins.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(parent, child)) {
                continue;
            }
            // Starts below the row's bottom margin, so the divider lands in the offset added by
            // getItemOffsets.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(c);
        }
    }
}
