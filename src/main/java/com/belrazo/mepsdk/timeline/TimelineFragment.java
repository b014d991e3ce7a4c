/*
 * Builds the timeline screen as one RecyclerView. A single ConcatAdapter stacks a search/filter
 * row, a meetings list, an empty-state header and either chat lists or expandable section lists,
 * depending on the current mode (100, 200, 300 or 400). User input goes to the presenter: typed
 * queries after a 500 ms pause, filter changes, mode picks, meeting and chat actions. The
 * presenter calls back through the TimelineListView methods, mainly onModeDataUpdated, and the
 * fragment then swaps child adapters in and out of the ConcatAdapter. Lifecycle callbacks keep the
 * presenter attached, visible and destroyed in step with the fragment and its view.
 */
package com.belrazo.mepsdk.timeline;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.HomeFabHelper;
import com.belrazo.mepsdk.widget.MXRecyclerView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import app.timeline.filter.BaseSearchState;
import app.timeline.filter.ChatActionListener;
import app.timeline.filter.ChatSearchState;
import app.timeline.filter.ChatSelectListener;
import app.timeline.filter.ExpandableSection;
import app.timeline.filter.FilterData;
import app.timeline.filter.FilterResultContract;
import app.timeline.filter.FilterSearchAdapter;
import app.timeline.filter.FilteredResultsState;
import app.timeline.filter.HeaderAdapter;
import app.timeline.filter.SearchHeaderAdapter;
import app.timeline.filter.StatusMessageAdapter;
import app.timeline.filter.TimelineListView;
import app.timeline.filter.TimelineView;

import app.util4.BinderOpener;
import app.util4.SnackbarUtils;

import app.model.UserBinder;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClient;
import app.res.MepClientInternal;
import app.res.StringRes;

import app.meet3.GlobalSearchInteractor;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.UserMeetsInteractor;

import app.util5.MeetUtil;
import app.util5.PromptState;

import app.sync.SessionManager;
import app.core.TermsManager;
import app.kit.ApplicationDelegate;
import app.ui.base.BaseViewFragment;
import app.ui.listener.Callback;
import app.branding.OrgBranding;
import app.meet.impl.MeetSessionInfo;
import app.chat.live.MepClientDelegate;
import call.CallInfo;

public final class TimelineFragment extends BaseViewFragment implements TimelineListView, SearchView.OnQueryTextListener {

    private static final String KEY_EMBEDDABLE_FRAGMENT = "embeddable_fragment";
    private static final String KEY_SHOW_TABS = "show_tabs";
    private static final String TAG = "TimelineFragment";

