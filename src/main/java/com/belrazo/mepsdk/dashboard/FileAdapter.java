/*
 * Holds a list of ActionLink quick links and shows each as a plain text row in a RecyclerView.
 * When collapsed and holding more than collapsedCount links, it shows the first collapsedCount
 * links and then the MORE_ITEM row. Callers replace, merge, append or remove links through the
 * list methods, and getItemCount and getItem together map each row position to a link. A click on
 * any row passes that row's link to the FileClickListener, and the extra row passes MORE_ITEM.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.actions.ActionLink;
import app.model.Feed;
import app.model.UserBinder;

/**
 * The quick-link list. Collapsed, it shows the first collapsedCount links and then the "more" row.
 */
public class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** Sentinel link, recognised by identity, that opens the full quick-link list. */
    public static final ActionLink MORE_ITEM = new ActionLink();

    private final Context context;
    /**
     * Number of links shown while collapsed; the "more" row sits at the position equal to this
     * value, e.g. with 2 the rows are links 0 and 1, then "more" at position 2.
     */
    private final int collapsedCount;
    private final FileClickListener listener;
    private final List<ActionLink> items = new ArrayList<>();
    /**
     * Starts false, so a new adapter is collapsed until setExpanded(true) is called.
     */
    private boolean expanded;

    public interface FileClickListener {
        void onFileClick(ActionLink item);
    }

    public FileAdapter(Context context, int collapsedCount, FileClickListener listener) {
        this.context = context;
        this.collapsedCount = collapsedCount;
        this.listener = listener;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        notifyDataSetChanged();
    }

    public void setItems(List<ActionLink> links) {
        items.clear();
        // A null list leaves the adapter empty, so no rows are shown.
        if (links != null) {
            items.addAll(links);
        }
        notifyDataSetChanged();
    }

    /** The number of links held, whether or not they are all shown. */
    public int getBackingSize() {
        return items.size();
    }

    public void addItems(List<ActionLink> links) {
        if (links != null) {
            items.addAll(links);
        }
    }

    /** Links already held (the same link by owner) take the new values; the others are added. */
    public void updateItems(List<ActionLink> links) {
        if (links == null) {
            return;
        }
        for (ActionLink link : links) {
            boolean found = false;
            for (ActionLink item : items) {
                // Matching uses isSameLink, so a held link is changed in place by copyFrom and
                // keeps its position; only links with no match are appended at the end.
                if (item.isSameLink(link)) {
                    item.copyFrom(link);
                    found = true;
                    break;
                }
            }
            if (!found) {
                items.add(link);
            }
        }
        notifyDataSetChanged();
    }

    /** Drops the links owned by the binder. */
    public void removeItemsOf(UserBinder binder) {
        // Iterator.remove drops entries while walking the list, which a removal through the list
        // itself inside a for-each would not allow.
        for (Iterator<ActionLink> it = items.iterator(); it.hasNext(); ) {
            if (TextUtils.equals(it.next().getOwnerId(), binder.getBoardId())) {
                it.remove();
            }
        }
    }

    /** Drops the links carried by these feeds (owner id the feed's owner, owner name the feed id). */
    public void removeMatchingItems(List<Feed> feeds) {
        if (feeds == null) {
            return;
        }
        for (Feed feed : feeds) {
            for (Iterator<ActionLink> it = items.iterator(); it.hasNext(); ) {
                ActionLink link = it.next();
                // A link goes only when both checks hold: its owner id equals the feed's owner id
                // and its owner name equals the feed id; TextUtils.equals also counts two nulls as
                // equal.
                if (TextUtils.equals(link.getOwnerId(), feed.getOwnerId()) && TextUtils.equals(link.getOwnerName(), feed.getId())) {
                    it.remove();
                }
            }
        }
        notifyDataSetChanged();
    }

    private ActionLink getItem(int position) {
        // With the adapter collapsed, position collapsedCount is the "more" row and every other
        // position indexes items directly; getItemCount keeps positions within those rows.
        return !expanded && position == collapsedCount ? MORE_ITEM : items.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        // 12 dp turned into pixels by the screen density, e.g. density 2.0 gives 24 px of padding
        // on each side.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setTextSize(16);
        return new RecyclerView.ViewHolder(row) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ActionLink link = getItem(position);
        ((TextView) holder.itemView).setText(link == MORE_ITEM ? "..." : link.getName());
        // The lambda captures this row's link, so the "more" row reports MORE_ITEM, which the
        // listener can tell apart by identity.
        holder.itemView.setOnClickListener(v -> listener.onFileClick(link));
    }

    @Override
    public int getItemCount() {
        // Collapsed with more links than collapsedCount, e.g. 5 links and a count of 2, gives 3
        // rows: two links and "more"; with 2 or fewer links, or when expanded, every link gets a
        // row and there is no "more" row.
        return expanded || items.size() <= collapsedCount ? items.size() : collapsedCount + 1;
    }
}
