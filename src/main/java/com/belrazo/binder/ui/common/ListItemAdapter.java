/*
 * Base for list adapters that keep their rows in a list and leave building and filling each row
 * view to subclasses through newView and bindView. Each mutator edits list when a subclass has set
 * it and items otherwise, holding lock, then calls notifyDataSetChanged unless notifications were
 * switched off. getCount and getItem read items, and getView and getDropDownView both go through
 * obtainView, which reuses a recycled view when one is passed and binds every view before
 * returning it.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ListItemAdapter<T> extends BaseAdapter {

    /**
     * Held only while a mutator edits the backing list; the change notification is sent after the
     * lock is released.
     */
    protected final Object lock = new Object();
    /**
     * When a subclass assigns this, add2, addAll, clear, remove and sort edit it instead of items.
     */
    protected ArrayList<T> list;
    /**
     * Turned off by setNotifyOnChange(false) and back on by every notifyDataSetChanged call, so a
     * batch of edits is announced once by calling notifyDataSetChanged after the last edit.
     */
    private boolean notifyOnChange = true;
    private Context context;
    private int resource;
    private int dropDownResource;
    protected LayoutInflater inflater;
    /** The objects to represent in the ListView. */
    protected List<T> items;

    /**
     * Starts with an empty ArrayList and layout id 0 for both normal and drop-down rows;
     * obtainView hands that id to newView as res.
     */
    public ListItemAdapter(Context context) {
        init(context, 0, new ArrayList<T>());
    }

    private void init(Context context, int resource, List<T> items) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dropDownResource = resource;
        this.resource = resource;
        this.items = items;
    }

    /**
     * Adds the specified object at the end of the array.
     *
     * @param object The object to add at the end of the array.
     */
    public void add2(T object) {
        synchronized (lock) {
            if (list != null) {
                list.add(object);
            } else {
                items.add(object);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * Adds the specified Collection at the end of the array.
     *
     * @param collection The Collection to add at the end of the array.
     */
    public void addAll(Collection<? extends T> collection) {
        synchronized (lock) {
            if (list != null) {
                list.addAll(collection);
            } else {
                items.addAll(collection);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * Remove all  objects from the list of active views.
     *
     */
    public void clear() {
        synchronized (lock) {
            if (list != null) {
                list.clear();
            } else {
                items.clear();
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        // Positions at or past the end give null instead of an IndexOutOfBoundsException.
        if (position >= items.size())
            return null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes after a sort, a removal or an
        // insertion ahead of it.
        return position;
    }

    public void remove(T itm) {
        synchronized (lock) {
            if (list != null) {
                // List.remove drops only the first element equal to itm; if none matches, nothing
                // changes but the notification is still sent.
                list.remove(itm);
            } else {
                items.remove(itm);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    public void sort(Comparator<? super T> comparator) {
        synchronized (lock) {
            if (list != null) {
                Collections.sort(list, comparator);
            } else {
                Collections.sort(items, comparator);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        notifyOnChange = true;
    }

    protected abstract View newView(Context context, int position, ViewGroup parent, int res);

    protected abstract void bindView(View view, Context context, int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return obtainView(position, convertView, parent, resource);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return obtainView(position, convertView, parent, dropDownResource);
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    public Context getContext2() {
        return context;
    }

    /**
     * A null convertView means no recycled row is available, so newView builds one; bindView runs
     * in both cases so a reused row shows the data for its new position.
     */
    private View obtainView(int position, View convertView, ViewGroup parent, int resource) {
        View view;
        if (convertView == null) {
            view = newView(context, position, parent, resource);
        } else {
            view = convertView;
        }

        bindView(view, context, position);
        return view;
    }
}
