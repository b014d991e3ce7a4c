/*
 * Fragment that shows a list of members with live search and either single selection or check-box
 * selection. The members in the invited-members argument start out selected. A
 * ContactListPresenter supplies the list through setListItems, and the inner adapter narrows it by
 * the current search state before binding rows. The selectedItems list is shared by row binding,
 * toggleSelection, the add-member strip and the done check. The done check compares the selection
 * with the invited members to decide whether the done item is enabled. Presence is requested for
 * the on-screen rows when scrolling stops and after new items arrive.
 */
package app.assignee;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXAddMemberLayout;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import app.chat.item.ContactInfo;
import app.compat.CompatIds;
import app.contact.select.ContactsView;
import app.meetings.model.BusEvent;
import org.parceler.Parcels;
import res.AttrRes;
import app.res.FeatureConfig;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import theme.ThemeUtils;
import app.ui.base.PresenterFragment;
import app.util4.ActorNameUtils;
import app.util5.SessionDisplayUtil;

import app.model.Board;
import app.model.GroupMembership;
import app.model.UserProfile;

public class MemberPickerFragment extends PresenterFragment<MemberPickerView> implements MemberListView, View.OnClickListener, ContactsView {
    public static final String TAG = MemberPickerFragment.class.getSimpleName();
    private Board binderObject;
    protected MXNoDataView noDataView;
    protected TextView emptyText;
    private RecyclerView recyclerView;
    protected MemberAdapter adapter;
    private MXAddMemberLayout addMemberLayout;
    protected MenuItem searchMenuItem;
    protected MenuItem doneMenuItem;
    /**
     * Current selection: filled with the invited members in onCreate and changed by
     * toggleSelection and addContact. Row highlighting, the done check and the add-member strip
     * all read it.
     */
    protected List<GroupMembership> selectedItems = new ArrayList<>();
    /**
     * Together with searchExpanded this decides in filterItems whether rows are filtered, hidden
     * or all shown.
     */
    private String searchQuery = "";
    private boolean searchExpanded = false;
    protected Toolbar toolbar;

    /**
     * Selection style read by row binding and toggleSelection. 1 gives single selection with a
     * tick icon, 2 gives multi selection with check boxes and the add-member strip, and any other
     * value shows no selection marks. This class returns 2; subclasses can override it.
     */
    protected int getSelectionMode() {
        return 2;
    }

    /**
     * When this returns false, setListItems drops host members from the incoming list; returning
     * true, as here, keeps them.
     */
    protected boolean canSelectDisabled() {
        return true;
    }

    protected boolean hasToolbar() {
        return true;
    }

    /**
     * @return true if tapping an already selected item deselects it in single selection mode.
     */
    protected boolean isSingleSelect() {
        return false;
    }

    /**
     * True only when isSingleSelect is true and the item is not already selected.
     */
    protected boolean isSelectable(GroupMembership item) {
        return (isSingleSelect() && !selectedItems.contains(item));
    }

    /**
     * @return true if the presenter should include groups in the list.
     */
    protected boolean shouldShowGroups() {
        return false;
    }

    /**
     * Resetting the query means the list stays hidden on expand until text is typed, and
     * filterItems shows every item again on collapse.
     */
    protected void onSearchExpandChanged(boolean expand) {
        this.searchExpanded = expand;
        // reload all contact with empty query string
        searchQuery = "";
        showSearchView(expand);
    }

    /**
     * Hook used by collectInvitedMembers for an invited user with neither a name nor an id.
     * Returning null, as here, leaves such users out of the initial selection.
     */
    protected GroupMembership createPlaceholderItem() {
        return null;
    }

