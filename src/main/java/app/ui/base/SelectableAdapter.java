package app.ui.base;

import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A recycler adapter over all added items (allItems) and the ones shown (items): those that
 * subclasses' matchesFilter keeps for filterText. Items added while a filter is set are filtered
 * as they arrive; callers notify once when done.
 */
public abstract class SelectableAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable {
    protected final List<T> allItems = new ArrayList<>();
    protected List<T> items = new ArrayList<>();
    protected CharSequence filterText;
    private Filter filter;

    protected abstract boolean matchesFilter(T item);

    public void addItem(T item) {
        allItems.add(item);
        if (matchesFilter(item)) {
            items.add(item);
        }
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public T getItemAt(int position) {
        // The list itself: subclasses' getItem overrides read through this one.
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void cleanup() {
        allItems.clear();
        items.clear();
        notifyDataSetChanged();
    }

    public void setFilterText(CharSequence text) {
        filterText = text;
        items = applyFilter();
        notifyDataSetChanged();
    }

    private List<T> applyFilter() {
        List<T> kept = new ArrayList<>();
        for (T item : allItems) {
            if (matchesFilter(item)) {
                kept.add(item);
            }
        }
        return kept;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    return new FilterResults();
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    setFilterText(constraint);
                }
            };
        }
        return filter;
    }
}
