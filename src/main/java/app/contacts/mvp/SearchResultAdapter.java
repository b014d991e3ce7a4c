package app.contacts.mvp;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.model.UserBinder;
import app.res.IdRes;
import app.res.LayoutRes;
import app.util4.BoardMeetUtil;

/**
 * Shows search results; allItems keeps the full list and items the filtered view shown to
 * RecyclerView.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ResultViewHolder> {

    private List<UserBinder> items = new ArrayList<>();
    private List<UserBinder> allItems = new ArrayList<>();
    private ItemClickListener listener;

    protected Filter filter;
    protected String query;
    /**
     * Guards allItems because the filter copies it on a worker thread while setItems may replace
     * it on the UI thread.
     */
    final protected Object lock = new Object();

    public SearchResultAdapter(ItemClickListener listener) {
        this.listener = listener;
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new ResultFilter();
        }
        return filter;
    }

    /**
     * Filtering runs asynchronously, so the visible list changes only once publishResults runs.
     */
    public void applyQuery(String query) {
        this.query = query;
        if (getFilter() != null) {
            getFilter().filter(this.query);
        }
    }

    /**
     * A case-insensitive substring test on the built title; an empty query matches everything, an
     * empty title nothing. Lowercasing with a fixed locale keeps the result the same on every
     * device.
     */
    protected boolean matches(UserBinder item) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }
        String name = BoardMeetUtil.buildMeetTitle(item);
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        Locale locale = Locale.ENGLISH;
        String targetName = name.toLowerCase(locale);
        String prefix = query.toLowerCase(locale);
        return targetName.contains(prefix);
    }

    @Override
    public void onBindViewHolder(ResultViewHolder viewHolder, int position) {
        UserBinder userBinder = items.get(position);
        CoverImageHelper.setBinderCoverDefault(viewHolder.coverView, userBinder);
        String title = BoardMeetUtil.buildMeetTitle(userBinder);
        viewHolder.titleView.setText(title);
        // The meet icon shows only for channel status 20 or 10.
        boolean tagVisible = (BoardMeetUtil.getMeetChannelStatus(userBinder) == 20
                || BoardMeetUtil.getMeetChannelStatus(userBinder) == 10);
        viewHolder.iconView.setVisibility(tagVisible ? View.VISIBLE : View.GONE);
        // The click reads the item from the tag so a recycled holder always opens the item it
        // currently shows.
        viewHolder.itemView.setTag(userBinder);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserBinder item = (UserBinder)v.getTag();
                if (listener != null) {
                    listener.onItemClick(v, item);
                }
            }
        });
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(LayoutRes.item_search_result, viewGroup, false);
        return new ResultViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * A null list clears all items. The stored query is applied again so the new data is filtered
     * the same way.
     */
    public void setItems(List<UserBinder> items) {
        synchronized (lock) {
            this.allItems.clear();
            if (items != null) {
                this.allItems.addAll(items);
            }
        }
        applyQuery(query);
    }

    public interface ItemClickListener {
        void onItemClick(View view, UserBinder item);
    }

    class ResultViewHolder extends RecyclerView.ViewHolder {

        private MXCoverView coverView;
        private TextView titleView;
        private ImageView iconView;

        public ResultViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(IdRes.search_result_cover);
            titleView = itemView.findViewById(IdRes.search_result_title);
            iconView = itemView.findViewById(IdRes.search_result_meet_icon);
        }
    }

    private class ResultFilter extends Filter {

        /**
         * <p>Invoked in a worker thread to filter the data according to the
         * constraint. Subclasses must implement this method to perform the
         * filtering operation. Results computed by the filtering operation
         * must be returned as a {@link FilterResults} that
         * will then be published in the UI thread through
         * {@link #publishResults(CharSequence,
         * FilterResults)}.</p>
         * <p>
         * <p><strong>Contract:</strong> When the constraint is null, the original
         * data must be restored.</p>
         *
         * @param query the constraint used to filter the data
         * @return the results of the filtering operation
         */
        @Override
        protected FilterResults performFiltering(CharSequence query) {
            FilterResults results = new FilterResults();
            // An empty or null constraint restores a copy of the full list, as the filter contract
            // requires.
            if (query == null || query.length() == 0) {
                List<UserBinder> values;
                synchronized (lock) {
                    values = new ArrayList<>(allItems);
                }
                results.values = values;
                results.count = values.size();
                return results;
            }
            List<UserBinder> values;
            // Copies under the lock so matching runs without holding it.
            synchronized (lock) {
                values = new ArrayList<>(allItems);
            }

            final int count = values.size();
            final List<UserBinder> newValues = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                UserBinder item = values.get(i);
                if (matches(item)) {
                    newValues.add(item);
                }
            }

            results.values = newValues;
            results.count = newValues.size();

            return results;
        }

        /**
         * <p>Invoked in the UI thread to publish the filtering results in the
         * user interface. Subclasses must implement this method to display the
         * results computed in {@link #performFiltering}.</p>
         *
         * @param constraint the constraint used to filter the data
         * @param results    the results of the filtering operation
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the list reference instead of mutating it; the worker built a fresh list,
            // so the UI never sees a partial one.
            items = (List<UserBinder>) results.values;
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            String str = BoardMeetUtil.buildMeetTitle((UserBinder) resultValue);
            return str;
        }
    }
}
