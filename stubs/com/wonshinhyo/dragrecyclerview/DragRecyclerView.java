// Stand-in for DragRecyclerView (com.wonshinhyo:dragrecyclerview, not served here): a RecyclerView whose
// DragAdapter's items can be dragged to another place (and swiped away).
package com.wonshinhyo.dragrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragRecyclerView extends RecyclerView {
    private ItemTouchHelper mItemTouchHelper;
    private DragTouchCallback mTouchHelperCallback;

    public DragRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (mItemTouchHelper != null) mItemTouchHelper.attachToRecyclerView(null);
        mTouchHelperCallback = new DragTouchCallback((com.wonshinhyo.dragrecyclerview.OnDragListener) adapter);
        mItemTouchHelper = new ItemTouchHelper(mTouchHelperCallback);
        mItemTouchHelper.attachToRecyclerView(this);
        ((DragAdapter<?>) adapter).setRecycleView(this);
    }

    public DragTouchCallback getTouchHelperCallback() {
        return mTouchHelperCallback;
    }

    public ItemTouchHelper getItemTouchHelper() {
        return mItemTouchHelper;
    }
}
