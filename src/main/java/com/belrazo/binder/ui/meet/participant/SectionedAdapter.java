package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over sections: each section is a header, its items and an optional
 * footer. A section whose hasItems is false is left out entirely. Subclasses give the layouts per
 * view type and bind each part.
 */
public abstract class SectionedAdapter extends RecyclerView.Adapter<SectionedAdapter.ViewHolder> {

    /** Kinds of an adapter position, as getItemType returns them. */
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_ITEM = 2;
    public static final int TYPE_FOOTER = 3;

    // The RecyclerView view type carries the kind in its low byte and the subclass's own view type
    // above it, so header, item and footer types never collide.
    private static final int KIND_BITS = 8;
    private static final int KIND_MASK = 0xFF;

    protected final Context context;
    private SectionListener sectionListener;

    public interface SectionListener {
        void onChildLongClick(SectionedAdapter section, ViewHolder child, int position, int sectionPosition, View childView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        @SuppressWarnings("unchecked")
        public <T extends View> T findView(int id) {
            return (T) itemView.findViewById(id);
        }

        public void setText(int id, CharSequence text) {
            TextView view = findView(id);
            if (view != null) {
                view.setText(text);
            }
        }
    }

    public SectionedAdapter(Context context) {
        this.context = context;
    }

    public abstract int getSectionCount();

    public abstract int getItemCount(int section);

    /** Layout of a header of the given header view type. */
    public abstract int getHeaderLayout(int viewType);

    /** Layout of an item of the given item view type. */
    public abstract int getItemLayout(int viewType);

    public int getFooterLayout(int viewType) {
        return 0;
    }

    public int getHeaderViewType(int section) {
        return 0;
    }

    public int getItemViewType(int section, int position) {
        return 0;
    }

    public int getFooterViewType(int section) {
        return 0;
    }

    public boolean hasItems(int section) {
        return getItemCount(section) > 0;
    }

    public boolean hasFooter(int section) {
        return false;
    }

    public abstract void bindHeader(ViewHolder holder, int section);

    public abstract void bindItem(ViewHolder holder, int section, int position);

    public void bindFooter(ViewHolder holder, int section) {
    }

    public void setSectionListener(SectionListener listener) {
        this.sectionListener = listener;
    }

    private int getSectionSize(int section) {
        if (!hasItems(section)) {
            return 0;
        }
        return 1 + getItemCount(section) + (hasFooter(section) ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        int sectionCount = getSectionCount();
        for (int i = 0; i < sectionCount; i++) {
            count += getSectionSize(i);
        }
        return count;
    }

    /** The section that holds the given adapter position, or -1. */
    public int getSectionIndex(int position) {
        int start = 0;
        int sectionCount = getSectionCount();
        for (int i = 0; i < sectionCount; i++) {
            start += getSectionSize(i);
            if (position < start) {
                return i;
            }
        }
        return -1;
    }

    private int getSectionStart(int section) {
        int start = 0;
        for (int i = 0; i < section; i++) {
            start += getSectionSize(i);
        }
        return start;
    }

    /** The index within the section's items of the given adapter position. */
    public int getChildPosition(int section, int position) {
        return position - getSectionStart(section) - 1;
    }

    /** TYPE_HEADER, TYPE_ITEM or TYPE_FOOTER for the given adapter position, or -1. */
    public int getItemType(int position) {
        int section = getSectionIndex(position);
        if (section < 0) {
            return -1;
        }
        int offset = position - getSectionStart(section);
        if (offset == 0) {
            return TYPE_HEADER;
        } else if (offset <= getItemCount(section)) {
            return TYPE_ITEM;
        } else {
            return TYPE_FOOTER;
        }
    }

    @Override
    public int getItemViewType(int position) {
        int section = getSectionIndex(position);
        int type = getItemType(position);
        int viewType;
        if (type == TYPE_HEADER) {
            viewType = getHeaderViewType(section);
        } else if (type == TYPE_ITEM) {
            viewType = getItemViewType(section, getChildPosition(section, position));
        } else {
            viewType = getFooterViewType(section);
        }
        return (viewType << KIND_BITS) | type;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int adapterViewType) {
        int type = adapterViewType & KIND_MASK;
        int viewType = adapterViewType >> KIND_BITS;
        int layout;
        if (type == TYPE_HEADER) {
            layout = getHeaderLayout(viewType);
        } else if (type == TYPE_ITEM) {
            layout = getItemLayout(viewType);
        } else {
            layout = getFooterLayout(viewType);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int section = getSectionIndex(position);
        int type = getItemType(position);
        if (type == TYPE_HEADER) {
            bindHeader(holder, section);
        } else if (type == TYPE_ITEM) {
            int childPosition = getChildPosition(section, position);
            bindItem(holder, section, childPosition);
            holder.itemView.setOnLongClickListener(v -> {
                if (sectionListener == null) {
                    return false;
                }
                sectionListener.onChildLongClick(this, holder, childPosition, section, v);
                return true;
            });
        } else {
            bindFooter(holder, section);
        }
    }
}
