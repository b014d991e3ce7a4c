/*
 * RecyclerView adapter for account lists. It keeps its own copy of the accounts and reports taps
 * to the listener it was built with. Both account screens use it, each with its own tap action.
 */
package com.belrazo.mepsdk.account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model.AccountEntity;

/**
 * One row per account: org name over the account's email or phone; a tap goes to the listener.
 */
class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.Holder> {
    interface OnAccountClickListener {
        void onAccountClick(AccountEntity account);
    }

    private final List<AccountEntity> items = new ArrayList<>();
    private final OnAccountClickListener listener;

    AccountListAdapter(OnAccountClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the entries, so later changes to the caller's list do not reach the adapter. A null
     * list empties it, and every row is redrawn.
     */
    void setItems(List<AccountEntity> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The platform's two-line list row provides the text1 and text2 views that the holder
        // looks up.
        View v = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        AccountEntity account = items.get(position);
        holder.title.setText(account.getOrgName());
        holder.subtitle.setText(account.getEmailOrPhone());
        // The click listener captures the account bound at this moment; a recycled row gets a new
        // listener on its next bind.
        holder.itemView.setOnClickListener(v -> listener.onAccountClick(account));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
            subtitle = itemView.findViewById(android.R.id.text2);
        }
    }
}
