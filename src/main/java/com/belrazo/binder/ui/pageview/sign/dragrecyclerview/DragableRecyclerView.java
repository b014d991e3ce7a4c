/*
 * Rows can be dragged up or down, and swiped left when swiping is enabled and a menu creator is
 * set. One ItemTouchHelper, steered by the inner TouchCallback, handles both gestures. The
 * callback reads this view's fields on each gesture, so the setters take effect on the next touch.
 * Drags are only reported to the ItemDragListener; the view itself never moves adapter data. The
 * swipe menu is built again from the creator each time it is needed: on every frame while it is
 * drawn, and once more when the swipe completes.
 */
package com.belrazo.binder.ui.pageview.sign.dragrecyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import swipemenu.SwipeMenu;
import swipemenu.SwipeMenuCreator;
import swipemenu.SwipeMenuItem;

/**
 * A list whose rows can be reordered by long-press drag and swiped left to reach a swipe menu.
 * While a row is swiped its menu items show behind it; a completed swipe runs the menu's only
 * item, or offers the items in a popup when there are several.
 */
public class DragableRecyclerView extends RecyclerView {
    /**
     * Gets drag events from TouchCallback. Moving the adapter's data on onItemMoved is left to the
     * listener.
     */
    public interface ItemDragListener {
        /** True to start dragging a row as soon as it is touched, without the long press. */
        boolean isDragEnabled();

        /**
         * fromPos and toPos are adapter positions. x and y are the target row's view position,
         * truncated to int.
         */
        void onItemMoved(RecyclerView recyclerView, ViewHolder viewHolder, int fromPos, ViewHolder toHolder, int toPos, int x, int y);

        /**
         * Called from clearView after each drag or swipe ends, once the helper has reset the row.
         */
        void onItemReleased(RecyclerView recyclerView, ViewHolder viewHolder);

        /**
         * Called only when a drag starts, not for swipe or idle states.
         */
        void onItemSelected(ViewHolder viewHolder, int actionState);
    }

    public interface OnSwipedMenuItemClickListener {
        /**
         * index is the item's position in the list of menu's items.
         */
        void onItemClick(int position, ViewHolder holder, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private ItemDragListener dragListener;
    private OnSwipedMenuItemClickListener menuItemClickListener;
    /**
     * Left swipe is offered only when this is true and menuCreator is non-null; getMovementFlags
     * checks both on each gesture.
     */
    private boolean swipeEnable;
    private boolean longPressDragEnabled;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ItemTouchHelper touchHelper = new ItemTouchHelper(new TouchCallback());

    public DragableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this attach, no drag or swipe gesture is detected.
        touchHelper.attachToRecyclerView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // With isDragEnabled true, a drag starts on touch-down for the row under the finger. The
        // event still goes to super, so normal scrolling and clicks keep working.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && dragListener != null && dragListener.isDragEnabled()) {
            View row = findChildViewUnder(e.getX(), e.getY());
            if (row != null) {
                touchHelper.startDrag(getChildViewHolder(row));
            }
        }
        return super.onInterceptTouchEvent(e);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
    }

    public void setLongPressDragEnabled(boolean enabled) {
        this.longPressDragEnabled = enabled;
    }

    public void setOnItemDragListener(ItemDragListener listener) {
        this.dragListener = listener;
    }

    public void setOnSwipedMenuItemClickListener(OnSwipedMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    /**
     * Returns a new menu on each call; it is empty when no creator is set.
     */
    private SwipeMenu createMenu() {
        SwipeMenu menu = new SwipeMenu(getContext());
        if (menuCreator != null) {
            menuCreator.create(menu);
        }
        return menu;
    }

    private void onRowSwiped(ViewHolder holder) {
        int position = holder.getAdapterPosition();
        // Rebinds the swiped row so it is shown in place again; the swipe never removes the row.
        getAdapter().notifyItemChanged(position);
        SwipeMenu menu = createMenu();
        List<SwipeMenuItem> items = menu.getMenuItems();
        // With no listener or no items, the swipe only resets the row.
        if (menuItemClickListener == null || items.isEmpty()) {
            return;
        }
        if (items.size() == 1) {
            menuItemClickListener.onItemClick(position, holder, menu, 0);
            return;
        }
        // Each popup entry's id and order are its item index, so getItemId gives the index back.
        // For example, with three items the ids are 0, 1 and 2, and picking the second passes 1.
        PopupMenu popup = new PopupMenu(getContext(), holder.itemView);
        for (int i = 0; i < items.size(); i++) {
            popup.getMenu().add(Menu.NONE, i, i, items.get(i).getTitle());
        }
        popup.setOnMenuItemClickListener(item -> {
            menuItemClickListener.onItemClick(position, holder, menu, item.getItemId());
            return true;
        });
        popup.show();
    }

    /** Paints the menu items, right to left, into the strip a swiped row has uncovered. */
    private void drawMenu(Canvas c, View row, float dX) {
        float right = row.getRight();
        // For example, a row with right edge 1000 and dX -300 uncovers the strip from 700 to 1000.
        float left = right + dX;
        for (SwipeMenuItem item : createMenu().getMenuItems()) {
            // Continuing the example with two items 200 wide: the first spans 800–1000, and the
            // second is clipped to 700–800 by max(700, 600).
            float itemLeft = Math.max(left, right - item.getWidth());
            // A background of 0 draws no fill; any other value is used as a color resource id.
            if (item.getBackground() != 0) {
                paint.setColor(ContextCompat.getColor(getContext(), item.getBackground()));
                c.drawRect(itemLeft, row.getTop(), right, row.getBottom(), paint);
            }
            if (item.getTitle() != null) {
                paint.setColor(item.getTitleColor());
                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize(),
                        getResources().getDisplayMetrics()));
                paint.setTextAlign(Paint.Align.CENTER);
                // ascent is negative, so subtracting half of descent+ascent lowers the baseline
                // until the text sits centered in the row.
                float y = (row.getTop() + row.getBottom()) / 2f - (paint.descent() + paint.ascent()) / 2f;
                c.drawText(item.getTitle(), (itemLeft + right) / 2f, y, paint);
            }
            right = itemLeft;
            // Once the strip is full, any further items are not drawn.
            if (right <= left) {
                break;
            }
        }
    }

    private class TouchCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
            int swipe = swipeEnable && menuCreator != null ? ItemTouchHelper.LEFT : 0;
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, swipe);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return longPressDragEnabled;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder viewHolder, ViewHolder target) {
            if (dragListener != null) {
                dragListener.onItemMoved(recyclerView, viewHolder, viewHolder.getAdapterPosition(),
                        target, target.getAdapterPosition(), (int) target.itemView.getX(), (int) target.itemView.getY());
            }
            // Returns true even without a listener, so the helper always treats the move as done.
            return true;
        }

        @Override
        public void onSelectedChanged(ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && dragListener != null) {
                dragListener.onItemSelected(viewHolder, actionState);
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (dragListener != null) {
                dragListener.onItemReleased(recyclerView, viewHolder);
            }
        }

        @Override
        public void onSwiped(ViewHolder viewHolder, int direction) {
            onRowSwiped(viewHolder);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, ViewHolder viewHolder, float dX, float dY,
                                int actionState, boolean isCurrentlyActive) {
            // The menu is painted only for leftward swipes, onto the list's canvas before super
            // translates the row by dX.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
                drawMenu(c, viewHolder.itemView, dX);
            }
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
