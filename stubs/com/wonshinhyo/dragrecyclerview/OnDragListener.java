// Stand-in for DragRecyclerView (com.wonshinhyo:dragrecyclerview, not served here): told when an item
// moves during a drag, is dropped at its new place, or is swiped away.
package com.wonshinhyo.dragrecyclerview;

public interface OnDragListener {
    void onMove(int fromPosition, int toPosition);

    void onSwiped(int position);

    void onDrop(int fromPosition, int toPosition);
}
