/*
 * Recycler view that swaps visibility with a separate empty view. When the attached adapter has no
 * items, the empty view shows and the list is gone; otherwise the reverse. An observer on the
 * current adapter re-checks the count on full changes, inserts and removals.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;

    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    private void updateEmptyState() {
        // Nothing changes until both an empty view and an adapter are set, so after setting a null
        // adapter the last visibilities stay.
        if (null == emptyView || null == getAdapter())
            return;
        int count = getAdapter().getItemCount();
        boolean shouldDisplayEmpty = count == 0;
        emptyView.setVisibility(shouldDisplayEmpty ? VISIBLE : GONE);
        setVisibility(shouldDisplayEmpty ? GONE : VISIBLE);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            // The same observer instance is unregistered from the old adapter first, so a replaced
            // adapter can no longer toggle visibility.
            oldAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        updateEmptyState();
    }


    public void setEmptyView(View view) {
        this.emptyView = view;
        updateEmptyState();
    }
}
