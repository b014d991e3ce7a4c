// Stand-in for DragRecyclerView (com.wonshinhyo:dragrecyclerview, not served here): the ItemTouchHelper
// callback: items move in every direction in a grid (up/down and swipe sideways in a list);
// the drop is reported once the dragged item is let go.
package com.wonshinhyo.dragrecyclerview;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragTouchCallback extends ItemTouchHelper.Callback {
    private final OnDragListener mListener;
    private int mPosStart = -1, mPosEnd = -1;
    private boolean mLongPressDrag = true, mSwipe = true;

    DragTouchCallback(OnDragListener listener) {
        mListener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int vertical = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return recyclerView.getLayoutManager() instanceof GridLayoutManager
                ? makeMovementFlags(vertical | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0)
                : makeMovementFlags(vertical, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        if (from.getItemViewType() != to.getItemViewType()) return false;
        if (mPosStart == -1) mPosStart = from.getAdapterPosition();
        mPosEnd = to.getAdapterPosition();
        mListener.onMove(from.getAdapterPosition(), mPosEnd);
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && mPosStart != -1 && mPosEnd != -1) {
            mListener.onDrop(mPosStart, mPosEnd);
            mPosStart = mPosEnd = -1;
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mListener.onSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return mLongPressDrag;
    }

    public void setLongPressDragEnabled(boolean enabled) {
        mLongPressDrag = enabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return mSwipe;
    }

    public void setItemViewSwipeEnabled(boolean enabled) {
        mSwipe = enabled;
    }
}
