/*
 * Shows a contact list of users and groups in a RecyclerView and acts as the view for a
 * TeamListContract presenter, which pushes results back through the TeamListView callbacks. The
 * bitmask supportContactType decides what reload asks for: bit 1 internal users, bit 2 external
 * users, bit 4 groups of type 10, bit 8 groups of type 20. A filter screen returns a new
 * contactFilterType, and resetAndReload copies it into that mask. Typing in search mode is
 * debounced through messageHandler before searchByKeyword runs, and visible rows are sent for
 * presence after scrolling stops or the list is replaced. The presenter is built in onCreate,
 * attached at the end of onCreateViewLazy, detached in onDestroyView and destroyed in onDestroy.
 */
package app.contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util4.TextValidator;

import app.model.BinderEntity;
import app.model.GenericObject;
import app.model.Group;
import app.model.UserProfile;
import app.model.UserRelation;

import app.res.ColorRes;
import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.FeatureConfig;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.StringRes;

import app.meet3.MyProfileInteractorImpl;
import app.meet3.PresenceInteractor;

import app.sync.ContactManager;
import app.sync.SessionManager;

import app.util5.AppHelper;
import app.util5.SsoOptionsUtil;

import app.kit.ApplicationDelegate;

import app.ui.base.BaseListFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import theme.ThemeUtils;
import feature.FeatureToggles;
import icepick.Icepick;

/**
 * Several listener and adapter hooks are empty here, and onItemsUpdated, getMaxSelectCount and the
 * protected fields can be overridden or read by a subclass.
 */
