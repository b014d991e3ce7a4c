// Stand-in for DragRecyclerView (com.wonshinhyo:dragrecyclerview, not served here): an OnDragListener whose
// callbacks do nothing until overridden.
package com.wonshinhyo.dragrecyclerview;

public class SimpleDragListener implements OnDragListener {
    @Override
    public void onMove(int fromPosition, int toPosition) {
    }

    @Override
    public void onSwiped(int position) {
    }

    @Override
    public void onDrop(int fromPosition, int toPosition) {
    }
}
