/*
 * Shows every subscription feed in a RecyclerView. onCreate sets up an inline adapter over the
 * feeds field, shows progress and asks GeneralFeedsUtil.loadAllFeeds for the list. On success the
 * list is replaced, sorted with GeneralFeedsUtil's comparator and the adapter refreshed; on error
 * the message is shown as a toast and the list keeps what it had. Tapping a row opens
 * GeneralFeedDetailActivity for that feed.
 */
package com.belrazo.mepsdk.subscription;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmelor.pestdaily.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.actions.ListItem;
import app.meet3.ResultListener;
import app.ui.base.BaseFragmentHostActivity;
import app.util5.GeneralFeedsUtil;

/**
 * The full list of subscription feeds (the dashboard shows only the first few); a tap opens the
 * feed's detail.
 */
public class SubscriptionsActivity extends BaseFragmentHostActivity {

    /**
     * Shared by the adapter and the load callback. It changes only in onSuccess, which then calls
     * notifyDataSetChanged.
     */
    private final List<ListItem> feeds = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SubscriptionsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);
        RecyclerView list = findViewById(R.id.subscription_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Rows are bare TextViews showing the feed name.
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                // Padding is given in pixels, not dp.
                view.setPadding(32, 24, 32, 24);
                // ViewHolder is abstract, so an empty anonymous subclass wraps the view.
                return new RecyclerView.ViewHolder(view) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ListItem feed = feeds.get(position);
                ((TextView) holder.itemView).setText(feed.getName());
                // The listener is set on every bind, so a recycled view opens the feed of its new
                // position.
                holder.itemView.setOnClickListener(v -> startActivity(GeneralFeedDetailActivity.createIntent(v.getContext(), feed)));
            }

            @Override
            public int getItemCount() {
                return feeds.size();
            }
        };
        list.setAdapter(adapter);
        // Progress stays until one of the two callbacks hides it.
        showProgress();
        GeneralFeedsUtil.loadAllFeeds(new ResultListener<List<ListItem>>() {
            @Override
            public void onSuccess(List<ListItem> result) {
                hideProgress();
                // The list is cleared before the null check, so a null result empties it.
                feeds.clear();
                if (result != null) {
                    feeds.addAll(result);
                    // The rows show the comparator's order, not the order the feeds were loaded
                    // in.
                    Collections.sort(feeds, GeneralFeedsUtil.getComparator());
                }
                // The whole list is redrawn because it was cleared and refilled, not changed item
                // by item.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError2(int code, String message) {
                hideProgress();
                // The activity is used as the toast context, and the message is shown as the
                // loader gave it.
                Toast.makeText(SubscriptionsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
