package com.belrazo.binder.ui.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row whose adapter calls bindInfo; by default that binds the row with bind. A clickable row
 * reports clicks on its item view to onItemClick with its adapter position.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView, boolean clickable) {
        super(itemView);
        if (clickable) {
            itemView.setOnClickListener(v -> onItemClick(v, getBindingAdapterPosition()));
        }
    }

    public void bindInfo(int position) {
        bind(position);
    }

    public void bind(int position) {
    }

    public void onItemClick(View view, int position) {
    }
}
