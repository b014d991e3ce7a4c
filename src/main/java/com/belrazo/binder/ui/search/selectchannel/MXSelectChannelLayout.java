/*
 * Horizontal strip of the selected binders, built in code around a RecyclerView whose
 * BinderListAdapter is watched by a data observer. On each change the observer shows the strip
 * only while it holds items and notifies an optional OnContactsChangedListener. Each public
 * mutator ignores null with a warning and delegates to the adapter. Until the first change,
 * visibility is whatever the inflater set.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.UserBinder;
import res.ChatContract;

import com.belrazo.mepsdk.widget.ItemSpacingDecoration;
import com.belrazo.util.Log;

import java.util.List;

public class MXSelectChannelLayout extends LinearLayout {

    private RecyclerView recyclerView;
    private BinderListAdapter adapter;

    private OnContactsChangedListener contactsListener;

    /**
     * The adapter signals every add and remove through notifyDataSetChanged, so onChanged runs
     * after each one; removing the last binder makes the count 0 and hides the whole layout.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            int visibility = adapter.getItemCount() != 0 ? VISIBLE : GONE;
            setVisibility(visibility);

            if (contactsListener != null) {
                contactsListener.onContactsChanged();
            }
        }
    };

    /**
     * Only the two-argument constructor exists, which is the one layout inflation uses.
     */
    public MXSelectChannelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        adapter = new BinderListAdapter();
        // Registered before any item is added, so the first addBinder already updates visibility
        // and informs the listener.
        adapter.registerAdapterDataObserver(dataObserver);

        recyclerView = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        int space = ChatContract.channel_item_spacing;
        ItemSpacingDecoration decoration = new ItemSpacingDecoration(
                getContext(), space, space, space);
        recyclerView.addItemDecoration(decoration);
        addView(recyclerView);
    }

    public void addBinder(UserBinder binder) {
        if (binder == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }
        if (adapter != null) {
            adapter.addBinder(binder);
        }
    }

    /**
     * An empty non-null list still triggers a change notification and therefore the listener.
     */
    public void addBinders(List<UserBinder> binders) {
        if (binders == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");

            return;
        }
        if (adapter != null) {
            adapter.addBinders(binders);
        }
    }

    public void removeBinder(UserBinder binder) {
        if (binder == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }
        if (adapter != null) {
            adapter.removeBinder(binder);
        }
    }

    /**
     * The adapter is created in the constructor, so the 0 fallback only covers a null adapter.
     */
    public int getItemCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    /**
     * The listener is called when a row's remove control is tapped, just before that binder leaves
     * the list.
     */
    public void setOnBinderItemListener(BinderListAdapter.OnBinderClickListener listener) {
        if (adapter != null) {
            adapter.setOnBinderClickListener(listener);
        }
    }

    public void setOnContactsListener(OnContactsChangedListener listener) {
        this.contactsListener = listener;
    }

    public interface OnContactsChangedListener {
        void onContactsChanged();
    }
}
