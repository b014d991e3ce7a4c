/*
 * Wraps a horizontal RecyclerView of ListItem feeds; the data and removal logic live in
 * FeedsAdapter, and this class forwards each change to it. setGeneralFeedsData, addGeneralFeeds
 * and updateBinders refresh every row after changing the adapter.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.actions.ListItem;
import app.model.Feed;
import app.model.UserBinder;

/**
 * The dashboard's general feeds.
 */
public class YourFeedLayout extends LinearLayout {
    private final FeedsAdapter adapter;

    public YourFeedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The click listener reaches the adapter only later, through setListener.
        adapter = new FeedsAdapter(context, null);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        list.setAdapter(adapter);
        addView(list);
    }

    public void setListener(FeedsAdapter.OnFeedClickListener listener) {
        adapter.setListener(listener);
    }

    /** The feeds of these chats are dropped. */
    public void updateBinders(Collection<UserBinder> binders) {
        for (UserBinder binder : binders) {
            // Each binder is removed in turn, and a single refresh after the loop covers all the
            // removals.
            adapter.removeBinder(binder);
        }
        adapter.notifyDataSetChanged();
    }

    public void updateGeneralFeeds(List<ListItem> feeds) {
        adapter.updateItems(feeds);
    }

    public void setGeneralFeedsData(List<ListItem> feeds) {
        // Passes a new list, so later adds or removes on the caller's list do not reach the
        // adapter.
        adapter.setItems(new ArrayList<>(feeds));
        adapter.notifyDataSetChanged();
    }

    public void addGeneralFeeds(List<ListItem> feeds) {
        adapter.addItems(feeds);
        adapter.notifyDataSetChanged();
    }

    /** The feeds of these files are gone from the list. */
    public void updateFeeds(List<Feed> files) {
        adapter.removeMembers(files);
    }

    public boolean hasContent() {
        // Counts the adapter's rows, and only while this view is visible.
        return getVisibility() == VISIBLE && adapter.getItemCount() > 0;
    }
}