    // Builds the initially selected members from the invited members argument
    private List<GroupMembership> collectInvitedMembers() {
        // Only UserObjectVO entries count. A user with a name or an id becomes a new
        // GroupMembership carrying just those two values. For example, two users, one with an id
        // and one with neither, give one invitee here. The result is built anew on every call.
        List<GroupMembership> invitees = new ArrayList<>();
        List<Object> invitedMembers = null;
        if (getArguments().containsKey("extra_invited_members")) {
            invitedMembers = (List<Object>) Parcels.unwrap(getArguments().getParcelable("extra_invited_members"));
        }
        // Each entry is removed from a copy of the unwrapped list once handled, so the argument
        // list stays intact for later reads.
        if (invitedMembers != null && !invitedMembers.isEmpty()) {
            Iterator<Object> invitedIter = new ArrayList<>(invitedMembers).iterator();
            while (invitedIter.hasNext()) {
                Object vo = invitedIter.next();
                if (vo instanceof UserObjectVO) {
                    UserProfile member = ((UserObjectVO) vo).toUserObject();
                    if (!TextUtils.isEmpty(member.getName()) || !TextUtils.isEmpty(member.getId())) {
                        GroupMembership placeholder = new GroupMembership();
                        placeholder.setName(member.getName());
                        placeholder.setId(member.getId());
                        invitees.add(placeholder);
                    } else {
                        GroupMembership placeholder = createPlaceholderItem();
                        if (placeholder != null) {
                            invitees.add(placeholder);
                        }
                    }
                }
                invitedIter.remove();
            }
        }
        return invitees;
    }

    /**
     * doneMenuItem is null until the options menu is created, so earlier calls do nothing;
     * onCreateOptionsMenu sets the enabled state itself.
     */
    private void updateDoneMenu() {
        if (doneMenuItem != null) {
            doneMenuItem.setEnabled(hasSelectionChanged());
        }
    }

    /**
     * Looks up the row's views once per inflated layout so that binding a recycled row does not
     * repeat the findViewById calls.
     */
    class MemberViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView detailView;
        MXCoverView coverView;
        ImageView badgeView;
        ImageView selectedIcon;
        CheckBox checkBox;

