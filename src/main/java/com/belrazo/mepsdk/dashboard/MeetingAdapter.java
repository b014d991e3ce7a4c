/*
 * Shows UserBinder chats as text rows in a RecyclerView, built from three lists (pending, shared,
 * history) or, while search results are set, from those alone. Each setter stores its list and
 * calls update, which rebuilds the flat items list and refreshes every row. A click reports the
 * row's binder to the ItemClickListener.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model.UserBinder;

/**
 * The dashboard's meetings list: pending, shared and past meets, or the search results while a search is shown.
 */
public class MeetingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final ItemClickListener listener;
    /**
     * The setters store the caller's list references as given, so these fields point at the
     * caller's lists rather than copies.
     */
    private List<UserBinder> pending = new ArrayList<>(), shared = new ArrayList<>(), history = new ArrayList<>();
    private List<UserBinder> searchResults;
    /**
     * The flat list that the rows read; only update fills it.
     */
    private final List<UserBinder> items = new ArrayList<>();

    public interface ItemClickListener {
        void onItemClick(UserBinder binder);
    }

    public MeetingAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setPendingItems(List<UserBinder> binders) {
        pending = binders;
        update();
    }

    public void setSharedItems(List<UserBinder> binders) {
        shared = binders;
        update();
    }

    public void setHistoryItems(List<UserBinder> binders) {
        history = binders;
        update();
    }

    /** null ends the search and shows the meets again. */
    public void setSearchResults(List<UserBinder> binders) {
        searchResults = binders;
        update();
    }

    private void update() {
        items.clear();
        // Any non-null search result, even an empty list, replaces the three meet lists, so an
        // empty result shows no rows.
        if (searchResults != null) {
            items.addAll(searchResults);
        } else {
            // Rows come in the order pending, shared, history, e.g. 1 pending, 2 shared and 3 past
            // give rows 0, 1–2 and 3–5.
            for (List<UserBinder> l : List.of(pending, shared, history)) {
                if (l != null) items.addAll(l);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new TextView(context)) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UserBinder binder = items.get(position);
        ((TextView) holder.itemView).setText(binder.getName());
        holder.itemView.setOnClickListener(v -> listener.onItemClick(binder));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