    /**
     * Adds one for the unread filter, plus one for each member-type or conversation-type box left
     * unchecked, but only while that group is enabled. Example: unread on, member types enabled
     * with only client unchecked, conversation types enabled with direct and flow unchecked gives
     * 1 + 1 + 2 = 4.
     */
    private static int countActiveFilters(FilterData filterData) {
        int count = filterData.isUnreadChecked() ? 1 : 0;
        if (filterData.isMemberTypeEnabled()) {
            if (!filterData.isClientChecked()) {
                count++;
            }
            if (!filterData.isInternalChecked()) {
                count++;
            }
        }
        if (filterData.isConversationTypeEnabled()) {
            if (!filterData.isDirectChecked()) {
                count++;
            }
            if (!filterData.isGroupChecked()) {
                count++;
            }
            if (!filterData.isFlowChecked()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Used by the empty-state header in non-chat modes, so tapping it switches back to chat mode
     * 100.
     */
    private final View.OnClickListener chatModeClickListener = view -> onChatModeClicked(view);

    /**
     * Long-pressing a chat hands it to the presenter's filter listener; a plain tap opens that
     * chat's settings screen.
     */
    private final ChatActionListener memberActionListener = new ChatActionListener() {

        @Override
        public void onChatLongClicked(ChatWrapper chatWrapper) {
            TimelineFragment.this.presenter.setFilterListener(chatWrapper);
        }

        @Override
        public void onChatClicked(ChatWrapper chat) {
            TimelineFragment.this.openChatSettings(chat.getSession());
        }
    };

    /**
     * Listener in effect until setListener replaces it. It also handles meeting joins that
     * onDismissItem forwards from the meetings list.
     */
    private final TimelineActionListener defaultListener = new 

        TimelineActionListener() {

            @Override
            public void onJoinClicked(UserBinder binder) {
                // An app-supplied join callback takes precedence; when one is set, it alone
                // handles the join and none of the checks below run.
                Callback<CallInfo> joinMeetListener = ((MepClientDelegate) MepClient
                        .getClientDelegate()).getJoinMeetListener();
                if (joinMeetListener != null) {
                    Log.i(TAG, "Click join button: notify callback");
                    joinMeetListener.onEvent(null, new MeetSessionInfo(binder));
                    return;
                }
                // Only one meeting may run at a time, so a second join just shows the status
                // toast.
                if (MeetManager.isMeetInProgress()) {
                    MeetUtil.showMeetStatusToast(true);
                    return;
                }
                MeetUtil.showBinderPicker(binder);
                // Vendor service type 1 opens the vendor join URL. Other binders go to
                // BinderOpener first, and only when it returns false is the binder's call flag
                // used to pick between removeMember and addMember.
                if (binder.getVendorServiceType() == 1) {
                    Log.d(TAG, "onMeetJoinClicked: join zoom meeting");
                    UiUtils.launchZoomUrl(requireContext(), binder.getVendorJoinMeetUrl(), true);
                } else if (BinderOpener.openUserBinder(binder, getContext())) {
                } else {
                    if (binder.isMxCallFlagOn()) {
                        TimelineFragment.this.presenter.removeMember(binder);
                    } else {
                        TimelineFragment.this.presenter.addMember(binder);
                    }
                }
            }

            @Override
            public void onOpenChat(UserBinder binder) {
                // The search text is cleared 500 ms later through the shared handler, so a cancel
                // on that handler before then also drops the clearing.
                new OpenChat(TimelineFragment.this.getHostActivity(), null).open(binder);
                TimelineFragment.this.scheduleSearchClear();
            }

            @Override
            public void onDataReady() {
            }

            @Override
            public void onDataPending() {
            }
        };

    /**
     * Used by the empty-state header whenever a filter or query hides every result. It cancels any
     * pending debounced search, empties the query and resets the filter. It then reruns the search
     * with an empty key so the unfiltered list comes back.
     */
    private final View.OnClickListener clearSearchListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            TimelineFragment.this.handler.removeCallbacksAndMessages(null);
            TimelineFragment.this.searchAdapter.clearQuery();
            FilterData filterData = TimelineFragment.this.presenter.getFilter();
            filterData.reset();
            TimelineFragment.this.presenter.setFilter(filterData);
            TimelineFragment.this.presenter.setItemFlag("", false);
        }
    };

    /**
     * Chat taps go to the current TimelineActionListener; when setListener has been given null,
     * taps do nothing.
     */
    private final ChatSelectListener chatClickListener = new 

        ChatSelectListener() {

            @Override
            public void onChatSelected(ChatWrapper chat) {
                Log.d(TimelineFragment.TAG, "onChatClicked, {}", chat);
                if (TimelineFragment.this.listener != null) {
                    TimelineFragment.this.listener.onOpenChat(chat.getSession());
                }
            }
        };

    /**
     * Holds the plain chat list shown in mode 100 when there is no search key.
     */
    private final ChatListAdapter chatAdapter = new ChatListAdapter(this.chatClickListener, this.memberActionListener);

    private final HeaderAdapter chatHeader = new HeaderAdapter(StringRes.title_matches_header);

    private final HeaderAdapter chatSearchHeader = new HeaderAdapter(StringRes.member_matches_header);

    /**
     * The two search adapters hold title matches and member matches for a query; only the member
     * list grows when more pages load.
     */
    private final ChatListAdapter searchChatAdapter = new ChatListAdapter(this.chatClickListener, this.memberActionListener);

    private FilterSearchAdapter searchAdapter;

    private final ChatListAdapter searchMemberAdapter = new ChatListAdapter(this.chatClickListener, this.memberActionListener);

    /**
     * Footer row that is present only while a load-more request is pending: the scroll listener
     * adds it and onChatSearchDataUpdated removes it.
     */
    private final SearchHeaderAdapter loadMoreItem = new SearchHeaderAdapter();

    /**
     * Section adapters keyed by section key. The map's insertion order matches the order they were
     * appended to groupAdapter, so they can be removed and rebuilt together.
     */
    private final LinkedHashMap<String, ChatSectionAdapter> chatItems = new LinkedHashMap<>();

    /**
     * Empty-state header, shown only when the current results are empty.
     */
    private final StatusMessageAdapter actionHeader = new StatusMessageAdapter();

    private TimelineAdapter meetAdapter;

    /**
     * The root adapter set on the RecyclerView. Its child order is the on-screen order, and every
     * method below edits it by removing and appending children.
     */
    private ConcatAdapter groupAdapter;

    /**
     * Created with the fragment and outlives its view: it is attached in onViewCreated, detached
     * in onDestroyView and destroyed in onDestroy.
     */
    private final TimelineView presenter = new MeetListPresenter(TermsManager.getInstance().newFileService(), ListenerRegistry.INSTANCE, BinderEventRegistry.INSTANCE, new GlobalSearchInteractor(), new UserMeetsInteractor());

    private ProgressBar progressBar;

    private MXRecyclerView recyclerView;

    private HomeFabHelper landingHelper;

    private FloatingActionButton floatingButton;

    /**
     * Can be set to null through setListener; every use checks for null first.
     */
    private TimelineActionListener listener = this.defaultListener;

    /**
     * Combines three inputs into one visibility answer: resumed or paused, hidden or shown, and
     * the user-visible hint. Each lifecycle callback updates one input and passes shouldShow() to
     * the presenter.
     */
    private final PromptState visibilityState = new PromptState();

    private View headerView;

    private TextView titleView;

    private AppCompatImageView arrowView;

    /**
     * Registered in a field initializer so the launcher exists before the fragment is created. The
     * filter screen's result comes back through onFilterResult.
     */
    private final ActivityResultLauncher<FilterData> filterLauncher = 

        registerForActivityResult(new FilterResultContract(), filterData -> onFilterResult(filterData));

    /**
     * Kept so a listener set before the view exists can be handed to the HomeFabHelper once
     * onViewCreated builds it.
     */
    private HomeFabHelper.FabListener landingCallback;

    // Runs the debounced search with the current query.
    private final Handler handler = new Handler(Looper.getMainLooper()) {

        // Each message sent here runs one search with whatever query the search row holds when the
        // delay ends. The same handler also runs the delayed clearSearchField runnable, so
        // removeCallbacksAndMessages(null) cancels both kinds of pending work.
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            TimelineFragment.this.presenter.setItemFlag(TimelineFragment.this.searchAdapter.getQuery(), false);
        }
    };

