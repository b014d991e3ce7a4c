/*
 * The layout holds its own list of boards and rebuilds every row from that list after each change.
 * set replaces the list, add merges without duplicates, remove drops matches, and update swaps in
 * newer copies of boards already listed.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.model.UserBoard;

/**
 * The dashboard's section of routed (ACD) chats, one row a chat; collapsed, it shows the first.
 */
public class ACDLayout extends LinearLayout {
    private final List<UserBoard> binders = new ArrayList<>();
    private boolean collapsed;

    public ACDLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setACDData(List<UserBoard> list) {
        binders.clear();
        // list must not be null, because addAll throws on null.
        binders.addAll(list);
        refresh();
    }

    public void addACDData(List<UserBoard> list) {
        for (UserBoard binder : list) {
            if (!binders.contains(binder)) {
                binders.add(binder);
            }
        }
        refresh();
    }

    public void removeACDData(List<UserBoard> list) {
        binders.removeAll(list);
        refresh();
    }

    public void updateACDData(List<UserBoard> list) {
        for (UserBoard binder : list) {
            // Boards are matched by equals. A match is replaced in place and keeps its position,
            // and unknown boards are ignored.
            int index = binders.indexOf(binder);
            if (index >= 0) {
                binders.set(index, binder);
            }
        }
        refresh();
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        refresh();
    }

    private void refresh() {
        removeAllViews();
        // Collapsed shows at most one row: 0 boards gives 0 rows, and 5 boards give 1.
        int count = collapsed ? Math.min(1, binders.size()) : binders.size();
        for (int i = 0; i < count; i++) {
            TextView row = new TextView(getContext());
            row.setText(binders.get(i).getDisplayName());
            addView(row);
        }
    }
}
