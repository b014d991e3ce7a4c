/*
 * Shows the active transaction filters after a header row that holds their count. Position 0 is
 * the header, and position n > 0 binds items[n - 1]. Tapping a filter's remove icon only reports
 * that filter to the Listener; removal happens in removeItem, which also drops one type-104 filter
 * when it removes a type-105 one. Row margins differ for the header, middle filters and the last
 * filter.
 */
package com.belrazo.mepsdk.transaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.transaction.filter.TransactionFilter;
import resourceids.DimenIds;
import app.res.IdRes;
import app.res.LayoutRes;

import java.util.Iterator;
import java.util.List;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ItemViewHolder> {

    private List<TransactionFilter> items;
    private Context context;
    private Listener listener;

    public TransactionAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // The header shows the number of filters, which is one less than getItemCount.
        if (position == 0) {
            if (holder.titleView != null) {
                holder.titleView.setText(String.valueOf(items.size()));
            }
        } else {
            TransactionFilter item = items.get(position - 1);
            if (holder.subtitleView != null) {
                holder.subtitleView.setText(item.getLabel());
            }

            if (holder.iconView != null) {
                // The tag stores the list index, so the click handler reads it from the view at
                // click time and finds the filter at that moment.
                holder.iconView.setTag(position - 1);
                holder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        TransactionFilter filter = items.get(position);
                        if (listener != null) {
                            listener.onItemSelected(filter);
                        }
                    }
                });
            }
        }

        // The header gets the edge margin at its start. The last filter (position == items.size())
        // gets spacing at its start and the edge margin at its end. The others get spacing at the
        // start only. With 3 filters, positions 0 to 3 exist and position 3 is the last.
        ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        if (position == 0) {
            lp.setMarginEnd(0);
            lp.setMarginStart(context.getResources().getDimensionPixelSize(DimenIds.filter_item_edge_margin));
        } else if (position == items.size()) {
            lp.setMarginStart(context.getResources().getDimensionPixelSize(DimenIds.filter_item_spacing));
            lp.setMarginEnd(context.getResources().getDimensionPixelSize(DimenIds.filter_item_edge_margin));
        } else {
            lp.setMarginStart(context.getResources().getDimensionPixelSize(DimenIds.filter_item_spacing));
            lp.setMarginEnd(0);
        }
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Type 1001 comes from getItemViewType for position 0 only.
        if (viewType == 1001) {
            view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.transaction_filter_header_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.transaction_filter_item, parent, false);
        }

        return new ItemViewHolder(view);
    }


    public interface Listener {
        public void onItemSelected(TransactionFilter item);
    }

    /**
     * Does nothing while no list is set and sends no notify, so the caller must refresh. Removing
     * a type-105 filter also removes the first type-104 filter found, then returns, so at most one
     * extra entry goes.
     */
    public void removeItem(TransactionFilter item) {
        if (items != null) {
            items.remove(item);
            if (item.getType() == 105) {
                Iterator<TransactionFilter> iterator = items.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getType() == 104) {
                        iterator.remove();
                        return;
                    }
                }
            }
        }
    }

    /**
     * The list is kept by reference, so removeItem changes the caller's list too.
     */
    public void setItems(List<TransactionFilter> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<TransactionFilter> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        // An empty or missing list shows nothing, not even the header.
        if (items == null || items.isEmpty()) {
            return 0;
        } else {
            return items.size() + 1;// the first item is a header showing the count
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 1001;
        }
        return 1002;
    }

    /**
     * One holder type serves both layouts; a field is null when the inflated layout lacks that id,
     * which is why onBindViewHolder checks each field.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private ImageView iconView;

        public ItemViewHolder(@NonNull View view) {
            super(view);
            this.titleView = view.findViewById(IdRes.filter_count);
            this.subtitleView = view.findViewById(IdRes.filter_label);
            this.iconView = view.findViewById(IdRes.filter_remove);
        }
    }
}