    /**
     * Embeddable mode wraps contexts and inflaters in the organization theme; a fragment created
     * without arguments is treated as not embeddable.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean(KEY_EMBEDDABLE_FRAGMENT, false);
    }

    /**
     * Each menu item's id is its index into the modes list, so item 2 maps back to mode 300.
     */
    private boolean onModeMenuItemSelected(List list, MenuItem menuItem) {
        setMode((Integer) list.get(menuItem.getItemId()));
        return true;
    }

    /**
     * Turns the header arrow back down; showModeMenu turned it up when opening the menu.
     */
    private void onModeMenuDismissed(PopupMenu popupMenu) {
        this.arrowView.setRotation(0.0f);
    }

    /**
     * Lists up to four modes. Index 2 appears only when mode 300 is available and the user cannot
     * manage org users; index 3 appears only when mode 400 is available. The current mode, read
     * from presenter.getItemCount(), gets a check mark. Example: a current value of 200 has index
     * 1, so the second item reads "✓ " plus its title.
     */
    private void showModeMenu(Context context, boolean canManageOrgUsers, View view) {
        int i = 0;
        boolean mode300Available = SessionManager.getInstance().getMessageCache().getGroup().isMode300Available();
        boolean mode400Available = SessionManager.getInstance().getMessageCache().getGroup().isMode400Available();
        final String[] titles = {getString(StringRes.mode_chats), getString(StringRes.mode_200), getString(StringRes.mode_300), getString(StringRes.mode_400)};
        final List modes = Arrays.asList(100, 200, 300, 400);
        int indexOf = modes.indexOf(this.presenter.getItemCount());
        PopupMenu popupMenu = new PopupMenu(context, view);
        while (i < 4) {
            if ((i != 2 || mode300Available && !canManageOrgUsers) && (i != 3 || mode400Available)) {
                if (i == indexOf) {
                    popupMenu.getMenu().add(0, i, 0, "\u2713 " + titles[i]);
                } else {
                    popupMenu.getMenu().add(0, i, 0, titles[i]);
                }
            }
            i++;
        }
        popupMenu.setOnMenuItemClickListener(item -> onModeMenuItemSelected(modes, item));
        popupMenu.setOnDismissListener(menu -> onModeMenuDismissed(menu));
        this.arrowView.setRotation(180.0f);
        popupMenu.show();
    }

    /**
     * A null clearOnClick leaves the header without a click action, TRUE makes a tap clear the
     * search and filter, and FALSE makes a tap switch to chat mode. The header is appended once
     * and, if already present, only refreshed.
     */
    private void updateHeader(int titleRes, int messageRes, Boolean clearOnClick) {
        this.actionHeader.setContent(titleRes, messageRes, clearOnClick == null ? null : clearOnClick != null && clearOnClick ? this.clearSearchListener : this.chatModeClickListener);
        this.actionHeader.notifyDataSetChanged();
        if (!this.groupAdapter.getAdapters().contains(this.actionHeader)) {
            this.groupAdapter.addAdapter(this.actionHeader);
        }
    }

    private void hideHeader() {
        this.groupAdapter.removeAdapter(this.actionHeader);
    }

    /**
     * The delay lets a chat that is being opened appear before the search text is cleared.
     */
    private void scheduleSearchClear() {
        this.handler.postDelayed(() -> clearSearchField(), 500L);
    }

