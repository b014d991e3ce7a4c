// Stand-in for DragRecyclerView (com.wonshinhyo:dragrecyclerview, not served here): the adapter of a
// DragRecyclerView over a list of items: a drop moves the item in the list, a swipe removes it.
// With handle drag on, touching an item starts its drag at once.
package com.wonshinhyo.dragrecyclerview;

import android.content.Context;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class DragAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnDragListener {
    private final Context mContext;
    protected List<T> mData;
    private boolean mHandleDrag = true;
    private OnDragListener mDragListener;
    private DragRecyclerView mRecyclerView;

    public DragAdapter(Context context, List<T> data) {
        mContext = context;
        mData = data;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setOnTouchListener(!mHandleDrag ? null : (v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) mRecyclerView.getItemTouchHelper().startDrag(holder);
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    public Context getContext() {
        return mContext;
    }

    public List<T> getData() {
        return mData;
    }

    @Override
    public void onMove(int fromPosition, int toPosition) {
        if (mDragListener != null) mDragListener.onMove(fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onSwiped(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
        if (mDragListener != null) mDragListener.onSwiped(position);
    }

    @Override
    public void onDrop(int fromPosition, int toPosition) {
        mData.add(toPosition, mData.remove(fromPosition));
        if (mDragListener != null) mDragListener.onDrop(fromPosition, toPosition);
    }

    public void setOnItemDragListener(OnDragListener listener) {
        mDragListener = listener;
    }

    public void setHandleDragEnabled(boolean enabled) {
        mHandleDrag = enabled;
    }

    public void setRecycleView(DragRecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    /** Needs the adapter set on its DragRecyclerView first. */
    public void setLongPressDragEnabled(boolean enabled) {
        mRecyclerView.getTouchHelperCallback().setLongPressDragEnabled(enabled);
    }

    public void setSwipeEnabled(boolean enabled) {
        mRecyclerView.getTouchHelperCallback().setItemViewSwipeEnabled(enabled);
    }
}