public class ContactsFragment extends BaseListFragment implements
        TeamListView, View.OnClickListener, ContactListAdapter.ContactItemListener, ContactListAdapter.AdapterCallback {
    private final static String TAG = "ContactsFragment";

    /**
     * Created in onCreate and set to null in onDestroy, so most callers check it for null before
     * use.
     */
    protected TeamListContract presenter;
    protected RecyclerView recyclerView;
    protected MXNoDataView noDataView;
    protected Button inviteButton;
    protected TextView hintView;
    private TextView addButton;
    protected TextView keywordView;
    private View inviteSectionView;
    protected TextView inviteEmailButton;
    protected TextView inviteInternalButton;
    /**
     * Stays null until onCreateViewLazy runs, which is why the presenter callbacks guard every
     * adapter call.
     */
    public ContactListAdapter adapter;
    private View progressView;
    protected View infoView;
    private TextView filterText;
    private TextView filterBadge;
    private TextView headerTitle;
    private ConstraintLayout filterContainer;

    protected View emptyView;
    protected TextView footerText;
    protected boolean searchMode;
    /**
     * Holds the wall-clock millis of the last reload that ran. A value of 0 means the next reload
     * skips the 5 second throttle, and both resetAndReload and leaving search mode set it to 0.
     */
    private long lastReloadTime = 0;

    /**
     * Request code for the filter screen. onActivityResult acts on a result only when it carries
     * this code.
     */
    protected static final int FILTER_REQUEST = 100;

    /**
     * Holds the bitmask that reload and searchByKeyword work from, where 15 means all four bits.
     * onCreate overwrites it from the "contact_type" argument, and Bundle.getInt gives 0 (no bits)
     * when that key is missing.
     */
    protected int supportContactType = 15;
    /**
     * Set only in onSearchTextChanged while in search mode, and cleared when search mode ends.
     * searchByKeyword and the invite intents read it.
     */
    private String keyword = "";

    /**
     * Stays true while the list is not idle. showFilteredChats skips its full redraw during that
     * time.
     */
    private boolean isScrolling = false;

    private String openFrom;

    /**
     * Passed to the presenter on every fetch and search. Nothing in this class changes it.
     */
    protected boolean includeExternal = false;

    /**
     * Passed to every presenter fetch and search together with includeExternal. Nothing in this
     * class changes it.
     */
    protected boolean includeInactive = true;

    /**
     * Set by setLoading. Checked when scrolling stops at the last row to decide whether to ask the
     * presenter for another page.
     */
    private boolean loadMoreEnabled = true;
    /**
     * Holds the user's choice from the filter screen, where 15 means unfiltered. It drives the
     * filter bar and the empty-state text, and resetAndReload copies it into supportContactType.
     */
    protected int contactFilterType = 15;
    /**
     * Local copy of every group row from updateTeams. applyTeamFilter picks from it, so a filter
     * change can show groups without waiting for the server.
     */
    private List<ContactItem> teamItems = new ArrayList<>();
    /**
     * Set from the filter result and reset by resetFilter. It is passed only to the external-only
     * fetch, to search and to the filter screen, and it also stops removeChat from inserting rows
     * when the mask is exactly 2.
     */
    private boolean availableClientOnly = false;

    /**
     * Computed in onCreate. It is used only to tell the filter screen whether presence is enabled.
     */
    private boolean presenceEnabled = true;

    /**
     * Registered on both timer flags in onCreateViewLazy after the adapter exists, and removed in
     * onDestroyView. Any property change on either flag redraws every row.
     */
    private androidx.databinding.Observable.OnPropertyChangedCallback presenceListener = new androidx.databinding.Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(androidx.databinding.Observable observable, int i) {
            if (observable == MepClientInternal.getTimerWarningFlag() || observable == MepClientInternal.getSessionTimerFlag()) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Reads "invite_type" from the arguments. A true result disables both invite buttons through
     * isInviteEnabledType.
     */
    private boolean isInviteType21() {
        return getArguments() != null && getArguments().containsKey("invite_type") && getArguments().getInt("invite_type", 0) == 21;
    }

    /**
     * Type 28 disables the invite buttons only when the "is_create_edit" argument is false (see
     * isInviteEnabledType).
     */
    private boolean isInviteType28() {
        int inviteType = getInviteType();
        return inviteType == 28;
    }

    /**
     * Type 24 disables both invite buttons through isInviteEnabledType.
     */
    private boolean isInviteType24() {
        return getArguments() != null && getArguments().containsKey("invite_type") && getArguments().getInt("invite_type", 0) == 24;
    }

    /**
     * Not called in this class itself. A subclass can use it to test for type 1 or 27.
     */
    protected boolean isInviteType1Or27() {
        int inviteType = getInviteType();
        return inviteType == 1 || inviteType == 27;
    }

    /**
     * Any of types 5, 7, 22 or 23 disables both invite buttons through isInviteEnabledType.
     */
    protected boolean isSpecialInviteType() {
        int inviteType = getInviteType();

        return inviteType == 7 ||
                inviteType == 22 ||
                inviteType == 23 ||
                inviteType == 5;
    }

    /**
     * The input matches only if the whole string is a '+' followed by zero or more digits, because
     * matches() must consume all of it. For example "+15551234" and a lone "+" both pass, while
     * "15551234" and "+1 555" fail. Null or empty input returns false.
     */
    public static boolean isPhoneNumber(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("^[+][0-9]*");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * Returns 0 when there are no arguments or the key is absent, so no invite-type check matches
     * in that case.
     */
    private int getInviteType() {
        if (getArguments() == null) {
            return 0;
        }
        return getArguments().getInt("invite_type", 0);
    }

    /**
     * A true value hides the "Find and Add" invite section in both onSearchTextChanged and
     * onDisplayListChanged.
     */
    private boolean isPrivateMeetingInviteEnabled() {
        if (getArguments() != null) {
            return getArguments().getBoolean("invite_enable_private_meeting", false);
        }

        return false;
    }

    /**
     * Chooses between the direct-conversation and group-conversation invitation intents in
     * onClick.
     */
    private boolean isFromDirectConversation() {
        if (getArguments() != null) {
            return getArguments().getBoolean("is_from_direct_conversation", false);
        }

        return false;
    }

    /**
     * Both the global EMAIL_INVITE toggle and the "invite_support_email" argument must be true.
     * Without arguments the result is false.
     */
    private boolean isEmailInviteSupported() {
        if (getArguments() != null) {
            boolean emailInviteFlag = FeatureToggles.getInstance().isEnabled(FeatureFlags.EMAIL_INVITE);
            boolean emailInviteSupported = getArguments().getBoolean("invite_support_email", false);

            return emailInviteFlag && emailInviteSupported;
        }

        return false;
    }

    @Override
    public void showChatList(List<? extends UserProfile> chatList, boolean clear) {
        List<ContactItem> items = new ArrayList<>();
        if (chatList != null && !chatList.isEmpty()) {
            for (UserProfile binderEntity : chatList) {
                items.add(ContactItem.wrap(binderEntity));
            }
        }

        onItemsUpdated(items);

        if (adapter != null) {
            adapter.addItems(items, clear);
        }
    }

    @Override
    public void appendChats(List<? extends UserProfile> userProfiles) {
        List<ContactItem> items = new ArrayList<>();
        if (userProfiles != null && !userProfiles.isEmpty()) {
            for (UserProfile userProfile : userProfiles) {
                items.add(ContactItem.wrap(userProfile));
            }
        }

        if (adapter != null) {
            adapter.addItems(items, false);
        }
    }

    /**
     * Hook called with newly built item lists from showChatList, setListItems and updateTeams,
     * before they reach the adapter.
     */
    public void onItemsUpdated(List<ContactItem> items) {
        // do nothing in ContactsFragment
    }

    /**
     * Called for bit 8. With no cached groups it only calls presenter.showEmpty; otherwise
     * applyTeamFilter shows the cached rows at once. The filter checks both group bits, so it is
     * not limited to type-20 groups.
     */
    private void loadClientGroups() {
        if (teamItems.isEmpty()) {
            // The teams will be loaded from server.
            Log.d(TAG, "loadClientGroupList from server");
            presenter.showEmpty();
        } else {
            // We have a copy of teams we can display immediately.
            Log.d(TAG, "loadClientGroupList set local");
            applyTeamFilter();
        }
    }

    /**
     * Same logic as loadClientGroups, called for bit 4 and for the unfiltered mask 15.
     */
    private void loadTeamList() {
        if (teamItems.isEmpty()) {
            // The teams will be loaded from server.
            Log.d(TAG, "loadTeamList from server");
            presenter.showEmpty();
        } else {
            // We have a copy of teams we can display immediately.
            Log.d(TAG, "loadTeamList set local");
            applyTeamFilter();
        }
    }

    /**
     * Collects the user profiles among the on-screen rows and hands them to presenter.showMembers.
     * Scroll-idle and setListItems both trigger it.
     */
    private void queryVisiblePresence() {
        if (adapter == null || recyclerView == null || !recyclerView.isShown()) {
            Log.d(TAG, "queryPresence mRecyclerView.isShown() = {}", recyclerView.isShown());
            return;
        }

        // Both positions stay at -1 when the layout manager is not linear, and then the lastPos
        // check below returns early.
        int firstPos = -1;
        int lastPos = -1;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            firstPos = layoutManager.findFirstVisibleItemPosition();
            lastPos = layoutManager.findLastVisibleItemPosition();
        }

        List<ContactItem> items = adapter.getDisplayedItems();
        // findFirstVisibleItemPosition returns -1 (no position) for an empty list, so the start is
        // clamped here.
        if (firstPos < 0) {
            firstPos = 0;
        }

        // The visible range must lie inside the displayed items before subList is called. A
        // negative start is clamped to 0, but a negative or too-large end skips the presence query
        // entirely. lastPos equals items.size() when the load-more footer is the last visible row.
        if (lastPos < 0 || lastPos > items.size()) {
            return;
        }

        Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos);

        List<UserProfile> userProfileList = new ArrayList<>();
        // Math.min keeps the end inside the list when the footer row is visible. For example, with
        // 10 items and the footer at position 10, lastPos is 10 and subList(first, min(11, 10))
        // ends at 10.
        List<ContactItem> visibleItems = items.subList(firstPos, Math.min(lastPos + 1, items.size()));
        for (ContactItem item : visibleItems) {
            BinderEntity binderEntity = item.getItem();
            // Group rows are skipped, because presence is asked only for user profiles.
            if (binderEntity instanceof UserProfile) {
                userProfileList.add((UserProfile) binderEntity);
            }
        }
        if (presenter != null) {
            presenter.showMembers(userProfileList);
        }
    }

    /**
     * Runs from the reset button that updateEmptyView shows for a filtered empty list. It returns
     * to the unfiltered mask 15 and turns off the available-client restriction before reloading.
     */
    private void resetFilter() {
        contactFilterType = 15;
        availableClientOnly = false;
        resetAndReload();
    }

    /**
     * Reached from the debounced message 200 and from the Retry button of the error dialog.
     * Nothing happens without a presenter or with an empty keyword.
     */
    private void searchByKeyword() {
        Log.i(TAG, "searchByKeyword keyword = " + keyword);
        if (presenter == null || TextUtils.isEmpty(keyword)) {
            return;
        }

        if (adapter != null) {
            adapter.setSearchText(keyword);
        }

        // Check chat type
        ContactScope chatType = ContactScope.ALL;
        boolean doSearch = true;

        // Only a narrowed mask changes rows here. With bit 4 or 8 set, adapter.clearItems runs.
        // Otherwise clearExtraItems runs, the set that applyTeamFilter fills with groups.
        if (supportContactType != 15) {
            if ((supportContactType & 4) != 0 ||
                (supportContactType & 8) != 0) {
                if (adapter != null) {
                    adapter.clearItems();
                }
            } else if (adapter != null) {
                adapter.clearExtraItems();
            }

            // Scope comes from bits 1 and 2. Only bit 1 gives INTERNAL, only bit 2 gives EXTERNAL,
            // both keep ALL, and neither skips the server search. For example mask 4 has neither
            // bit, so the adapter just refreshes with the search text set above, and mask 5
            // searches INTERNAL.
            if ((supportContactType & 1) != 0 && (supportContactType & 2) == 0) {
                chatType = ContactScope.INTERNAL;
            } else if ((supportContactType & 1) == 0 && (supportContactType & 2) != 0) {
                chatType = ContactScope.EXTERNAL;
            } else if ((supportContactType & 1) == 0 && (supportContactType & 2) == 0) {
                doSearch = false;
            }

        }

        if (doSearch) {
            // Search the keyword
            presenter.search(keyword, includeExternal, includeInactive, chatType, availableClientOnly);
        } else if (adapter != null) {
            adapter.refreshList();
        }
    }

    /**
     * Rebuilds the adapter's extra rows from teamItems. A group of type 10 needs bit 4, and a
     * group of type 20 needs bit 8 plus client groups enabled in the org config. For example, with
     * mask 15 and client groups turned off only the type-10 groups appear.
     */
    private void applyTeamFilter() {
        List<ContactItem> items = new ArrayList<>();
        for (ContactItem item : teamItems) {
            BinderEntity binderEntity = item.getItem();
            if ((supportContactType & 4) != 0 && binderEntity instanceof Group && ((Group) binderEntity).getGroupType() == 10) {
                items.add(item);
            }

            if (SessionManager.getInstance().getMessageCache().getOrgConfig().isClientGroupEnabled() &&
                    (supportContactType & 8) != 0 && binderEntity instanceof Group && ((Group) binderEntity).getGroupType() == 20) {
                items.add(item);
            }
        }
        if (adapter != null) {
            adapter.replaceExtraItems(items);
        }
    }

    /**
     * Order matters: the filter bar is drawn from contactFilterType, then the mask is copied, then
     * the throttle is cleared so reload runs immediately. The empty-state text is reset to its
     * non-search form.
     */
    private void resetAndReload() {
        updateFilterBar();

        supportContactType = contactFilterType;
        lastReloadTime = 0;
        updateEmptyState(false);
        reload();
    }

    @Override
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void hideProgress() {
        progressView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateTeams(List<Group> internalList, List<Group> sharedList) {
        Log.d(TAG, "setTeamListItems teams size = " + (internalList != null ? internalList.size() : 0));

        // Rebuild the local team copies
        teamItems.clear();
        for (Group binderEntity : internalList) {
            teamItems.add(ContactItem.wrap(binderEntity));
        }
        for (Group binderEntity : sharedList) {
            teamItems.add(ContactItem.wrap(binderEntity));
        }
        onItemsUpdated(teamItems);

        // Apply current filter
        applyTeamFilter();
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        super.setContentLayout(LayoutRes.fragment_contacts);
        Log.i(TAG, "onCreateViewLazy mKeyword = " + keyword + " mIsSearchModel = " + searchMode);

        recyclerView = (RecyclerView) super.findViewById2(IdRes.contact_list);
        // Turns off the default item animations for this list.
        recyclerView.setItemAnimator(null);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ContactListAdapter(getHostActivity(), this);
        // Passes the maximum selection count, which subclasses may override through
        // getMaxSelectCount.
        adapter.setSelectionMode(getMaxSelectCount());
        if (!TextUtils.isEmpty(openFrom)) {
            adapter.setSourceId(openFrom);
        }
        adapter.setSelectionListener(this);
        recyclerView.setAdapter(adapter);
        // Every scroll state change hides the keyboard. When scrolling comes to rest, the listener
        // checks for the end of the list and asks for presence.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                UiUtils.hideKeyboard(getHostActivity());
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isScrolling = false;
                    int lastPosition = -1;
                    if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        lastPosition = layoutManager.findLastVisibleItemPosition();
                    }

                    Log.d(TAG, "SCROLL_STATE_IDLE lastPosition = {} itemCount = {}",
                            lastPosition, recyclerView.getLayoutManager().getItemCount());

                    // Check if we've reached the end of the list
                    if (lastPosition == recyclerView.getLayoutManager().getItemCount() - 1) {
                        if (presenter != null && loadMoreEnabled) {
                            Log.d(TAG, "loadNextPage isLoadMoreEnable = " + loadMoreEnabled);
                            // Load next page
                            if (searchMode) {
                                presenter.showError(keyword, includeExternal);
                            } else if ((supportContactType & 1) == 0 &&
                                    (supportContactType & 2) != 0) {
                                // If only external contacts should be fetched
                                presenter.setVisible(includeExternal);
                            } else {
                                presenter.setRefreshing(includeExternal);
                            }
                        }
                        if (adapter != null) {
                            // Shows or hides the load-more footer according to the latest
                            // setLoading value.
                            adapter.showLoadMore(loadMoreEnabled);
                        }
                    }

                    // Runs on every scroll stop, whether or not the end was reached.
                    queryVisiblePresence();

                } else {
                    isScrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        adapter.refreshList();

        noDataView = (MXNoDataView) super.findViewById2(IdRes.no_data_view);
        inviteButton = (Button) super.findViewById2(IdRes.reset_filter_button);
        inviteButton.setOnClickListener(this);
        progressView = super.findViewById2(IdRes.progress_view);
        updateEmptyState(false);

        addButton = (TextView) super.findViewById2(IdRes.add_button);
        addButton.setText("+" + getString(StringRes.add));
        addButton.setOnClickListener(this);
        keywordView = (TextView) super.findViewById2(IdRes.keyword_text);
        inviteSectionView = super.findViewById2(IdRes.invite_section);
        hintView = (TextView) super.findViewById2(IdRes.hint_text);
        emptyView = super.findViewById2(IdRes.empty_view);

        // An invite button appears only when invites are not disabled in the profile config and
        // the invite type allows it. The internal button also needs needsUserName and bit 1, and
        // the client button needs canInviteFromMenu and bit 2.
        boolean disableInvite = MyProfileInteractorImpl.getInstance().getConfig().isInviteDisabled();
        boolean isInviteEnabledType = isInviteEnabledType(); // only show invite buttons in contact list normally.
        Log.d(TAG, "onCreateViewLazy: ignored={}", isInviteEnabledType);
        final boolean inviteInternalEnabled =
                MepClientInternal.needsUserName() &&
                        (supportContactType & 1) != 0 &&
                        isInviteEnabledType &&
                        !disableInvite;
        boolean inviteClientEnabled =
                MepClientInternal.canInviteFromMenu() &&
                        (supportContactType & 2) != 0 &&
                        isInviteEnabledType &&
                        !disableInvite;

        // Invite type 29 turns off only the client invite button.
        if (getInviteType() == 29) {
            inviteClientEnabled = false;
        }

        Log.d(TAG, "onCreateViewLazy: inviteInternalEnabled={}, inviteClientEnabled={}",
                inviteInternalEnabled, inviteClientEnabled);

        inviteEmailButton = (TextView) super.findViewById2(IdRes.invite_client_button);
        inviteEmailButton.setVisibility(inviteClientEnabled ? View.VISIBLE : View.GONE);
        inviteEmailButton.setOnClickListener(this);
        inviteInternalButton = (TextView) super.findViewById2(IdRes.invite_internal_button);
        inviteInternalButton.setVisibility(inviteInternalEnabled ? View.VISIBLE : View.GONE);
        inviteInternalButton.setOnClickListener(this);
        footerText = (TextView) super.findViewById2(IdRes.footer_text);

        // Paired with the removals in onDestroyView, because this registration happens each time
        // the view is created.
        MepClientInternal.getTimerWarningFlag().addOnPropertyChangedCallback(presenceListener);
        MepClientInternal.getSessionTimerFlag().addOnPropertyChangedCallback(presenceListener);

        // Only onChanged is overridden, so updateEmptyView runs after notifyDataSetChanged, and
        // range notifications such as insertions do not call it.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyView();
            }
        });

        infoView = super.findViewById2(IdRes.filter_bar);
        filterText = (TextView) super.findViewById2(IdRes.filter_text);
        filterContainer = (ConstraintLayout) super.findViewById2(IdRes.filter_container);
        filterContainer.setOnClickListener(this);
        filterBadge = (TextView) super.findViewById2(IdRes.filter_badge);
        headerTitle = (TextView) super.findViewById2(IdRes.filter_title);
        updateFilterBar();

        presenter.attachView(this);

        reload();
    }

    @Override
    protected void onResumeLazy() {
        super.onResumeLazy();
        Log.i(TAG, "onResumeLazy mKeyword = " + keyword + " mIsSearchModel = " + searchMode);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from the contact filter screen
        if (requestCode == FILTER_REQUEST && resultCode == Activity.RESULT_OK) {
            contactFilterType = data.getExtras().getInt("contact_filter_type");
            availableClientOnly = data.getExtras().getBoolean("contact_filter_available_client", false);
            resetAndReload();
        }
    }

    @Override
    public void onClick(View view) {

        int viewId = view.getId();
        if (viewId == IdRes.invite_client_button) {
            if (isFromDirectConversation()) {
                Intent intent = SendInvitationActivity.getDirectConversationIntent(getContext(), false, keyword);
                startActivity(intent);
            } else {
                Intent intent = SendInvitationActivity.getGroupConversationIntent(getContext(), false, keyword);
                // The client invite turns off email for invite types 25 and 26. For type 27 it
                // does so only when the org config has email invites switched off.
                if (getInviteType() == 25
                        || getInviteType() == 26
                        || (getInviteType() == 27
                        && SessionManager.getInstance().getMessageCache().getOrgConfig().isEmailInviteOff()))
                    intent.putExtra("extra_email_off", true);
                startActivity(intent);
            }
        } else if (viewId == IdRes.invite_internal_button) {
            if (isFromDirectConversation()) {
                Intent intent = SendInvitationActivity.getDirectConversationIntent(getContext(), true, keyword);
                startActivity(intent);
            } else {
                Intent intent = SendInvitationActivity.getGroupConversationIntent(getContext(), true, keyword);
                // The internal invite turns off email only for types 25 and 26.
                if (getInviteType() == 25
                        || getInviteType() == 26) {
                    intent.putExtra("extra_email_off", true);
                }
                startActivity(intent);
            }
        } else if (viewId == IdRes.filter_container) {
            // Sends the current filter state to the filter screen. Its result comes back through
            // onActivityResult under FILTER_REQUEST.
            Bundle bundle = new Bundle();
            bundle.putSerializable("contact_filter_type", contactFilterType);
            bundle.putBoolean("contact_filter_available_client", availableClientOnly);
            bundle.putBoolean("is_User_Presence_Enabled", presenceEnabled);

            UiUtils.startStackActivityForResultFromFragmentSimple(getHostActivity(), this, FILTER_REQUEST,
                    MXStackActivity.class,
                    ContactFilterFragment.class.getName(), bundle);
        } else if (viewId == IdRes.reset_filter_button) {
            resetFilter();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);

        Log.i(TAG, "onCreate mKeyword = " + keyword + " mIsSearchModel = " + searchMode);
        boolean showOooOnly = FeatureConfig.isShowOooOnly();
        // Presence is off whenever the configuration shows out-of-office status only.
        presenceEnabled = FeatureConfig.isUserPresenceEnabled() && !showOooOnly;

        if (getArguments() != null) {
            supportContactType = getArguments().getInt("contact_type");
            openFrom = getArguments().getString("arg_open_from", "");
        }

        presenter = new ContactListPresenterImplNew(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(this));
        presenter.initialize(null);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        MepClientInternal.getTimerWarningFlag().removeOnPropertyChangedCallback(presenceListener);
        MepClientInternal.getSessionTimerFlag().removeOnPropertyChangedCallback(presenceListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume mKeyword = " + keyword + " mIsSearchModel = " + searchMode);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the state that onCreate restores through Icepick.
        Icepick.saveInstanceState(this, savedInstanceState);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void setLoading(boolean loadMore) {
        this.loadMoreEnabled = loadMore;
        if (adapter != null) {
            adapter.showLoadMore(loadMore);
        }
        updateEmptyView();
    }

    @Override
    public void setListItems(List<? extends UserProfile> userProfiles) {
        Log.d(TAG, "setListItems data size = " + (userProfiles != null ? userProfiles.size() : 0));

        List<ContactItem> tmp = new ArrayList<>();
        if (userProfiles != null && !userProfiles.isEmpty()) {
            for (UserProfile userProfile : userProfiles) {
                tmp.add(ContactItem.wrap(userProfile));
            }
        }

        onItemsUpdated(tmp);

        if (adapter != null) {
            adapter.setItems(tmp);
            adapter.refreshList();
        }

        updateEmptyView();
        recyclerView.post(this::refreshPresence);
    }


    @Override
    public void onItemChecked(ContactItem contactItem, boolean checked) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            if (presenter != null) {
                presenter.setFavorite(false);
            }

        } else {
            if (presenter != null) {
                reload();
            }
        }
    }


    /**
     * With no adapter rows the no-data view replaces the list. The reset button (held in
     * inviteButton) appears only when a filter is active outside search. emptyView is hidden in
     * both branches.
     */
    protected void updateEmptyView() {
        if (adapter != null && adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);

            if (contactFilterType != 15 && !searchMode) {
                inviteButton.setVisibility(View.VISIBLE);
            } else {
                inviteButton.setVisibility(View.GONE);
            }
            recyclerView.setVisibility(View.GONE);

        } else {
            emptyView.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
            inviteButton.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the no-data text in priority order: search, the social source, an active filter, then
     * the default contacts text. Without a presenter-driven refresh it keeps whatever text was
     * last chosen.
     */
    public void updateEmptyState(boolean isSearchModel) {
        if (isSearchModel) {
            noDataView.setTitle(ApplicationDelegate.getStringResource(StringRes.no_results));
            noDataView.setInfo(ApplicationDelegate.getStringResource(StringRes.search_no_results_info));
        } else if (TextUtils.equals(openFrom, "open_from_social")) {
            noDataView.setTitle(ApplicationDelegate.getStringResource(StringRes.social_empty_title));
            noDataView.setInfo(ApplicationDelegate.getStringResource(StringRes.social_empty_info));
        } else if (contactFilterType != 15) {
            noDataView.setTitle(ApplicationDelegate.getStringResource(StringRes.no_results));
            noDataView.setInfo(ApplicationDelegate.getStringResource(StringRes.filter_no_results_info));
        } else {
            noDataView.setTitle(ApplicationDelegate.getStringResource(StringRes.contacts_empty_title));
            boolean isOrgOwner = SessionManager.getInstance().getMessageCache().getOrgConfig().isOrgOwner();
            // orgPage is 1 only for a non-owner sign-up account with no org id.
            int orgPage = !isOrgOwner && MyProfileInteractorImpl.getInstance().getConfig().isSignUpAccount()
                    && TextUtils.isEmpty(SessionManager.getInstance().getMessageCache().getOrgConfig().getOrgId()) ? 1 : 0;

            // display is 1 only for a non-owner admin with no local SSO options and invites
            // enabled. For example, such an admin gets the info text below, while an org owner who
            // is not a sign-up case gets a blank title and info.
            int display = isOrgOwner || !SessionManager.getInstance().getCurrentUser().isAdmin()
                    || SsoOptionsUtil.hasLocalSsoOptions()
                    || !SessionManager.getInstance().getMessageManager().isInviteEnabled() ? 0 : 1;

            // Show nothing when neither case applies.
            if (display == 0 && orgPage == 0) {
                noDataView.setTitle("");
                noDataView.setInfo("");
            } else {
                noDataView.setInfo(ApplicationDelegate.getStringResource(StringRes.contacts_empty_info));
            }
        }
    }

    @Override
    public void removeChat(UserProfile userProfile) {
        if (supportContactType == 2 && availableClientOnly) {
            return;
        }
        if (userProfile.isOwner() && (supportContactType & 1) != 0
                || userProfile.isExternal() && (supportContactType & 2) != 0) {
            if (adapter != null) {
                adapter.addItemToTop(ContactItem.wrap(userProfile));
            }
        }
    }

    /**
     * Returns early without a host activity. The text is refreshed, then all result views stay
     * hidden until new results arrive, and the filter bar is hidden during search. Leaving search
     * clears the keyword and forces a reload past the throttle.
     */
    public void showSearchView(boolean isSearchMode) {
        Log.i(TAG, "showSearchView show={}", isSearchMode);
        if (getHostActivity() == null)
            return;

        updateEmptyState(isSearchMode);

        this.searchMode = isSearchMode;
        if (adapter != null) {
            adapter.setSearchMode(isSearchMode);
        }

        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (inviteButton != null) {
            inviteButton.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        setInfoVisible(!isSearchMode);

        if (presenter != null) {
            presenter.setFavorite(isSearchMode);
        }
        if (!isSearchMode) {
            lastReloadTime = 0; // Skip the reload throttle when leaving search mode.
            keyword = "";
            reload();
        }
    }


    @Override
    public void onSelectionChanged(Object object, boolean isSelect) {
    }

    @Override
    public boolean isSelectionLimitReached() {
        return false;
    }

    @Override
    public void onBindItem(ContactListAdapter.ContactViewHolder holder, ContactItem item) {
    }

    @Override
    public void onDisplayListChanged(List<ContactItem> displayItems) {
        // If the search key is already an email address of the existing client, then hide "Find and Add" button
        if (inviteSectionView == null || keywordView == null) {
            return;
        }

        String currentKeyword = keywordView.getText().toString();
        if (TextUtils.isEmpty(currentKeyword) || !searchMode || !isEmailInviteSupported() || isPrivateMeetingInviteEnabled()) {
            return;
        }

        boolean existingKeywordEmailClient = false;

        for (ContactItem binderEntity : displayItems) {
            BinderEntity entity = binderEntity.getItem();
            if (entity instanceof UserProfile) {
                UserProfile userProfile = (UserProfile) entity;
                if (userProfile.getEmail().equals(currentKeyword)) {
                    existingKeywordEmailClient = true;
                    break;
                }
            }
        }

        inviteSectionView.setVisibility(existingKeywordEmailClient ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean canSelect(ContactItem item) {
        return true;
    }

    @Override
    public void onItemClicked(ContactItem contactItem) {
        final BinderEntity item = contactItem.getItem();

        if (item instanceof UserProfile) {
            final ContactManager contactManager = SessionManager.getInstance().getConferenceManager();
            final UserRelation ur = contactManager.getContactById(((UserProfile) item).getUserId());
            if (ur != null) {
                openContactProfile(ur);
            } else {
                GenericObject g = SessionManager.getInstance().getConferenceManager().getUserById(((UserProfile) item).getUserId());
                if (g != null) {
                    openContactProfile(g);
                } else {
                    openContactProfile((UserProfile) item);
                }
            }
        } else if (item instanceof Group) {
            Group team = (Group) item;
            if (!team.isLocal()) {
                openTeamProfile(team);
            }
        }
    }

    private void openContactProfile(UserProfile contact) {
        if (contact != null) {
            Intent intent = ProfileDetailsActivity.newIntent(getHostActivity(), contact);
            startActivity(intent);
        }
    }

    @Override
    public void showFilteredChats(List<? extends UserProfile> users) {
        Log.i(TAG, "notifyPresenceUpdated mIsScrolling = " + isScrolling);
        if (adapter != null && !isScrolling) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updatePresence(Collection<PresenceInteractor.PresenceData> users) {
        Log.i(TAG, "mIsSearchModel = {}, notifyPresenceUpdatedForSearchResult = {} ", searchMode, users);
        if (adapter != null) {
            for (ContactItem listItem : adapter.getDisplayedItems()) {
                for (PresenceInteractor.PresenceData presence : users) {
                    BinderEntity item = listItem.getItem();
                    if (item instanceof UserProfile && presence.userId.equals(((UserProfile) item).getUserId())) {
                        ((UserProfile) item).setDisplayOrder(presence.status);
                    }
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Throttled to one run per 5 seconds unless lastReloadTime is 0. For example, after a run at
     * 10000 ms a call at 13000 is ignored and a call at 15000 runs. Each run hides the footer,
     * clears both row sets and scrolls to the top before fetching.
     */
    public void reload() {
        if (presenter == null) {
            Log.w(TAG, "reload: presenter not initialized!");
            return;
        }

        // Reload at most once every 5 seconds.
        long currentTime = System.currentTimeMillis();
        if (lastReloadTime == 0 || currentTime - lastReloadTime >= 5000) {
            lastReloadTime = currentTime;

            setLoading(false);

            if (adapter != null) {
                adapter.clearExtraItems();
                adapter.clearItems();
            }
            recyclerView.scrollToPosition(0);

            Log.d(TAG, "reload mSupportContactType = {}", supportContactType);

            // With the unfiltered mask, loadTeamList covers both group kinds through
            // applyTeamFilter, and all users are fetched.
            if (supportContactType == 15) {
                loadTeamList();
                presenter.fetchContacts(ContactScope.ALL, includeExternal, includeInactive);
            } else {
                // With both group bits set, both loaders run and applyTeamFilter produces the same
                // rows twice. If neither bit 1 nor bit 2 is set, no users are fetched at all.
                if ((supportContactType & 4) != 0) {
                    loadTeamList();
                }
                if ((supportContactType & 8) != 0) {
                    loadClientGroups();
                }
                // Only the external-only branch uses presenter.showActions, and it is the only
                // fetch that passes availableClientOnly.
                if ((supportContactType & 1) != 0 &&
                        (supportContactType & 2) == 0) {
                    // If only internal contacts should be fetched
                    presenter.fetchContacts(ContactScope.INTERNAL, includeExternal, includeInactive);
                } else if ((supportContactType & 1) == 0 &&
                        (supportContactType & 2) != 0) {
                    // If only external contacts should be fetched
                    presenter.showActions(includeExternal, includeInactive, availableClientOnly);
                } else if ((supportContactType & 1) != 0 &&
                        (supportContactType & 2) != 0) {
                    // If both internal and external contacts should be fetched
                    presenter.fetchContacts(ContactScope.ALL, includeExternal, includeInactive);
                }
            }
        }
    }

    @Override
    public void showErrorMessage(int errCode, String msg) {
        UiUtils.hideKeyboard(getHostActivity());
        progressView.setVisibility(View.GONE);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getHostActivity());

        if (errCode == 3000) {
            builder.setTitle(StringRes.error_3000_title);
            builder.setMessage(StringRes.error_3000_message);

        } else {
            builder.setTitle(StringRes.error_title);
            builder.setMessage(StringRes.error_message);
        }

        builder.setNegativeButton(StringRes.cancel, null).setPositiveButton(StringRes.retry,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchByKeyword();
                    }
                }).show();
    }

    /**
     * A message of what 200 starts the search. onSearchTextChanged schedules it 800 ms ahead,
     * removing any earlier one first.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 200:
                    searchByKeyword();
                    break;
            }
        }
    };

    /**
     * The filter bar is visible outside search and hidden inside it. The check covers calls made
     * before the view exists.
     */
    protected void setInfoVisible(boolean visible) {
        if (infoView != null) {
            infoView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Trims the text, then sets up the add button. Phone form is used when the text passes
     * isPhoneNumber and the org allows phone invites, with the button enabled by
     * AppHelper.sendQuietly; otherwise the button is enabled only for a valid email. The parameter
     * shadows the field, which changes only at the end in search mode.
     */
    public void onSearchTextChanged(String keyword) {
        Log.i(TAG, "search keyword = " + keyword);
        keyword = keyword.trim();
        if (keywordView != null) {
            keywordView.setText(keyword);

            // Check whether phone number invites are allowed
            boolean selfSendAllowed = SessionManager.getInstance().getMessageCache().getOrgConfig().isPhoneInviteEnabled();
            if (isPhoneNumber(keyword) && selfSendAllowed) {
                hintView.setText(StringRes.phone_hint);
                boolean enableState = AppHelper.sendQuietly(keyword);
                addButton.setEnabled(enableState);
            } else {
                boolean enableState = TextValidator.isEmail(keyword);
                addButton.setEnabled(enableState);
                hintView.setText(StringRes.email_hint);
            }
        }

        // Show the "Find and Add" section only for a keyword in search mode with email invites supported
        inviteSectionView.setVisibility(TextUtils.isEmpty(keyword) || !searchMode || !isEmailInviteSupported() || isPrivateMeetingInviteEnabled() ? View.GONE : View.VISIBLE);

        // Outside search mode the keyword field and the rows stay as they are.
        if (!searchMode) {
            return;
        }

        if (adapter != null) {
            adapter.clearItems();
        }

        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (inviteButton != null) {
            inviteButton.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }

        // Debounce: each change cancels the pending search and schedules a new one. For example,
        // typing "abc" quickly gives a single search for "abc" 800 ms after the last key.
        this.keyword = keyword;
        messageHandler.removeMessages(200);
        messageHandler.sendEmptyMessageDelayed(200, 800);
    }

    /**
     * Returns true, so the base fragment builds the view lazily through onCreateViewLazy.
     */
    protected boolean isLazyLoadEnabled() {
        return true;
    }

    /**
     * True unless the invite type is 5, 7, 21, 22, 23 or 24, or it is 28 without the create/edit
     * flag. For example, type 28 with "is_create_edit" true and type 0 (no arguments) both give
     * true.
     */
    private boolean isInviteEnabledType() {
        boolean ignored = !isInviteType21() &&
                !isSpecialInviteType() &&
                !isInviteType24() &&
                (!isInviteType28() || isCreateOrEdit());
        return ignored;
    }

    private boolean isCreateOrEdit() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return false;
        } else {
            return arguments.getBoolean("is_create_edit", false);
        }
    }

    /**
     * A filter counts as active only when the mask is exactly 1, 2, 4 or 8. Mask 15 and
     * combinations such as 3 use the inactive style, and combinations leave the header title
     * unchanged. Mask 2 shows the available-clients title when availableClientOnly is set.
     */
    protected void updateFilterBar() {
        boolean isFiltered = true;
        setInfoVisible(true);
        if (contactFilterType == 15) {
            isFiltered = false;
            headerTitle.setText(StringRes.filter_all);
        } else if (contactFilterType == 1) {
            headerTitle.setText(StringRes.filter_internal);
        } else if (contactFilterType == 4) {
            headerTitle.setText(StringRes.filter_teams);
        } else if (contactFilterType == 8) {
            headerTitle.setText(StringRes.filter_client_groups);
        } else if (contactFilterType == 2) {
            if (availableClientOnly) {
                headerTitle.setText(StringRes.filter_available_clients);
            } else {
                headerTitle.setText(StringRes.filter_clients);
            }
        } else {
            isFiltered = false;
        }

        if (isFiltered) {
            int filterIndicatorOrange = ThemeUtils.getThemeColor(getContext(), ColorRes.filter_active_color, 0);
            // LightingColorFilter multiplies the RGB channels by zero (the multiplier's RGB is 0)
            // and then adds the given color. This recolors the drawable solid in the theme color
            // while keeping its alpha.
            LightingColorFilter filter = new LightingColorFilter(0xFF000000, filterIndicatorOrange);
            filterText.setTextColor(filterIndicatorOrange);
            filterBadge.setTextColor(filterIndicatorOrange);
            filterBadge.setVisibility(View.VISIBLE);
            filterBadge.setText("1");
            Drawable[] drawables = filterText.getCompoundDrawables();
            Drawable bg = ApplicationDelegate.getDrawable2(DrawableResources.filter_active_background);
            int backgroundColor = ThemeUtils.getThemeColor(getContext(), ColorRes.filter_active_background_color, 0);
            bg.setColorFilter(new LightingColorFilter(0xFF000000, backgroundColor));
            filterContainer.setBackground(bg);
            // Index 2 of getCompoundDrawables is the right-hand drawable. Bounds are set before it
            // is put back, because setCompoundDrawables uses the bounds as given.
            if (drawables != null && drawables[2] != null) {
                Drawable arrow = drawables[2];
                int size = ApplicationDelegate.getDimensionPixelSize2(DimenIds.filter_icon_size);
                arrow.setBounds(0, 0, size, size);
                arrow.setColorFilter(filter);
                filterText.setCompoundDrawables(null, null, arrow, null);
            }
        } else {
            int filterCanFilterTextGray = ThemeUtils.getThemeColor(getContext(), ColorRes.filter_inactive_color, 0);
            LightingColorFilter filter = new LightingColorFilter(0xFF000000, filterCanFilterTextGray);
            filterText.setTextColor(filterCanFilterTextGray);
            Drawable arrow = ApplicationDelegate.getDrawable2(DrawableResources.filter_arrow);
            arrow.setColorFilter(filter);
            int size = ApplicationDelegate.getDimensionPixelSize2(DimenIds.filter_icon_size);
            arrow.setBounds(0, 0, size, size);
            filterText.setCompoundDrawables(null, null, arrow, null);
            filterBadge.setVisibility(View.GONE);
            filterContainer.setBackground(null);
        }
    }

    /**
     * Passed to adapter.setSelectionMode in onCreateViewLazy, and a subclass can override it.
     */
    public int getMaxSelectCount() {
        return -1; //unlimited
    }

    /**
     * Used as a method reference in setListItems, so the posted presence query runs once layout is
     * done.
     */
    private void refreshPresence() {
        queryVisiblePresence();
    }

    /**
     * Does nothing for a null group. Otherwise it starts the team profile screen built by
     * createIntent with false as its third argument.
     */
    private void openTeamProfile(Group team) {
        if (team != null) {
            Intent intent = TeamProfileDetailsActivity.createIntent(getHostActivity(), team, false);
            startActivity(intent);
        }
    }
}
