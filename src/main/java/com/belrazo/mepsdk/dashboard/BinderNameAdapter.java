/*
 * setItems copies the list into the adapter and redraws every row. Each row inflates the platform
 * one-line layout, its holder keeps the text view, and onBindViewHolder fills that view with the
 * title from BoardMeetUtil.
 */
package com.belrazo.mepsdk.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model.UserBinder;
import app.util4.BoardMeetUtil;

/**
 * One text row per binder, showing the binder's title.
 */
public class BinderNameAdapter extends RecyclerView.Adapter<BinderNameAdapter.Holder> {
    private final List<UserBinder> items = new ArrayList<>();

    public void setItems(List<UserBinder> list) {
        items.clear();
        // A null list clears the rows instead of failing.
        if (list != null) {
            items.addAll(list);
        }
        // Redraws every row, since no changes are tracked item by item.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.text.setText(BoardMeetUtil.getBinderTitle(items.get(position)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
        }
    }
}
