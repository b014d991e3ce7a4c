/*
 * Feeds a RecyclerView with contact and group rows followed by one load-more footer. Callers fill
 * a primary list and an extra list, and notifyDataChanged merges them into displayedItems. During
 * the merge it filters the extras by search text in search mode and sorts by name, then informs
 * the AdapterCallback and redraws. selectionMode controls binding: 1 shows checkboxes, 0 tracks
 * one selectedItem, and every mode reports clicks through ContactItemListener after the enable and
 * canSelect checks. setItems, setSearchText and the mode setters only store state, so refreshList
 * must follow before they show.
 */
package app.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.model.BinderEntity;
import app.model.Group;
import app.model.UserProfile;
import app.res.ColorRes;
import app.res.FeatureConfig;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.PluralRes;
import theme.ThemeUtils;
import util.StringUtils;
import app.util4.ActorNameUtils;
import app.util5.SessionDisplayUtil;

import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ak.k";

    private Context context;
    private String sourceId;
    private ContactItem selectedItem;
    private ContactItemListener selectionListener;
    /**
     * 1 enables checkbox selection and 0 records the clicked item as selectedItem. The default -1
     * and any other value only report clicks.
     */
    private int selectionMode = -1;
    private AdapterCallback callback;

    /**
     * Primary rows, supplied by setItems, addItems and removeItems.
     */
    private List<ContactItem> items = new ArrayList<>();
    /**
     * What the RecyclerView shows; notifyDataChanged rebuilds it as a new list.
     */
    private List<ContactItem> displayedItems = new ArrayList<>();
    /**
     * Extra rows merged in on each rebuild, filtered by search text while searching.
     */
    private List<ContactItem> extraItems = new ArrayList<>();
    private boolean searchMode = false;
    private String searchText = "";
    /**
     * While true, the footer shows its progress bar and sortWithTeams trims trailing groups.
     */
    private boolean loadingMore;
    private boolean loadMoreEnabled = false;

    /**
     * Lets the owner see each rebuilt list and add its own binding after the adapter's.
     */
    public interface AdapterCallback {
        void onDisplayListChanged(List<ContactItem> items);

        void onBindItem(ContactViewHolder holder, ContactItem item);
    }

    /**
     * Receives row clicks and checkbox toggles, and decides whether an item may be selected.
     */
    public interface ContactItemListener {
        void onItemClicked(ContactItem item);

        void onItemChecked(ContactItem item, boolean checked);

        boolean isSelectionLimitReached();

        boolean canSelect(ContactItem item);

        void onSelectionChanged(Object item, boolean checked);
    }

    public ContactListAdapter(Context ctx, AdapterCallback cb) {
        context = ctx;
        callback = cb;
    }

    /**
     * Sorts the items by name; while loading more, the teams at the end of the list are removed.
     */
    private void sortWithTeams(List<ContactItem> contacts) {
        Log.d(TAG, "sortWithTeams start");

        // Turning on the cache lets each comparison reuse the name stored by the first getName
        // call, instead of rebuilding it on every compare.
        for (ContactItem item : contacts) {
            item.setUseCachedName(true);
        }

        // ----------- 1. sort items
        Collections.sort(contacts, (ContactItem t1, ContactItem t2) -> compareItemsByName(t1, t2));

        // 2. remove the trailing teams from the list when loading more.
        if (loadingMore) {
            List<ContactItem> teams = new ArrayList<>();

            // Walks back from the end and stops at the first non-group, so only the final run of
            // groups is removed. Example: sorted [user Ann, group Bob, group Cara] keeps only Ann,
            // while [group Alpha, user Zed] keeps both.
            for (int i = contacts.size() - 1; i >= 0; i--) {
                ContactItem item = contacts.get(i);
                if (item.getItem() instanceof Group) {
                    teams.add(contacts.get(i));
                } else {
                    break;
                }
            }

            // The removed groups need the flag cleared here, because the final loop covers only
            // the rows that remain.
            for (ContactItem t : teams) {
                t.setUseCachedName(false);
            }
            contacts.removeAll(teams);
        }

        for (ContactItem c : contacts) {
            c.setUseCachedName(false);
        }

        Log.d(TAG, "sortWithTeams end");
    }

    /**
     * Matching uses ContactItem.equals, so any row wrapping the same user or group id is removed
     * before the display is rebuilt.
     */
    public void removeItems(List<ContactItem> items) {
        this.items.removeAll(items);
        notifyDataChanged();
    }

    /**
     * Does not rebuild the display; call refreshList afterwards.
     */
    public void setItems(List<ContactItem> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public void replaceExtraItems(List<ContactItem> items) {
        extraItems.clear();
        extraItems.addAll(items);
        notifyDataChanged();
    }

    /**
     * Refreshes only the last position, which is the footer whenever the list is non-empty.
     */
    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
        notifyItemChanged(getItemCount() - 1);
    }

    public void showLoadMore(boolean show) {
        Log.d(TAG, "showLoadMore isLoadMore = {}", show);
        // Rebuilds only when the value changes, because it affects both the footer and the
        // trimming in sortWithTeams.
        if (loadingMore != show) {
            loadingMore = show;
            notifyDataChanged();
        }
    }

    /**
     * Copies the primary items and appends the extras. In search mode with non-empty text, only
     * extras whose name matches searchText are added. Sorting happens only when extras exist.
     * Example: items [Zoe, Amy] with no extras display in that order, but adding the extra Bob
     * gives Amy, Bob, Zoe.
     */
    public void notifyDataChanged() {
        Log.d(TAG, "updateDataChange");
        List<ContactItem> newItems = new ArrayList<>();
        List<ContactItem> contacts = new ArrayList<>(items);

        if (!extraItems.isEmpty()) {
            if (isSearchMode() && !TextUtils.isEmpty(searchText)) {
                // Add extra items after filtering with search text.
                for (ContactItem item : extraItems) {
                    if (StringUtils.matchesKeyword(item.getName(), searchText)) {
                        contacts.add(item);
                    }
                }
            } else {
                contacts.addAll(extraItems);
            }

            // sort contacts with teams.
            sortWithTeams(contacts);
        }

        if (!contacts.isEmpty()) {
            newItems.addAll(contacts);
        }

        // The new list replaces the old one, so a list taken earlier from getDisplayedItems no
        // longer follows the adapter.
        displayedItems = newItems;
        if (callback != null) {
            callback.onDisplayListChanged(newItems);
        }

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // The spinner follows loadingMore and the footer view follows loadMoreEnabled,
        // independently of each other.
        if (holder instanceof LoadMoreViewHolder) {
            LoadMoreViewHolder loadMoreHolder = (LoadMoreViewHolder) holder;
            loadMoreHolder.progressBar.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
            loadMoreHolder.footer.setVisibility(loadMoreEnabled ? View.VISIBLE : View.GONE);
        } else {
            ContactViewHolder viewHolder = (ContactViewHolder) holder;
            // The footer takes the last position, so pos here falls within displayedItems.
            ContactItem item = displayedItems.get(pos);
            BinderEntity entity = item.getItem();

            // Disabled rows are dimmed to 30% opacity. Both branches set alpha because holders are
            // reused.
            if (item.isEnabled()) {
                viewHolder.coverView.setAlpha(1f);
                viewHolder.titleView.setAlpha(1f);
                viewHolder.subtitleView.setAlpha(1f);
            } else {
                viewHolder.coverView.setAlpha(0.3f);
                viewHolder.titleView.setAlpha(0.3f);
                viewHolder.subtitleView.setAlpha(0.3f);
            }

            // selection mode
            final boolean selectionModeEnabled = (selectionMode == 1);
            viewHolder.checkBox.setVisibility(selectionModeEnabled ? View.VISIBLE : View.GONE);

            // handle multiple selection mode
            if (selectionModeEnabled) {
                viewHolder.checkBox.setChecked(item.isChecked());

                if (item.isChecked() && item.isEnabled()) {
                    viewHolder.itemLayout
                            .setBackgroundColor(ThemeUtils.getColor(viewHolder.itemLayout, ColorRes.item_checked_background));
                } else {
                    viewHolder.itemLayout
                            .setBackgroundColor(ThemeUtils.getColor(viewHolder.itemLayout, ColorRes.item_background));
                }

                // Checks run in order: disabled rows and items that canSelect rejects ignore the
                // tap. The selection limit blocks only checking, so a checked item can always be
                // unchecked.
                viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!item.isEnabled()) {
                            // not enabled.
                            return;
                        }

                        if (selectionListener != null && !selectionListener.canSelect(item)) {
                            return;
                        }

                        // if already reach the max limit of selection.
                        if (!item.isChecked() && selectionListener != null && selectionListener.isSelectionLimitReached()) {
                            return;
                        }

                        item.setChecked(!item.isChecked());

                        // update check box view.
                        notifyItemChanged(viewHolder.getBindingAdapterPosition());

                        // Both listener methods receive the new state, onItemChecked first.
                        if (selectionListener != null) {
                            selectionListener.onItemChecked(item, item.isChecked());
                        }
                        if (selectionListener != null) {
                            selectionListener.onSelectionChanged(item, item.isChecked());
                        }
                    }
                });
            } else {
                // Selection is matched with equals, so a different ContactItem wrapping the same
                // id still shows as selected.
                boolean selected = (selectedItem != null && selectedItem.equals(item));
                viewHolder.selectedIcon.setVisibility(selected ? View.VISIBLE : View.GONE);

                if (selected && item.isEnabled()) {
                    viewHolder.itemLayout
                            .setBackgroundColor(ThemeUtils.getColor(viewHolder.itemLayout, ColorRes.item_selected_background));
                    // An alpha of 26 out of 255 makes the highlight about 10% opaque.
                    viewHolder.itemLayout.getBackground().setAlpha(26);
                } else {
                    viewHolder.itemLayout
                            .setBackgroundColor(ThemeUtils.getColor(viewHolder.itemLayout, ColorRes.item_background));
                }

                viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!item.isEnabled()) {
                            // not enabled.
                            return;
                        }

                        if (selectionListener != null && !selectionListener.canSelect(item)) {
                            return;
                        }

                        // Only single mode records the choice; its highlight appears when the rows
                        // next bind.
                        if (selectionMode == 0) {
                            // if it's single mode, we need to update the selected item.
                            selectedItem = item;
                        }

                        if (selectionListener != null) {
                            selectionListener.onItemClicked(item);
                        }
                    }
                });

            }

            // contact item.
            if (entity instanceof UserProfile) {
                UserProfile contact = (UserProfile) entity;

                viewHolder.titleView.setText(ActorNameUtils.getNameOrEmpty(contact));
                viewHolder.icon.setVisibility(SessionDisplayUtil.isOwnedByOtherHost(contact) ? View.VISIBLE : View.GONE);

                // The cover gets the online flag only when presence is enabled, isShowOooOnly is
                // false and the contact's isMember returns false.
                boolean presenceSupported = FeatureConfig.isUserPresenceEnabled();
                boolean showOooOnly = FeatureConfig.isShowOooOnly();
                boolean isOnlineUser =
                        presenceSupported && !showOooOnly && !contact.isMember();
                CoverImageHelper.setMemberCover(viewHolder.coverView, contact, isOnlineUser);

                viewHolder.subtitleView.setText(SessionDisplayUtil.resolveFallbackName(contact));
            } else if (entity instanceof Group) {
                Group team = (Group) entity;
                viewHolder.titleView.setText(team.getGroupName());
                int pluralRes = PluralRes.team_members;
                // Groups of type 20 use a different plural resource. The member count both picks
                // the plural form and fills the format argument.
                if (team.getGroupType() == 20) {
                    pluralRes = PluralRes.special_team_members;
                }
                viewHolder.subtitleView.setText(context.getResources()
                        .getQuantityString(pluralRes, team.getMemberCount(), team.getMemberCount()));

                viewHolder.icon.setVisibility(SessionDisplayUtil.isHostNotified(team) ? View.VISIBLE : View.GONE);

                CoverImageHelper.setTargetCover(viewHolder.coverView, team);
            }

            // Null-checked because findViewById may have found no status view in this row.
            if (viewHolder.statusIcon != null) {
                // Hide the status icon.
                viewHolder.statusIcon.setVisibility(View.GONE);
            }

            // show the sub title. we may hide this when binding extra component.
            viewHolder.subtitleView.setVisibility(View.VISIBLE);

            // The checkbox follows the enabled state in every mode, even while it is hidden.
            viewHolder.checkBox.setEnabled(item.isEnabled());

            // The callback runs last so it can override anything set above, such as the subtitle
            // that every bind resets to visible.
            if (callback != null) {
                callback.onBindItem(viewHolder, item);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 4 is what getItemViewType returns for the footer position; every other type gets a
        // contact row.
        if (viewType == 4) {
            View view = LayoutInflater.from(context).inflate(LayoutRes.load_more_footer, parent, false);
            return new LoadMoreViewHolder(view);
        }

        View view = LayoutInflater.from(context).inflate(LayoutRes.contact_list_item, parent, false);
        return new ContactViewHolder(view, callback);
    }

    /**
     * Inserts into displayedItems only, not the primary list. The next notifyDataChanged rebuild
     * drops the item unless it was also added there.
     */
    public void addItemToTop(ContactItem item) {
        if (displayedItems.size() < 1)
            displayedItems.add(item);
        else
            displayedItems.add(0, item);
        ContactListAdapter.this.notifyDataSetChanged();
    }

    /**
     * Sorting here covers only the primary list; the rebuild that follows sorts again only when
     * extras exist.
     */
    public void addItems(List<ContactItem> contacts, boolean needSort) {
        items.addAll(contacts);
        if (needSort)
            Collections.sort(items, (ContactItem t1, ContactItem t2) -> compareByName(t1, t2));
        notifyDataChanged();
    }

    /**
     * Clears without rebuilding, so the old rows stay visible until the next notifyDataChanged.
     */
    public void clearItems() {
        if (items != null)
            items.clear();
    }

    /**
     * compare two items in ascending by name.
     */
    private static int compareByName(ContactItem t1, ContactItem t2) {
        return t1.getName().compareToIgnoreCase(t2.getName());
    }

    private static int compareItemsByName(ContactItem t1, ContactItem t2) {
        return t1.getName().compareToIgnoreCase(t2.getName());
    }

    public void setSelectionMode(int mode) {
        selectionMode = mode;
    }

    public void setSourceId(String id) {
        sourceId = id;
    }

    public void setSearchText(String text) {
        searchText = text;
    }

    public void setSelectionListener(ContactItemListener listener) {
        this.selectionListener = listener;
    }

    public void setSearchMode(boolean isSearchMode) {
        searchMode = isSearchMode;
    }

    public void setSelectedItem(ContactItem item) {
        selectedItem = item;
    }

    public void refreshList() {
        notifyDataChanged();
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the footer: three rows give a count of 4, with the footer at position
        // 3. An empty list gives 0, so no footer shows.
        if (displayedItems.size() != 0) {
            return displayedItems.size() + 1;
        }
        return 0;
    }


    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount() - 1) {
            return 4;
        }
        return 2;
    }

    /**
     * View holder for a contact or team row.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout itemLayout;
        ImageView icon;
        TextView titleView;
        TextView subtitleView;
        MXCoverView coverView;
        CheckBox checkBox;
        AppCompatImageView selectedIcon;
        ViewStub extraStub;
        ImageView statusIcon;

        final AdapterCallback listener;

        public ContactViewHolder(View view, AdapterCallback listener) {
            super(view);
            this.listener = listener;
            itemLayout = view.findViewById(IdRes.container);
            icon = view.findViewById(IdRes.imv_icon);
            titleView = view.findViewById(IdRes.txv_title);
            subtitleView = view.findViewById(IdRes.txv_subtitle);
            coverView = view.findViewById(IdRes.img_icon);
            checkBox = view.findViewById(IdRes.contact_select_checkbox);
            statusIcon = view.findViewById(IdRes.status_icon);
            extraStub = view.findViewById(IdRes.vs_extra);
            selectedIcon = itemView.findViewById(IdRes.selected);
        }
    }

    /**
     * Footer row holding the load-more progress bar and the footer view that onBindViewHolder
     * toggles.
     */
    class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        private View footer;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(IdRes.pb_load_more);
            footer = itemView.findViewById(IdRes.view_footer);
        }
    }

    /**
     * Does not rebuild, so the extras stay on screen until the next refresh.
     */
    public void clearExtraItems() {
        extraItems.clear();
    }

    /**
     * Returns the live list, which notifyDataChanged replaces on every rebuild.
     */
    public List<ContactItem> getDisplayedItems() {
        return displayedItems;
    }

    public List<ContactItem> getExtraItems() {
        return extraItems;
    }

    public boolean isDisplayedEmpty() {
        return displayedItems == null || displayedItems.isEmpty();
    }

    public boolean isSearchMode() {
        return searchMode;
    }
}