        public MemberViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(IdRes.iv_item_others_icon);
            nameView = itemView.findViewById(IdRes.tv_item_username);
            detailView = itemView.findViewById(IdRes.tv_item_subtitle);
            coverView = itemView.findViewById(IdRes.tv_item_cover);
            badgeView = itemView.findViewById(IdRes.iv_icons);
            selectedIcon = itemView.findViewById(IdRes.iv_item_selection);
            checkBox = itemView.findViewById(IdRes.chb_select);
        }
    }

    class MemberAdapter extends RecyclerView.Adapter<MemberViewHolder> {
        /**
         * allItems holds the last list given to setItems; shownItems is what the rows display
         * after filterItems applies the search.
         */
        private List<GroupMembership> shownItems = new ArrayList<>();
        private List<GroupMembership> allItems = new ArrayList<>();

        public void setItems(List<GroupMembership> items) {
            // Keeps the given list itself and refilters at once with the current search state.
            this.allItems = items;
            filterItems();
        }

        public List<GroupMembership> getItems() {
            return shownItems;
        }

        private void filterItems() {
            // There are three cases. With search open and text typed, allItems is filtered. With
            // search open and the text empty, both the list and the empty view are hidden. With
            // search closed, every item is shown.
            if (searchExpanded) {
                if (!TextUtils.isEmpty(searchQuery)) {
                    shownItems.clear();
                    for (GroupMembership item : allItems) {
                        // An item matches when the query appears, compared in lower case, in its
                        // display name or in a non-empty display email, email or phone number; for
                        // example, the query "AN" matches the display name "Dana".
                        if (ActorNameUtils.getUserDisplayName(item).toLowerCase().contains(searchQuery.toLowerCase()) ||
                                (!TextUtils.isEmpty(item.getDisplayEmail()) &&
                                        item.getDisplayEmail().toLowerCase().contains(searchQuery.toLowerCase())) ||
                                (!TextUtils.isEmpty(item.getEmail()) &&
                                        item.getEmail().toLowerCase().contains(searchQuery.toLowerCase())) ||
                                (!TextUtils.isEmpty(item.getPhoneNumber()) &&
                                        item.getPhoneNumber().toLowerCase().contains(searchQuery.toLowerCase()))) {
                            shownItems.add(item);
                        }
                    }
                    // check empty state
                    updateEmptyState();

                } else {
                    // Hide recycler view and no data view
                    recyclerView.setVisibility(View.GONE);
                    if (noDataView != null) {
                        noDataView.setVisibility(View.GONE);
                    }
                }
            } else {
                shownItems.clear();
                shownItems.addAll(allItems);
                // check empty state
                updateEmptyState();
            }
            // Runs in every branch, so the rows are rebound even when only visibility changed.
            notifyDataSetChanged();
        }

        @Override
        public @NonNull
        MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getBaseActivity()).inflate(LayoutRes.mxpublic_item_user, parent, false);
            return new MemberViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
            GroupMembership userObject = shownItems.get(position);

            // The display name is resolved against the bound board, which is null when the
            // arguments held no BinderObjectVO.
            holder.nameView.setText(ActorNameUtils.getUserDisplayNameForMode(userObject, binderObject));
            holder.detailView.setVisibility(View.VISIBLE);

            // A row with neither a name nor an id, such as one from createPlaceholderItem, hides
            // its detail line and passes false to the cover helper. Other rows pass true only when
            // the presence flag is on, the out-of-office-only flag is off and the user is not a
            // member.
            if (TextUtils.isEmpty(userObject.getName()) && TextUtils.isEmpty(userObject.getId())) {
                holder.detailView.setVisibility(View.GONE);
                CoverImageHelper.setMemberCover(holder.coverView, userObject, false);
            } else {
                boolean featuredEnabled = FeatureConfig.isUserPresenceEnabled() &&
                        !FeatureConfig.isShowOooOnly() &&
                        !userObject.isMember();
                CoverImageHelper.setMemberCover(holder.coverView, userObject, featuredEnabled);
            }
            holder.detailView.setText(SessionDisplayUtil.resolveFallbackName(userObject));

            holder.iconView.setVisibility(SessionDisplayUtil.isOwnedByOtherHost(userObject)
                    ? View.VISIBLE
                    : View.GONE);

            holder.badgeView.setVisibility(View.GONE);

            int selectionMode = getSelectionMode();
            // Mode 1 shows the tick icon on selected rows, mode 2 shows a check box ticked for
            // selected rows, and any other mode hides both marks.
            switch (selectionMode) {
                case 1:
                    holder.checkBox.setVisibility(View.GONE);
                    holder.selectedIcon.setVisibility(selectedItems.contains(userObject) ? View.VISIBLE : View.GONE);
                    break;
                case 2:
                    holder.checkBox.setVisibility((selectionMode == 2) ? View.VISIBLE : View.GONE);
                    holder.checkBox.setChecked(selectedItems.contains(userObject));
                    break;
                default:
                    holder.checkBox.setVisibility(View.GONE);
                    holder.selectedIcon.setVisibility(View.GONE);
                    break;
            }

            // Both branches set the background because row views are recycled, and a row that was
            // highlighted earlier would otherwise keep the highlight.
            if (selectedItems.contains(userObject)) {
                holder.itemView.setBackgroundColor(ThemeUtils.resolveColor(holder.itemView, AttrRes.mpBackgroundColorHilight));
            } else {
                holder.itemView.setBackgroundColor(0);
            }

            // The member is stored as the tag so the click handler can recover it from the clicked
            // view.
            holder.itemView.setTag(userObject);
            holder.itemView.setOnClickListener(view -> onItemClicked(view));
        }

        private void onItemClicked(View view) {
            GroupMembership item = (GroupMembership) view.getTag();
            toggleSelection(item);
        }

        @Override
        public int getItemCount() {
            return shownItems.size();
        }
    }

    @Override
    public void notifyListChanged() {
        // adapter is created in onViewCreated, so a call that arrives before then is ignored.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void toggleSelection(GroupMembership user) {
        // In mode 1, tapping a selected item removes it only when isSingleSelect is true; in every
        // other case the selection is cleared and becomes just the tapped item.
        switch (getSelectionMode()) {
            case 1:
                if (selectedItems.contains(user) && isSingleSelect()) {
                    selectedItems.remove(user);
                } else {
                    selectedItems.clear();
                    selectedItems.add(user);
                }
                adapter.notifyDataSetChanged();
                updateDoneMenu();
                break;
            case 2:
                // In mode 2, the add-member strip is given a contact whose selected flag matches
                // the new state. The strip is found in onViewCreated, which must therefore have
                // run first.
                ContactInfo<UserProfile> contactInfo = ContactInfo.ofUser(user);
                //multi select mode
                if (selectedItems.contains(user)) {
                    selectedItems.remove(user);
                    contactInfo.setSelected(false);
                } else {
                    selectedItems.add(user);
                    contactInfo.setSelected(true);
                }
                addMemberLayout.updateContact(contactInfo);
                adapter.notifyDataSetChanged();
                updateDoneMenu();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The board is optional: anything other than a BinderObjectVO leaves binderObject null,
        // and that null is what bindModel receives.
        Object obj = Parcels.unwrap(getArguments().getParcelable("BinderObjectVO"));
        if (obj instanceof BinderObjectVO) {
            binderObject = ((BinderObjectVO) obj).toBinderObject();
        }

        selectedItems.clear();
        List<GroupMembership> invited = collectInvitedMembers();
        // The starting selection is exactly the invited members, the same source that
        // hasSelectionChanged compares against.
        selectedItems.addAll(invited);
        presenter = new ContactListPresenter();
        if (getArguments() != null) {
            // The boolean under this key defaults to true when it is absent and is passed
            // unchanged to setShowBots.
            presenter.setShowBots(getArguments().getBoolean("arg_contacts_exclude_bots", true));
        }
        presenter.bindModel(binderObject);

        presenter.setShowGroups(shouldShowGroups());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.mx_search_menu, menu);
        searchMenuItem = menu.findItem(IdRes.menu_item_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView closeBtn = searchView.findViewById(IdRes.search_close_btn);
        closeBtn.setVisibility(View.GONE);
        closeBtn.setImageDrawable(null);

        // Remove border
        View searchPlate = searchView.findViewById(CompatIds.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }
        // Set query hint
        searchView.setQueryHint(getString(StringRes.Search));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke stores the text and refilters at once, so submit has nothing left
                // to do and just consumes the event.
                searchQuery = query;

                filterContacts();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                return true;
            }
        });

        searchMenuItem.setChecked(true);
        // Expanding or collapsing the search item resets the query through onSearchExpandChanged
        // and then refilters.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                onSearchExpandChanged(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                onSearchExpandChanged(false);
                return true;
            }
        });

        doneMenuItem = menu.findItem(IdRes.menu_item_done);
        // The done item starts disabled unless the selection already differs from the invited
        // members.
        doneMenuItem.setEnabled(hasSelectionChanged());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Home button pressed
            if (getBaseActivity() != null) {
                getBaseActivity().onBackPressed();
            }
            return true;
        } else if (itemId == IdRes.menu_item_done) {
            // Done does nothing while the selection still matches the invited members. Otherwise
            // each selected member is wrapped as a ContactInfo and posted on the default EventBus
            // in a BusEvent with the fixed code shown, and then the activity finishes. An empty
            // selection posts an empty list.
            if(hasSelectionChanged()) {
                List<ContactInfo> items = new ArrayList<>();
                if (this.selectedItems != null && !this.selectedItems.isEmpty()) {
                    for (GroupMembership member : this.selectedItems) {
                        ContactInfo<UserProfile> info = ContactInfo.ofUser(member);
                        items.add(info);
                    }
                }
                BusEvent co = new BusEvent(items, 208);
                EventBus.getDefault().post(co);

                getBaseActivity().finish();
            }
        }

        // Done and any other item fall through to the superclass; home has already returned true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The selection counts as changed when the sizes differ or any selected member is not
     * contained in a newly built invited list. For example, invited [A, B] and selected [A, C]
     * have equal sizes, but C is missing, so the result is true; a different order alone gives
     * false.
     */
    protected boolean hasSelectionChanged() {
        boolean changed = false;
        List<GroupMembership> invited = collectInvitedMembers();
        if (invited.size() != selectedItems.size()) {
            changed = true;
        } else {
            Iterator<GroupMembership> iter = selectedItems.iterator();
            while (iter.hasNext()) {
                if (!invited.contains(iter.next())) {
                    changed = true;
                    break;
                }
            }
        }
        return changed;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar sits in a ViewStub, so the stub is inflated before the toolbar can be found
        // by id. The options menu is enabled only when an action bar results.
        if (hasToolbar()) {
            ViewStub stub = view.findViewById(IdRes.id_view_toolbar);
            stub.setLayoutResource(LayoutRes.x_toolbar_layout);
            stub.inflate();

            toolbar = view.findViewById(IdRes.toolbar);
            AppCompatActivity activity = (AppCompatActivity) getBaseActivity();
            if (activity != null) {
                activity.setSupportActionBar(toolbar);
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    setHasOptionsMenu(true);
                }
            }
        }

        addMemberLayout = view.findViewById(IdRes.id_add_member_layout);
        addMemberLayout.setOnContactsListener(new MXAddMemberLayout.OnContactsListener() {
            @Override
            public void onContactsChanged() {

            }
        });
        // In mode 2, this fragment becomes the strip's contact controller, and the strip is seeded
        // with every preselected member marked as selected.
        if(getSelectionMode() == 2) {
            addMemberLayout.setContactListController(this);
            if (selectedItems != null && !selectedItems.isEmpty()) {
                for (GroupMembership member : selectedItems) {
                    ContactInfo<UserProfile> contact = ContactInfo.ofUser(member);
                    contact.setSelected(true);
                    addMemberLayout.updateContact(contact);
                }
            }
        }
        recyclerView = view.findViewById(IdRes.rv_member_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        adapter = new MemberAdapter();
        recyclerView.setAdapter(adapter);

        noDataView = view.findViewById(IdRes.ll_no_member);
        emptyText = view.findViewById(IdRes.tv_no_member_hint);

        // If the menu is not yet created this does nothing, and onCreateOptionsMenu sets the state
        // later.
        updateDoneMenu();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Presence is requested only once scrolling settles, not for every row that passes
                // during a fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    queryVisiblePresence();
                }
            }
        });
        // setListItems and updateEmptyState use adapter, recyclerView and noDataView, so all of
        // them are set up before the presenter is attached.
        this.presenter.attachView(this);

    }

    protected void updateEmptyState() {
        // getItemCount reads shownItems, so this must run after filterItems has rebuilt it; an
        // empty list swaps the list for the no-data view.
        if (adapter != null && adapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setListItems(List<GroupMembership> contactItemList) {
            if(contactItemList != null ) {
                // The given list is edited in place; with canSelectDisabled returning true, as
                // here, nothing is removed.
                for(Iterator<GroupMembership> it = contactItemList.iterator(); it.hasNext();) {
                    GroupMembership member = it.next();
                    if(member.isHost() && !canSelectDisabled()) {
                        it.remove();
                    }
                }
            }

        adapter.setItems(contactItemList);
        // Posting defers the presence query until the new rows are laid out, so the visible
        // positions can be read; before layout, the last position is -1 and no query is sent.
        recyclerView.post(()-> refreshPresence());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The show flag is only logged; refiltering reads searchExpanded, which onSearchExpandChanged
     * has already set.
     */
    public void showSearchView(boolean show) {
        Log.i(TAG, "showSearchView show={}", show);
        if (getBaseActivity() == null) {
            return;
        }

        filterContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.mxpublic_layout_contents, container, false);
        return contentView;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void addContact(ContactInfo contactInfo) {
        // Removes the contact's value from the selection, then rebinds the rows and updates the
        // done item.
        selectedItems.remove(contactInfo.getValue());
        adapter.notifyDataSetChanged();
        updateDoneMenu();
    }

    @Override
    public List<ContactInfo> getContacts() {
        return null;
    }

    @Override
    public void showMessage(String message) {

    }

    @Override
    public void setLoading2(boolean isLoading) {

    }

    @Override
    public void setCallback(ContactCallback contactCallback) {

    }

    @Override
    public void showEmptyText(String emptyText) {

    }

    @Override
    public void addEmail(String email) {

    }

    @Override
    public void addPhoneNumber(String phoneNumber) {

    }

    @Override
    public void setInviteEnabled(boolean enabled) {

    }

    private void filterContacts() {
        // The adapter reads searchExpanded and searchQuery straight from this fragment, so no
        // arguments are passed.
        adapter.filterItems();
    }

    // Query presences
    private void queryVisiblePresence() {
        // Query user presences for only visible items
        if (adapter == null || recyclerView == null) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The -1 defaults remain when the layout manager is not linear. A negative first position
        // is clamped to 0. For example, with first 3, last 9 and 20 shown items, subList(3, 10)
        // queries seven rows. A last position of -1, or one at or beyond the end of the shown
        // items, hides progress instead.
        int firstPositon = -1;
        int lastPosition = -1;
        if (layoutManager instanceof LinearLayoutManager) {
            firstPositon = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            lastPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        List<GroupMembership> allItems = adapter.getItems();
        if (firstPositon < 0) {
            firstPositon = 0;
        }
        if (lastPosition + 1 > 0 && lastPosition + 1 <= allItems.size()) {
            Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstPositon, lastPosition + 1);
            List<GroupMembership> visibleItems = allItems.subList(firstPositon, lastPosition+ 1);
            if (presenter != null) {
                presenter.queryPresence(visibleItems);
            }
        } else {
            this.hideProgress();
        }
    }

    private void refreshPresence() {
        queryVisiblePresence();
    }

}
