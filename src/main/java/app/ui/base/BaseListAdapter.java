package app.ui.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of items: subclasses make a row view in newView and fill it in bindView.
 * Filtering (for text completion) keeps the items a subclass's accept() lets through for the typed
 * text, and completes with the item's getItemText().
 */
public abstract class BaseListAdapter<T> extends BaseAdapter implements Filterable {
    protected final Context context;
    /** All items, filtered or not. */
    protected ArrayList<T> items = new ArrayList<>();
    private List<T> shown = items;
    protected CharSequence filterText;
    private Filter filter;
    private String itemHolder;

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<T> newItems) {
        items.clear();
        addItems(newItems);
    }

    public void addItems(List<T> newItems) {
        items.addAll(newItems);
        shown = itemsForHolder();
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        shown = itemsForHolder();
        notifyDataSetChanged();
    }

    /** Adds an item without redrawing; updateShowingObject shows the changes. */
    public void add(T item) {
        items.add(item);
    }

    /** Puts an item at a position without redrawing; updateShowingObject shows the changes. */
    public void insert(T item, int position) {
        items.add(position, item);
    }

    /** Removes an item without redrawing; updateShowingObject shows the changes. */
    public void remove(T item) {
        items.remove(item);
    }

    /** Removes all items without redrawing; updateShowingObject shows the changes. */
    public void clear() {
        items.clear();
    }

    /** Shows the items again as they now are, those the typed filter keeps, and redraws. */
    public void updateShowingObject() {
        List<T> kept = new ArrayList<>();
        for (T item : itemsForHolder()) {
            if (accept(item)) {
                kept.add(item);
            }
        }
        shown = kept;
        notifyDataSetChanged();
    }

    /**
     * Selects the item holder, a named subset of the items: only the items matchesFilter keeps for
     * that name are shown. An empty or null name shows all items.
     */
    public void setItemHolder(String holder) {
        itemHolder = holder;
        shown = itemsForHolder();
        notifyDataSetChanged();
    }

    /** Whether an item belongs to the named item holder; every item does unless a subclass says otherwise. */
    public boolean matchesFilter(T item, String filter) {
        return true;
    }

    /** All items, or, with an item holder selected, the items that belong to it. */
    private List<T> itemsForHolder() {
        if (itemHolder == null || itemHolder.isEmpty()) {
            return items;
        }
        List<T> kept = new ArrayList<>();
        for (T item : items) {
            if (matchesFilter(item, itemHolder)) {
                kept.add(item);
            }
        }
        return kept;
    }

    /** The position of an item among the shown items; -1 when it is not shown. */
    public int getPosition(T item) {
        return shown.indexOf(item);
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public T getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(context, position, parent, getItemViewType(position));
        bindView(view, context, position);
        return view;
    }

    protected abstract View newView(Context context, int position, ViewGroup parent, int viewType);

    protected abstract void bindView(View view, Context context, int position);

    /** Whether an item stays in the list for the current filterText. */
    protected boolean accept(T item) {
        return true;
    }

    /** The text an item completes to. */
    protected CharSequence getItemText(Object item) {
        return item == null ? null : item.toString();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    filterText = constraint;
                    List<T> kept = new ArrayList<>();
                    for (T item : new ArrayList<>(itemsForHolder())) {
                        if (accept(item)) {
                            kept.add(item);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = kept;
                    results.count = kept.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    shown = (List<T>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    return getItemText(resultValue);
                }
            };
        }
        return filter;
    }
}
