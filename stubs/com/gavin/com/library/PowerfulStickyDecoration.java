// Stand-in for StickyDecoration's com.gavin.com.library.PowerfulStickyDecoration (gavin-com
// StickyDecoration, not served here): a RecyclerView.ItemDecoration that leaves room above the first
// item of each group and draws the group's header view there, the top header sticking to the list's
// top. Only the members this project calls.
package com.gavin.com.library;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gavin.com.library.listener.PowerGroupListener;

import java.util.HashMap;
import java.util.Map;

public class PowerfulStickyDecoration extends RecyclerView.ItemDecoration {
    private final PowerGroupListener listener;
    private final int groupHeight;
    private final Paint background = new Paint();
    private final Map<Integer, View> headerCache = new HashMap<>();

    private PowerfulStickyDecoration(PowerGroupListener listener, int groupHeight, int groupBackground) {
        this.listener = listener;
        this.groupHeight = groupHeight;
        background.setColor(groupBackground);
    }

    /** Drops the header views built so far, so they are built again from the listener. */
    public void clearCache() {
        headerCache.clear();
    }

    private String groupName(int position) {
        return position < 0 ? null : listener.getGroupName(position);
    }

    private boolean isFirstInGroup(int position) {
        String name = groupName(position);
        return name != null && (position == 0 || !TextUtils.equals(name, groupName(position - 1)));
    }

    private View header(int position, int width) {
        View view = headerCache.get(position);
        if (view == null) {
            view = listener.getGroupView(position);
            if (view == null) {
                return null;
            }
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(groupHeight, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, groupHeight);
            headerCache.put(position, view);
        }
        return view;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.top = position != RecyclerView.NO_POSITION && isFirstInGroup(position) ? groupHeight : 0;
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        String drawnGroup = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            String name = groupName(position);
            if (position == RecyclerView.NO_POSITION || name == null || TextUtils.equals(name, drawnGroup)) {
                continue;
            }
            // The group's header belongs to its first item; the top one sticks and is pushed up
            // by the next group's header.
            int start = position;
            while (start > 0 && TextUtils.equals(name, groupName(start - 1))) {
                start--;
            }
            int bottom = Math.max(groupHeight, child.getTop());
            if (i == 0 || start == position) {
                int next = position + 1;
                if (i == 0 && next < parent.getAdapter().getItemCount() && !TextUtils.equals(name, groupName(next)) && child.getBottom() < bottom) {
                    bottom = child.getBottom();
                }
                int top = bottom - groupHeight;
                c.drawRect(left, top, right, bottom, background);
                View view = header(start, right - left);
                if (view != null) {
                    c.save();
                    c.translate(left, top);
                    view.draw(c);
                    c.restore();
                }
            }
            drawnGroup = name;
        }
    }

    public static class Builder {
        private final PowerGroupListener listener;
        private int groupHeight;
        private int groupBackground;

        private Builder(PowerGroupListener listener) {
            this.listener = listener;
        }

        public static Builder init(PowerGroupListener listener) {
            return new Builder(listener);
        }

        public Builder setGroupHeight(int groupHeight) {
            this.groupHeight = groupHeight;
            return this;
        }

        public Builder setGroupBackground(int groupBackground) {
            this.groupBackground = groupBackground;
            return this;
        }

        public PowerfulStickyDecoration build() {
            return new PowerfulStickyDecoration(listener, groupHeight, groupBackground);
        }
    }
}
