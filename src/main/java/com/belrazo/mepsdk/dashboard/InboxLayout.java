/*
 * Keeps its own copy of a list of UserBinder chats and rebuilds its child rows, one TextView per
 * chat name, whenever the list or the collapsed flag changes. The whole view is hidden while the
 * list is empty.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.model.UserBinder;

/**
 * The dashboard's inbox section, one row an overdue chat; hidden when empty, collapsed it shows the first.
 */
public class InboxLayout extends LinearLayout {
    private final List<UserBinder> binders = new ArrayList<>();
    private boolean collapsed;

    public InboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setInboxBinders(List<UserBinder> list) {
        binders.clear();
        if (list != null) {
            binders.addAll(list);
        }
        // Visibility follows the list only here; setCollapsed leaves it unchanged.
        setVisibility(binders.isEmpty() ? GONE : VISIBLE);
        refresh();
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        refresh();
    }

    private void refresh() {
        removeAllViews();
        // Collapsed shows at most one row: none for an empty list, otherwise only the first chat.
        int count = collapsed ? Math.min(1, binders.size()) : binders.size();
        for (int i = 0; i < count; i++) {
            TextView row = new TextView(getContext());
            row.setText(binders.get(i).getName());
            addView(row);
        }
    }
}