    /**
     * Rebuilds all section adapters from the new state. For updates the user did not start, each
     * section first copies the expanded flag of the existing adapter with the same key, so a
     * background refresh keeps the user's open or closed sections. New sections, or user-driven
     * updates, keep the state's own flag.
     */
    private void onSectionDataUpdated(FilteredResultsState filteredResultsState) {
        Log.d(TAG, "onModeDataUpdated, key={}, size={}", filteredResultsState.getSearchKey(), Integer.valueOf(filteredResultsState.getItems().size()));
        if (!filteredResultsState.isUpdateByUser()) {
            for (String key : filteredResultsState.getItems().keySet()) {
                ExpandableSection expandableSection = filteredResultsState.getItems().get(key);
                if (expandableSection != null) {
                    ChatSectionAdapter sectionAdapter = this.chatItems.get(key);
                    if (sectionAdapter != null) {
                        expandableSection.setExpanded(sectionAdapter.getItemData().isExpanded());
                    }
                }
            }
        }
        // Old section adapters are dropped before the map is cleared; clearing first would leave
        // them in groupAdapter with nothing left to find them by.
        for (ChatSectionAdapter oldAdapter : this.chatItems.values()) {
            this.groupAdapter.removeAdapter(oldAdapter);
        }
        this.chatItems.clear();
        for (String key : filteredResultsState.getItems().keySet()) {
            ExpandableSection section = filteredResultsState.getItems().get(key);
            if (section != null) {
                ChatSectionAdapter newAdapter = new ChatSectionAdapter(section, filteredResultsState.getSearchKey(), this.chatClickListener, this.memberActionListener);
                this.groupAdapter.addAdapter(newAdapter);
                this.chatItems.put(key, newAdapter);
            }
        }
    }

    /**
     * Plain chat list with no query: all search-only adapters and the load-more footer are
     * removed, and the chat list is appended once.
     */
    private void onChatDataUpdated(ChatSearchState chatSearchState) {
        Log.d(TAG, "onModeDataUpdated[Chat]: size={}", Integer.valueOf(chatSearchState.getChats().size()));
        this.chatAdapter.submitChats(chatSearchState.getChats(), null);
        this.chatAdapter.notifyDataSetChanged();
        this.groupAdapter.removeAdapter(this.chatHeader);
        this.groupAdapter.removeAdapter(this.searchChatAdapter);
        this.groupAdapter.removeAdapter(this.chatSearchHeader);
        this.groupAdapter.removeAdapter(this.searchMemberAdapter);
        this.groupAdapter.removeAdapter(this.loadMoreItem);
        if (!this.groupAdapter.getAdapters().contains(this.chatAdapter)) {
            this.groupAdapter.addAdapter(this.chatAdapter);
        }
    }

    /**
     * For a load-more result, only member matches are appended. itemCount is read before appending
     * so the insert starts at the old end: 20 rows plus 10 new ones notifies positions 20 to 29. A
     * new query replaces both title and member results instead.
     */
    private void onChatSearchDataUpdated(ChatSearchState chatSearchState) {
        Log.d(TAG, "onModeDataUpdated[ChatSearch]: key={}, title={}, member={}, loadMore={}", chatSearchState.getSearchKey(), Integer.valueOf(chatSearchState.getChats().size()), Integer.valueOf(chatSearchState.getMemberMatchedChats().size()), Boolean.valueOf(chatSearchState.isLoadMore()));
        int itemCount = this.searchMemberAdapter.getItemCount();
        if (chatSearchState.isLoadMore()) {
            this.searchMemberAdapter.appendChats(chatSearchState.getMemberMatchedChats());
            this.searchMemberAdapter.notifyItemRangeInserted(itemCount, chatSearchState.getMemberMatchedChats().size());
        } else {
            this.searchChatAdapter.submitChats(chatSearchState.getChats(), chatSearchState.getSearchKey());
            this.searchChatAdapter.notifyDataSetChanged();
            this.searchMemberAdapter.submitChats(chatSearchState.getMemberMatchedChats(), chatSearchState.getSearchKey());
            this.searchMemberAdapter.notifyDataSetChanged();
        }
        // The adapter list is read before the removals below, so contains() checks reflect the
        // state at the start of this update.
        List adapters = this.groupAdapter.getAdapters();
        this.groupAdapter.removeAdapter(this.chatAdapter);
        this.groupAdapter.removeAdapter(this.loadMoreItem);
        // Each header is appended before its list so it sits above it. A section with no rows
        // loses both its header and its list.
        if (this.searchChatAdapter.getItemCount() > 0) {
            if (!adapters.contains(this.chatHeader)) {
                this.groupAdapter.addAdapter(this.chatHeader);
            }
            if (!adapters.contains(this.searchChatAdapter)) {
                this.groupAdapter.addAdapter(this.searchChatAdapter);
            }
        } else {
            this.groupAdapter.removeAdapter(this.chatHeader);
            this.groupAdapter.removeAdapter(this.searchChatAdapter);
        }
        if (this.searchMemberAdapter.getItemCount() > 0) {
            if (!adapters.contains(this.chatSearchHeader)) {
                this.groupAdapter.addAdapter(this.chatSearchHeader);
            }
            if (!adapters.contains(this.searchMemberAdapter)) {
                this.groupAdapter.addAdapter(this.searchMemberAdapter);
            }
        } else {
            this.groupAdapter.removeAdapter(this.chatSearchHeader);
            this.groupAdapter.removeAdapter(this.searchMemberAdapter);
        }
    }

