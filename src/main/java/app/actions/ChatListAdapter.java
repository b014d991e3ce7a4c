/*
 * Shows a list of boards as single-line text rows, with an optional title row at position 0 when
 * showHeader is set. Boards are kept in the adapter's own list: setBinders replaces it and
 * redraws, while addBinders, removeBinders, sortBinders and setShowHeader change state without
 * notifying, so rows only reflect them after a notify call. All rows use one platform layout whose
 * root is a TextView.
 */
package app.actions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model.UserBinder;

/**
 * The user's boards on the board search screen while no query is typed: an optional header row, then one row per
 * board, latest activity first once sorted.
 */
public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_BINDER = 1;

    private final Context context;
    private final List<UserBinder> binders = new ArrayList<>();
    /**
     * Adds one row before the boards and shifts every board position by one.
     */
    private boolean showHeader;

    public ChatListAdapter(Context context) {
        this.context = context;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public void setBinders(List<UserBinder> list) {
        binders.clear();
        binders.addAll(list);
        notifyDataSetChanged();
    }

    /** Adds the boards not listed yet. */
    public void addBinders(List<UserBinder> list) {
        // contains uses UserBinder equality, so a duplicate inside the incoming list is also
        // skipped after its first copy is added.
        for (UserBinder binder : list) {
            if (!binders.contains(binder)) {
                binders.add(binder);
            }
        }
    }

    public void removeBinders(List<UserBinder> list) {
        binders.removeAll(list);
    }

    /** Latest feed first. */
    public void sortBinders() {
        // Descending timestamps, e.g. 200 before 100; Long.compare avoids subtraction overflow,
        // and the stable sort keeps equal timestamps in their current order.
        Collections.sort(binders, (b1, b2) -> Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp()));
    }

    /**
     * Ignores the header, so it is true even when getItemCount returns 1.
     */
    public boolean isEmpty() {
        return binders.isEmpty();
    }

    @Override
    public int getItemViewType(int position) {
        return showHeader && position == 0 ? TYPE_HEADER : TYPE_BINDER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView text = (TextView) holder.itemView;
        if (getItemViewType(position) == TYPE_HEADER) {
            text.setText(context.getString(com.talmelor.pestdaily.R.string.recent_binders_title));
        } else {
            // With a header, position 1 reads board index 0.
            text.setText(binders.get(showHeader ? position - 1 : position).getName());
        }
    }

    @Override
    public int getItemCount() {
        return binders.size() + (showHeader ? 1 : 0);
    }
}
