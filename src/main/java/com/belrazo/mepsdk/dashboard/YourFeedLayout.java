package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.actions.ListItem;
import app.model.Feed;

/**
 * The dashboard's general feeds; taps go to the fragment that holds the layout.
 */
public class YourFeedLayout extends LinearLayout {
    private final FeedsAdapter adapter;

    public YourFeedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new FeedsAdapter(context, item -> ((FeedsAdapter.OnFeedClickListener) FragmentManager.findFragment(this)).onFeedClick(item));
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        list.setAdapter(adapter);
        addView(list);
    }

    public void setGeneralFeedsData(List<ListItem> feeds) {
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
        return getVisibility() == VISIBLE && adapter.getItemCount() > 0;
    }
}