    /**
     * Choosing the mode already shown does nothing. Otherwise the title is updated, any pending
     * search is cancelled, the query is cleared, and the previous mode's adapters are removed
     * before the presenter is told the new mode. Values other than 200, 300 and 400 get the bare
     * timeline title. titleView is assigned only in getHeaderView, so that must have run first.
     */
    private void setMode(int mode) {
        String string;
        int currentMode = this.presenter.getItemCount();
        if (currentMode == mode) {
            return;
        }
        if (mode == 200) {
            string = getString(StringRes.timeline_title) + " / " + getString(StringRes.mode_200);
        } else if (mode == 300) {
            string = getString(StringRes.timeline_title) + " / " + getString(StringRes.mode_300);
        } else if (mode != 400) {
            string = getString(StringRes.timeline_title);
        } else {
            string = getString(StringRes.timeline_title) + " / " + getString(StringRes.mode_400);
        }
        this.titleView.setText(string);
        this.handler.removeCallbacksAndMessages(null);
        this.searchAdapter.clearQuery();
        // Only chat mode 100 uses the chat and search adapters, so they are removed only when
        // leaving it.
        if (currentMode == 100) {
            this.groupAdapter.removeAdapter(this.chatAdapter);
            this.groupAdapter.removeAdapter(this.chatHeader);
            this.groupAdapter.removeAdapter(this.searchChatAdapter);
            this.groupAdapter.removeAdapter(this.chatSearchHeader);
            this.groupAdapter.removeAdapter(this.searchMemberAdapter);
            this.groupAdapter.removeAdapter(this.loadMoreItem);
        }
        for (ChatSectionAdapter sectionAdapter : this.chatItems.values()) {
            this.groupAdapter.removeAdapter(sectionAdapter);
        }
        this.chatItems.clear();
        this.presenter.setPageCount(mode);
    }

    /**
     * As with joins, an app-supplied callback takes the whole action. Vendor type 1 first sends
     * the invitation to the workspace, then opens the start URL. For all other binders the item is
     * removed at once when confirmEarlyStart returns false; when it returns true, removal waits
     * for its dialog callback.
     */
    private void startMeet(MeetWrapper meetWrapper) {
        Log.d(TAG, "handleStartMeet: ");
        Callback<CallInfo> joinMeetListener = ((MepClientDelegate) MepClient.getClientDelegate()).getJoinMeetListener();
        UserBinder binder = meetWrapper.getBinder();
        if (joinMeetListener != null) {
            Log.i(TAG, "Click start button: notify callback");
            joinMeetListener.onEvent(null, new MeetSessionInfo(binder));
        } else if (binder.getVendorServiceType() == 1) {
            Log.d(TAG, "handleStartMeet: start zoom meeting");
            MeetUtil.sendZoomInvitationToWorkspace(requireContext(), binder.getMeetOriginalBoardId(), binder.getVendorJoinMeetUrl(), null);
            UiUtils.launchZoomUrl(requireContext(), binder.getVendorStartMeetUrl(), false);
        } else if (!MeetUtil.confirmEarlyStart(binder, getContext(),
                (dialogInterface, which) -> onStartMeetConfirmed(meetWrapper, dialogInterface, which))) {
            this.presenter.removeItem(meetWrapper);
        }
    }

    private void onStartMeetConfirmed(MeetWrapper meetWrapper, DialogInterface dialogInterface, int which) {
        this.presenter.removeItem(meetWrapper);
    }

    private void onChatModeClicked(View view) {
        setMode(100);
    }

