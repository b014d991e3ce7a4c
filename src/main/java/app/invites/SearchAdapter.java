/*
 * Recycler adapter for the invite list that keeps the full item list, a filtered visible list and
 * a per-row invite state map. Items enter through setItems or applyFilter, which run ItemFilter.
 * Its worker thread builds the visible list and prefixes a header row unless searching, and
 * publishResults swaps that list in and reports the count to the result listener. Binding reads
 * the state map to draw each row's invite button. Row button taps go to the result listener, and
 * the overflow menu's edit entry goes to the select listener.
 */
package app.invites;

import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.chat.live.MepClientDelegate;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.model.BizGroupMember;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.UserRelation;
import resourceids.DimenIds;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.MepClient;
import app.res.StringRes;
import app.sync.SessionManager;
import app.util4.BoardMeetUtil;
import app.util4.DateFormatter;
import app.util5.SessionDisplayUtil;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {
    /**
     * Receives the profile behind a row when the edit entry of that row's overflow menu is chosen.
     */
    interface SelectListener {
        void onPicked(UserProfile contact);
    }

    /**
     * Guards allItems reads on the filter's worker thread and the visible-list swap on the UI
     * thread.
     */
    protected final Object lock = new Object();

    private List<ResultItem> allItems = new ArrayList<>();
    private final List<ResultItem> visibleItems = new ArrayList<>();
    /**
     * Invite state per row, keyed by ResultItem equality. Only 1 (spinner shown) and 3 (sent
     * label) are stored, and any other state removes the entry.
     */
    private final Map<ResultItem, Integer> countMap = new HashMap<>();
    protected Filter filter;
    private String query;
    /**
     * True while the search action is open; in that mode an empty query shows nothing and no
     * header row is added.
     */
    private boolean showAll;
    SelectListener selectListener;
    private SearchFragment.ResultListener resultListener;
    private List<BizGroupMember> relations;

    /**
     * Draws the invite button from the row's state. Example: state 1 clears the label, shows the
     * spinner and makes the button non-checkable; state 3 shows the sent label and disables the
     * button; no entry shows the invite label, enabled.
     */
    private void bindState(final ViewHolder holder, ResultItem resultItem) {
        ((MepClientDelegate) MepClient.getClientDelegate()).ensureInitialized();

        holder.container.setVisibility(View.VISIBLE);
        Integer i = countMap.get(resultItem);
        // A missing entry counts as state 0, and a stored 0 is dropped from the map.
        if (i == null) {
            i = 0;
        } else if (i == 0) {
            countMap.remove(resultItem);
        }
        String text = i == 1 ? "" : holder.menuButton.getContext().getString(StringRes.invite_action);
        if (i == 3) {
            text = holder.menuButton.getContext().getString(StringRes.invite_sent);
        }
        holder.menuButton.setText(text);
        holder.menuButton.setEnabled(i != 3);
        holder.menuButton.setCheckable(i != 1);
        holder.progressView.setVisibility(i == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Finds the member with this user id by linear scan and reports whether its status is 40; a
     * null or empty list, or no match, gives false.
     */
    private boolean isPending(String id) {
        if (relations == null || relations.isEmpty()) return false;

        BizGroupMember relation = null;

        for (BizGroupMember r : relations) {
            if (r.getUserId().equals(id)) {
                relation = r;
                break;
            }
        }

        if (relation == null) {
            return false;
        }

        return relation.getStatus() == 40;
    }

    /**
     * Forwards a row's button tap to the result listener when one is set.
     */
    private void notifyItemSelected(ResultItem resultItem, View view) {
        if (resultListener != null) {
            resultListener.onItemClick(resultItem);
        }
    }

    /**
     * Replaces the source list and refilters with the current query, always with showAll false,
     * which also leaves search mode.
     */
    public void setItems(List<ResultItem> items) {
        allItems = items;
        applyFilter(query, false);
    }

    /**
     * Records the row's state, then redraws every row 200 ms later. The Handler binds to the
     * calling thread's looper, so this must run on a looper thread such as the main thread.
     */
    public void setItemState(ResultItem resultItem, int state) {
        if (state == 1 || state == 3) {
            countMap.put(resultItem, state);
        } else {
            countMap.remove(resultItem);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 200);
    }

    /**
     * Created lazily once and reused, so every query runs through the same ItemFilter.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    @Override
    public int getItemViewType(int position) {
        ResultItem result = visibleItems.get(position);
        if (result.getRelation() == null && result.getBinder() == null && !showAll) {
            return 1; // Header
        }
        return 2;
    }

    /**
     * Case-insensitive substring match on the display name, lower-cased with English locale rules.
     * An empty query matches everything, and an item with no name, such as the header placeholder,
     * never matches. Example: query "ann" matches "Joanna".
     */
    protected boolean matchesQuery(ResultItem resultItem) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }
        final String itemName = resultItem.getName();
        if (TextUtils.isEmpty(itemName)) {
            return false;
        }
        if (itemName.toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH))) {
            return true;
        }

        return false;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final int itemType = getItemViewType(position);
        if (itemType == 1) {
            return;
        }
        final ResultItem resultItem = visibleItems.get(position);
        final UserRelation relation = resultItem.getRelation();
        final UserBinder binder = resultItem.getBinder();
        String name = resultItem.getName();

        holder.nameView.setText(name);

        // The count is the invite timestamp; 0 hides the date line.
        final long count = resultItem.getCount();
        holder.countView.setText(ApplicationDelegate.getFormattedString(StringRes.invited_on, DateFormatter.formatDayOrDate(count)));
        holder.countView.setVisibility(count != 0 ? View.VISIBLE : View.GONE);

        holder.menuButton.setOnClickListener(v -> notifyItemSelected(resultItem, v));

        bindState(holder, resultItem);

        // A meeting-channel binder counts as joined when the conference session's relation for it
        // has status 200 or its user id is pending in the member list.
        boolean inChannel = false;
        if (binder != null && BoardMeetUtil.isMeetChannelType(binder)) {
            UserRelation channel = SessionManager.getInstance().getConferenceSession().getRelationOf(binder);
            inChannel = channel != null && (channel.getRelationStatus() == 200 || isPending(channel.getUserId()));
        }

        boolean hasContactInfo = SessionDisplayUtil.hasContactInfo(MyProfileInteractorImpl.getInstance().getConfig());

        boolean ucaUser = SessionManager.getInstance().getUserManager().getCurrentUser().isUcaUser();

        // The overflow menu appears only when isUcaUser is false, the profile config has no
        // contact info, and the row is not a joined channel.
        boolean showActions = !ucaUser && !hasContactInfo && !inChannel;

        if (showActions) {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(holder.actionButton.getContext(), v, Gravity.END);

                    popupMenu.getMenuInflater().inflate(MenuRes.invite_item_actions, popupMenu.getMenu());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Edit passes the relation for relation rows and the membership stats
                            // for binder rows. Returning false does not consume the click.
                            if (menuItem.getItemId() == IdRes.menu_edit && selectListener != null) {
                                if (relation != null) {
                                    selectListener.onPicked(resultItem.getRelation());
                                } else if (binder != null) {
                                    selectListener.onPicked(resultItem.getStats());
                                }

                            }

                            return false;
                        }
                    });

                    popupMenu.show();
                }
            });

            // Only the last row gets extra bottom margin; other rows reset it to zero.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            lp.bottomMargin = position == getItemCount() - 1 ? holder.itemView.getResources().getDimensionPixelSize(DimenIds.list_bottom_margin) : 0;
            holder.itemView.setLayoutParams(lp);
        } else {
            // Without the menu every row, the last one included, has a zero bottom margin, which
            // also clears margins left on recycled views.
            holder.actionButton.setVisibility(View.GONE);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            lp.bottomMargin = 0;
            holder.itemView.setLayoutParams(lp);
        }


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header rows inflate the header layout, and all others inflate the invite row layout.
        View v = viewType == 1 ? LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_list_header, parent, false) : LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_invite, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Stores the query and mode before filtering because ItemFilter and matchesQuery read these
     * fields rather than the constraint. Results arrive later through publishResults.
     */
    public void applyFilter(String query, boolean showAll) {
        this.query = query;
        this.showAll = showAll;

        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(this.query);
        }
    }

    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setResultListener(SearchFragment.ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public int getItemCount() {
        // Includes the header row when one is present.
        return visibleItems.size();
    }

    /**
     * Returns the live list rather than a copy, so callers see later filter results.
     */
    public List<ResultItem> getVisibleItems() {
        return visibleItems;
    }

    public void setRelations(List<BizGroupMember> relations) {
        this.relations = relations;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView countView;
        private MaterialButton menuButton;
        private final ViewGroup container;
        private CircularProgressIndicator progressView;
        MaterialButton actionButton;


        public ViewHolder(View itemView) {
            super(itemView);

            this.nameView = (TextView) itemView.findViewById(IdRes.name_text);
            this.countView = (TextView) itemView.findViewById(IdRes.date_text);

            this.menuButton = (MaterialButton) itemView.findViewById(IdRes.action_button);
            this.container = (ViewGroup) itemView.findViewById(IdRes.action_container);
            this.progressView = (CircularProgressIndicator) itemView.findViewById(IdRes.action_progress);
            this.actionButton = (MaterialButton) itemView.findViewById(IdRes.more_button);

        }
    }

    /**
     * Builds the filtered list on the filter's worker thread and hands it to publishResults,
     * which copies it into visibleItems on the UI thread.
     */
    class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // With an empty constraint, all items are copied unless searching, so opening search
            // with no text yields an empty list. Otherwise only items that matchesQuery accepts
            // are kept.
            FilterResults results = new FilterResults();
            List<ResultItem> filtered = new ArrayList<>();
            if (constraint == null || constraint.length() == 0) {
                synchronized (SearchAdapter.this.lock) {
                    if (!showAll) {
                        filtered.addAll(allItems);
                    }
                }
            } else {
                synchronized (SearchAdapter.this.lock) {
                    for (int i = 0; i < allItems.size(); i++) {
                        ResultItem resultItem = allItems.get(i);
                        if (matchesQuery(resultItem)) {
                            filtered.add(resultItem);
                        }
                    }
                }

            }

            // Outside search, a non-empty result gets the placeholder header at position 0.
            // Example: three items and an empty query give four rows, with the header first.
            if (filtered.size() > 0 && !showAll) {
                filtered.add(0, new ResultItem());
            }

            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (SearchAdapter.this.lock) {
                visibleItems.clear();
                visibleItems.addAll((List<ResultItem>) results.values);
                notifyDataSetChanged();
                if (resultListener != null) {
                    // The count includes the header row, and isFiltered is true only when a
                    // non-empty query found nothing.
                    resultListener.onResultsUpdated(results.count, results.count == 0 && !TextUtils.isEmpty(query));
                }
            }
        }
    }
}
