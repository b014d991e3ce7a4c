/*
 * Sets horizontal gaps between RecyclerView items. The adapter's first item gets a left offset,
 * every item but the last gets a fixed right offset, and the last item gets its own right offset.
 * The constructor reads the three dimensions once as pixel offsets. If the last-item dimension is
 * zero, that offset is computed from measured widths instead.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int leftPadding;
    private final int rightPadding;

    /**
     * Not final: zero means "compute on first use", and the computed value then replaces it for
     * the life of the decoration.
     */
    private int lastItemRightPadding;

    public ItemSpacingDecoration(Context context, int leftPaddingRes, int lastItemRightPaddingRes, int rightPaddingRes) {
        this.leftPadding = context.getResources().getDimensionPixelOffset(leftPaddingRes);
        this.rightPadding = context.getResources().getDimensionPixelOffset(rightPaddingRes);
        lastItemRightPadding = context.getResources().getDimensionPixelOffset(lastItemRightPaddingRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // A one-item list gets both the left offset and the last-item right offset.
        if (isFirstItem(view, parent)) {
            outRect.left = leftPadding;
        }

        if (isLastItem(view, parent)) {
            outRect.right = computeLastItemRightPadding(view, parent);

        } else {
            outRect.right = rightPadding;
        }

    }

    private int computeLastItemRightPadding(View child, RecyclerView parent) {
        // computed once from the item's measured width and cached; all items are assumed to have the same width
        if (lastItemRightPadding == 0) {
            int parentMeasuredWidth = parent.getMeasuredWidth();
            int itemMeasuredWidth = child.getMeasuredWidth();
            // An unmeasured child (width 0) caches nothing and returns 0, so a later layout pass
            // tries again. Example: parent 1080, item 600, rightPadding 24 gives (1080 - 600 + 24)
            // / 2 = 252.
            if (itemMeasuredWidth != 0) {
                lastItemRightPadding = (parentMeasuredWidth - itemMeasuredWidth + rightPadding) / 2;
            }
        }

        return lastItemRightPadding;
    }

    private boolean isFirstItem(View view, RecyclerView parent) {
        int pos = parent.getChildAdapterPosition(view);
        return pos == 0;
    }

    private boolean isLastItem(View view, RecyclerView parent) {
        int pos = parent.getChildAdapterPosition(view);
        // Requires an adapter attached to the parent.
        int itemCount = parent.getAdapter().getItemCount();
        return pos == itemCount - 1;
    }
}