    /**
     * Packs both flags into the arguments so they survive fragment re-creation. The show-tabs flag
     * is only stored here.
     */
    public static Fragment newInstance(boolean showTabs, boolean embeddable) {
        TimelineFragment timelineFragment = new TimelineFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_SHOW_TABS, showTabs);
        bundle.putBoolean(KEY_EMBEDDABLE_FRAGMENT, embeddable);
        timelineFragment.setArguments(bundle);
        return timelineFragment;
    }

    @Override
    public void showItems(ArrayList<MeetWrapper> meets) {
        this.meetAdapter.setItems(meets);
        this.meetAdapter.notifyDataSetChanged();
    }

    @Override
    public void setTotalCount(int messageRes) {
        View anchor;
        if (getHostActivity() != null) {
            anchor = getHostActivity().findViewById(IdRes.snackbar_anchor);
        } else {
            anchor = null;
        }
        View view = anchor;
        if (view == null) {
            view = this.recyclerView;
        }
        SnackbarUtils.showStringResAtBottom(view, messageRes, 0);
    }

    @Override
    public void showToast(String message) {
    }

    @Override
    public void showSubtitle(String message) {
        MXAlertDialog.showMessage(ApplicationDelegate.getContext(), message, null);
    }

    @Override
    public void showTitle(String title) {
        Bundle bundle = new Bundle();
        Navigator.navigateToLiveMeet(getContext(), bundle);
    }

    @Override
    public void showProgress() {
        // 0 and 8 are View.VISIBLE and View.GONE.
        this.progressBar.setVisibility(0);
    }

    @Override
    public void hideProgress() {
        this.progressBar.setVisibility(8);
    }

    @Override
    public void openItem(CallInfo callInfo, Bundle bundle) {
        Navigator.navigateToAudioCall(getHostActivity(), callInfo, bundle);
    }

    @Override
    public void onModeDataUpdated(BaseSearchState baseSearchState, boolean dataReady) {
        FilterSearchAdapter filterSearchAdapter = this.searchAdapter;
        if (filterSearchAdapter != null) {
            filterSearchAdapter.setFilterCount(countActiveFilters(baseSearchState.getFilterData()));
            this.searchAdapter.notifyDataSetChanged();
        }
        // With no search key the meetings list returns: at position 0 for admins, whose root
        // adapter has no search row, otherwise at 1, just after the search row.
        if (baseSearchState.hasSearchKey()) {
            this.groupAdapter.removeAdapter(this.meetAdapter);
        } else if (!this.groupAdapter.getAdapters().contains(this.meetAdapter)) {
            if (MyProfileInteractorImpl.isAdminUser()) {
                this.groupAdapter.addAdapter(0, this.meetAdapter);
            } else {
                this.groupAdapter.addAdapter(1, this.meetAdapter);
            }
        }
        if (baseSearchState instanceof ChatSearchState) {
            if (baseSearchState.hasSearchKey()) {
                ChatSearchState chatSearchState = (ChatSearchState) baseSearchState;
                onChatSearchDataUpdated(chatSearchState);
                // A load-more page ends here; the header and listener state from the first page
                // stay as they are.
                if (chatSearchState.isLoadMore()) {
                    return;
                }
            } else {
                onChatDataUpdated((ChatSearchState) baseSearchState);
            }
        } else if (baseSearchState instanceof FilteredResultsState) {
            onSectionDataUpdated((FilteredResultsState) baseSearchState);
        }
        // Empty-state choice, for example: mode 100 with a query but no matches and no filter
        // exclusion shows the no-search-results text with no tap action. In other modes any filter
        // or query match failure shows a header whose tap clears the search. A truly empty
        // non-chat mode shows a header whose tap switches to chat mode.
        if (!baseSearchState.isEmpty()) {
            hideHeader();
        } else if (this.presenter.getItemCount() == 100) {
            if (baseSearchState.isFilteredOut()) {
                updateHeader(StringRes.no_results_title, StringRes.status_message, Boolean.TRUE);
            } else if (baseSearchState.hasSearchKey()) {
                updateHeader(StringRes.no_results_title, StringRes.no_search_results_message, null);
            } else {
                updateHeader(StringRes.empty_title, StringRes.no_chats_message, null);
            }
        } else if (baseSearchState.isFilteredOut() || baseSearchState.hasSearchKey()) {
            updateHeader(StringRes.no_results_title, StringRes.status_message, Boolean.TRUE);
        } else {
            updateHeader(StringRes.empty_title, StringRes.status_message, Boolean.FALSE);
        }
        // Exactly one of onDataReady or onDataPending is called per update, unless a load-more
        // page returned early above.
        TimelineActionListener timelineActionListener = this.listener;
        if (timelineActionListener != null) {
            if (dataReady) {
                Log.d(TAG, "onModeDataUpdated: data ready");
                this.listener.onDataReady();
                return;
            }
            timelineActionListener.onDataPending();
        }
    }

    /**
     * A null result, such as when the filter screen closes without one, leaves the current filter
     * unchanged.
     */
    private void onFilterResult(FilterData filterData) {
        if (filterData != null) {
            this.presenter.setFilter(filterData);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d(TAG, "onCreate");
        Context context = requireContext();
        if (isEmbeddable()) {
            context = new ContextThemeWrapper(context, OrgBranding.getInstance().getThemeRes(context));
        }
        this.searchAdapter = new FilterSearchAdapter(context, this, this.filterClickListener);
        this.meetAdapter = new TimelineAdapter(context, this.meetActionListener);
        if (MyProfileInteractorImpl.isAdminUser()) {
            this.groupAdapter = new ConcatAdapter();
        } else {
            this.groupAdapter = new ConcatAdapter(this.searchAdapter, this.meetAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        LayoutInflater themedInflater;
        Context context = requireContext();
        if (isEmbeddable()) {
            int themeRes = OrgBranding.getInstance().getThemeRes(requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", Integer.valueOf(themeRes));
            themedInflater = layoutInflater.cloneInContext(new ContextThemeWrapper(context, themeRes));
        } else {
            themedInflater = layoutInflater;
        }
        return themedInflater.inflate(LayoutRes.fragment_timeline, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.presenter.destroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        this.handler.removeCallbacksAndMessages(null);
        this.presenter.detachView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(TAG, "onHiddenChanged: " + hidden);
        if (!(getHostActivity() == null)) {
            this.visibilityState.setDismissed(hidden);
            this.presenter.setVisible(this.visibilityState.shouldShow());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        this.visibilityState.setAllowed(false);
        this.presenter.setVisible(this.visibilityState.shouldShow());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        this.searchAdapter.clearSearchFocus();
        this.visibilityState.setAllowed(true);
        this.presenter.setVisible(this.visibilityState.shouldShow());
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        Log.d(TAG, "onViewCreated");
        this.landingHelper = new HomeFabHelper(requireActivity(), view);
        if (this.landingCallback != null) {
            this.landingHelper.setFabListener(this.landingCallback);
        }
        this.landingHelper.reInitFeatures();
        this.floatingButton = (FloatingActionButton) view.findViewById(IdRes.fab);
        this.landingHelper.setFabFeatures(this.floatingButton, true);
        boolean isAnyFeatureEnabled = this.landingHelper.isAnyFeatureEnabled();
        if (isAnyFeatureEnabled) {
            Log.d(TAG, "onViewCreated: called from app");
            this.floatingButton.show();
        } else {
            this.floatingButton.hide();
        }
        this.progressBar = (ProgressBar) view.findViewById(IdRes.progress_bar);
        this.recyclerView = (MXRecyclerView) view.findViewById(IdRes.timeline_list);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.recyclerView.setAdapter(this.groupAdapter);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                TimelineFragment.this.searchAdapter.clearSearchFocus();
                if (TimelineFragment.this.presenter.getItemCount() == 100 && !TimelineFragment.this.searchAdapter.getQuery().isEmpty()) {
                    switch (newState) {
                        // State 0 is RecyclerView.SCROLL_STATE_IDLE.
                        case 0:
                            // Reached the end of the search results: load the next page.
                            if (linearLayoutManager.findLastVisibleItemPosition() == linearLayoutManager.getItemCount() - 1 && !TimelineFragment.this.groupAdapter.getAdapters().contains(TimelineFragment.this.loadMoreItem)) {
                                // While the footer is present, further idle scrolls at the bottom
                                // send no duplicate request; the footer is removed when the next
                                // page arrives.
                                TimelineFragment.this.groupAdapter.addAdapter(TimelineFragment.this.loadMoreItem);
                                TimelineFragment.this.presenter.setItemFlag(TimelineFragment.this.searchAdapter.getQuery(), true);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
            }
        });
        this.presenter.attachView(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint: " + isVisibleToUser);
        if (!(getHostActivity() == null)) {
            this.visibilityState.setEnabled(isVisibleToUser);
            this.presenter.setVisible(this.visibilityState.shouldShow());
        }
    }

    public int getRecyclerViewId() {
        return IdRes.timeline_list;
    }

    /**
     * Inflated once and cached; later calls return the same view whatever context they pass.
     * Whether the user can manage org users is read once here and fixed for the menus this header
     * opens.
     */
    public View getHeaderView(Context context) {
        Context themedContext;
        if (this.headerView == null) {
            if (isEmbeddable()) {
                themedContext = new ContextThemeWrapper(context, OrgBranding.getInstance().getThemeRes(context));
            } else {
                themedContext = context;
            }
            this.headerView = LayoutInflater.from(themedContext).inflate(LayoutRes.timeline_header, null, false);
            this.titleView = (TextView) this.headerView.findViewById(IdRes.header_title);
            this.arrowView = (AppCompatImageView) this.headerView.findViewById(IdRes.header_arrow);
            final boolean canManageOrgUsers = MyProfileInteractorImpl.canManageOrgUsers();
            this.headerView.setOnClickListener(view -> showModeMenu(context, canManageOrgUsers, view));
        }
        return this.headerView;
    }

    /**
     * Applied at once if the FAB helper exists, otherwise kept for onViewCreated.
     */
    public void setLandingCallback(HomeFabHelper.FabListener fabListener) {
        this.landingCallback = fabListener;
        HomeFabHelper homeFabHelper = this.landingHelper;
        if (homeFabHelper != null) {
            homeFabHelper.setFabListener(fabListener);
        }
    }

    /**
     * A null binder leaves the current highlight unchanged.
     */
    public void setSelectedProject(UserBinder binder) {
        Log.d(TAG, "setSelectedProject: ");
        if (binder != null) {
            this.chatAdapter.setHighlightedChat(binder.getBinderId());
        }
    }

    public void setListener(TimelineActionListener timelineActionListener) {
        this.listener = timelineActionListener;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        this.handler.removeCallbacksAndMessages(null);
        this.searchAdapter.clearSearchFocus();
        if (!TextUtils.isEmpty(query.trim())) {
            this.presenter.setItemFlag(query, false);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        this.handler.removeCallbacksAndMessages(null);
        if (TextUtils.isEmpty(query)) {
            this.presenter.setItemFlag(query, false);
        } else if (!TextUtils.isEmpty(query.trim())) {
            this.handler.sendMessageDelayed(new Message(), 500L);
        }
        return false;
    }

    /**
     * When the user can invite others, a tap just toggles the unread filter in place. Otherwise it
     * opens the full filter screen with the current filter.
     */
    private final View.OnClickListener filterClickListener = new 

        View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (MepClientInternal.canInviteUsers()) {
                    FilterData filterData = TimelineFragment.this.presenter.getFilter();
                    filterData.setUnreadChecked(!filterData.isUnreadChecked());
                    TimelineFragment.this.presenter.setFilter(filterData);
                    return;
                }
                TimelineFragment.this.filterLauncher.launch(TimelineFragment.this.presenter.getFilter());
            }
        };

    /**
     * Maps each meetings-list action to a presenter call. The start path goes through startMeet
     * and the join path through the current TimelineActionListener.
     */
    private final TimelineAdapter.TimelineListener meetActionListener = new TimelineAdapter.TimelineListener() {

        @Override
        public void onViewItem(MeetWrapper meetWrapper) {
            Log.d(TimelineFragment.TAG, "onMeetAcceptClicked, {}", meetWrapper);
            TimelineFragment.this.presenter.showItem(meetWrapper);
        }

        @Override
        public void onStartItem(MeetWrapper meetWrapper) {
            Log.d(TimelineFragment.TAG, "onMeetDeclineClicked, {}", meetWrapper);
            TimelineFragment.this.presenter.hideItem(meetWrapper);
        }

        @Override
        public void onDeleteItem(MeetWrapper meetWrapper) {
            Log.d(TimelineFragment.TAG, "onMeetStartClicked, {}", meetWrapper);
            TimelineFragment.this.startMeet(meetWrapper);
        }

        @Override
        public void onDismissItem(MeetWrapper meetWrapper) {
            Log.d(TimelineFragment.TAG, "onMeetJoinClicked, {}", meetWrapper);
            if (TimelineFragment.this.listener != null) {
                TimelineFragment.this.listener.onJoinClicked(meetWrapper.getBinder());
            }
        }

        @Override
        public void onSnoozeItem(MeetWrapper meetWrapper, long time) {
            Log.d(TimelineFragment.TAG, "onMeetRemindClicked, {} {}", meetWrapper, Long.valueOf(time));
            TimelineFragment.this.presenter.updateItemTime(meetWrapper, time);
        }

        @Override
        public void onStopItem(MeetWrapper meetWrapper) {
            Log.d(TimelineFragment.TAG, "onMeetDismissClicked, {}", meetWrapper);
            TimelineFragment.this.presenter.addItem(meetWrapper);
        }

        @Override
        public void onCancelItem(MeetWrapper meetWrapper) {
            UiUtils.exitFloating();
        }

        @Override
        public void onCollapseList() {
            TimelineFragment.this.recyclerView.smoothScrollToPosition(0);
        }
    };

    private void clearSearchField() {
        this.searchAdapter.clearQuery();
    }

    private void openChatSettings(UserBinder userBinder) {
        new OpenChatSetting(getContext(), null, true).execute(userBinder);
    }


    /**
     * Set through setListener to receive data-readiness events from onModeDataUpdated, chat taps
     * and meeting joins. onDataReady and onDataPending are called once per completed update.
     */
    public static interface TimelineActionListener {

        void onDataPending();

        void onDataReady();

        void onJoinClicked(UserBinder binder);

        void onOpenChat(UserBinder binder);
    }
}
