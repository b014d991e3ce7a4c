/*
 * Lets the user pick a set of channels and returns the picks to the calling activity. onCreate
 * seeds the selection from the arguments and builds the presenter. onViewCreated creates the
 * adapter and then attaches the view; the presenter then pushes channels through showChannels into
 * the adapter. The adapter filters those channels by search text and tab, and sorts them by
 * recency and then title. Taps toggle rows and the chips layout together, and the done item is
 * enabled only while the selection differs from the one passed in.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.ui.base.PresenterFragment;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.RoutingChannelRepo;
import app.meet3.WorkspaceListLoader;
import app.model.UserBinder;
import app.model.UserProfile;
import org.parceler.Parcels;
import res.AttrRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.sync.SessionManager;
import theme.ThemeUtils;
import app.util4.BoardMeetUtil;

public class SelectChannelFragment extends PresenterFragment<ChannelPresenter> implements ChannelView, TabLayout.OnTabSelectedListener, View.OnClickListener {
    public static final String TAG = SelectChannelFragment.class.getSimpleName();

    private MXSelectChannelLayout channelLayout;
    private RecyclerView recyclerView;
    private ChannelAdapter adapter;
    private Toolbar toolbar;
    private TabLayout tabLayout;

    private MenuItem searchItem;
    private MenuItem doneItem;

    /**
     * Seeded from the arguments in onCreate and changed by row and chip taps. Membership tests use
     * UserBinder.equals, so a channel rebuilt from the arguments matches a list row only as far as
     * equals treats them as the same.
     */
    private List<UserBinder> selectedChannels = new ArrayList<>();
    private int tabFilter = 1;  // 1 = all, 2 = internal, 4 = external
    /**
     * Written by the query listener before the debounced refresh and reset to empty on collapse;
     * applyFilter filters only while isSearching is true and this is non-empty.
     */
    private String searchQuery = "";
    private boolean isSearching = false;

    /**
     * A missing arguments bundle or a missing key both give false, and the presenter then skips
     * the workspace load.
     */
    private boolean isShowAcd() {
        Bundle bundle = getArguments();
        return bundle != null ? bundle.getBoolean("show_ACD", false) : false;
    }

    /**
     * Both caches are keyed by board id. The time cache is cleared whenever new channels arrive,
     * while the name cache is never cleared, so a channel whose title changes keeps its first
     * cached title for the life of the fragment.
     */
    HashMap<String, String> nameCache = new HashMap<>();
    HashMap<String, Long> timeCache = new HashMap<>();
    /**
     * Orders newest first by a cached time: the last feed timestamp when positive, otherwise the
     * updated time. For example, if A has a feed time of 200 and B has feed time 0 and updated
     * time 300, B's key is 300, so compare(A, B) returns 1 and B sorts first.
     */
    private Comparator<UserBinder> channelComparator = new Comparator<UserBinder>() {

        @Override
        public int compare(UserBinder userBinder, UserBinder userBinder2) {
            if (!timeCache.containsKey(userBinder.getBoardId())) {
                timeCache.put(userBinder.getBoardId(), userBinder.getLastFeedTimestamp() > 0 ?
                        userBinder.getLastFeedTimestamp() : userBinder.getUpdatedTime());
            }
            if (!timeCache.containsKey(userBinder2.getBoardId())) {
                timeCache.put(userBinder2.getBoardId(), userBinder2.getLastFeedTimestamp() > 0 ?
                        userBinder2.getLastFeedTimestamp() : userBinder2.getUpdatedTime());
            }
            // Unboxing cannot hit null here, because both keys were stored just above when
            // missing.
            long last1 = timeCache.get(userBinder.getBoardId());
            long last2 = timeCache.get(userBinder2.getBoardId());
            if (last1 > last2) {
                return -1;
            } else if (last1 < last2) {
                return 1;
            } else {
                // On equal times the titles break the tie. nameCache holds lowercased titles
                // written by applyFilter, while freshly built titles keep their case;
                // compareToIgnoreCase makes that mix harmless. A null title on either side counts
                // as equal.
                String name1, name2;
                if (nameCache.containsKey(userBinder.getBoardId())) {
                    name1 = nameCache.get(userBinder.getBoardId());
                } else {
                    name1 = BoardMeetUtil.buildMeetTitle(userBinder);
                }
                if (nameCache.containsKey(userBinder2.getBoardId())) {
                    name2 = nameCache.get(userBinder2.getBoardId());
                } else {
                    name2 = BoardMeetUtil.buildMeetTitle(userBinder2);
                }
                return name1 != null && name2 != null ? name1.compareToIgnoreCase(name2) : 0;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Also stored in the base class's contentView field.
        return contentView = inflater.inflate(LayoutRes.layout_select_channel, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing before adding makes the selection match the arguments exactly, with nothing
        // left from an earlier onCreate.
        selectedChannels.clear();
        List<UserBinder> initialChannels = getInitialChannels();
        selectedChannels.addAll(initialChannels);
        // The loader is subscribed under the profile title and handed to the presenter. The
        // presenter starts here but is attached only in onViewCreated, once the adapter exists.
        WorkspaceListLoader requests = new RoutingChannelRepo();
        requests.subscribeWorkspaces(MyProfileInteractorImpl.getInstance().getTitle(), null);
        presenter = new SelectChannelPresenter(SessionManager.getInstance().getSyncManager(), requests, isShowAcd());
        presenter.start(null);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(MenuRes.menu_search, menu);
        searchItem = menu.findItem(IdRes.searchItem).setVisible(true);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Keeps the search field always expanded; the close button and the plate background are
        // removed below so it shows as a bare text field.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView closeButton = (ImageView) searchView.findViewById(IdRes.search_close_btn);
        closeButton.setVisibility(View.GONE);
        closeButton.setImageDrawable(null);
        View searchBackground = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchBackground != null) {
            searchBackground.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.search_bar_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String queryText) {
                // debounce: filter 500 ms after the last change
                handler.removeCallbacksAndMessages(null);
                // The query is stored before the refresh is scheduled, so the delayed refresh
                // reads the latest text. Typing "a" then "ab" within 500 ms cancels the first
                // message and filters once, for "ab".
                searchQuery = queryText;
                handler.sendEmptyMessageDelayed(0, 500);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Submitting is consumed and does nothing more, because filtering runs only from
                // text changes.
                return true;
            }
        });

        searchItem.setChecked(true);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                isSearching = true;
                showSearchView(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing returns to the unfiltered list: the query is cleared, the tab filter
                // goes back to all, and showSearchView hides the tabs.
                isSearching = false;
                searchQuery = "";
                tabFilter = 1;
                showSearchView(false);
                return true;
            }
        });
        doneItem = menu.findItem(IdRes.doneItem).setVisible(true);
        // Reflects any selection changes made before the menu was created or recreated.
        doneItem.setEnabled(hasSelectionChanged());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            // Draws behind the system bars; the insets listener set at the end of this method pads
            // the app bar and content instead.
            WindowCompat.setDecorFitsSystemWindows(window, false);
        }
        toolbar = view.findViewById(IdRes.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                // The options menu, and with it search and done, is requested only when a support
                // action bar is available.
                setHasOptionsMenu(true);
            }
        }
        tabLayout = (TabLayout) view.findViewById(IdRes.tabLayout);
        // The tabs stay hidden until search expands, and only owners get tabs. For other users the
        // tab count is zero, so showSearchView never shows the bar.
        tabLayout.setVisibility(View.GONE);
        UserProfile config = MyProfileInteractorImpl.getInstance().getConfig();
        if (null != config) {
            boolean isOwner = config.isOwner();
            tabLayout.setVisibility(View.GONE);
            if (isOwner) {
                tabLayout.addTab(tabLayout.newTab().setText(StringRes.MEET_ALL).setTag(1));
                tabLayout.addTab(tabLayout.newTab().setText(StringRes.INTERNAL).setTag(2));
                tabLayout.addTab(tabLayout.newTab().setText(StringRes.EXTERNAL).setTag(4));
                tabLayout.addOnTabSelectedListener(this);
            }
        }
        int colorPrimary = ThemeUtils.getThemeColor(requireContext(), AttrRes.colorPrimary, 0);
        int colorOnSurface = ThemeUtils.getThemeColor(requireContext(), AttrRes.colorOnSurface, 0);
        // Android takes the first state set that matches, and the empty set matches every state,
        // so it must stay last as the fallback.
        ColorStateList colorStateList = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        },
                new int[]{
                        colorPrimary,
                        colorOnSurface
                });
        tabLayout.setTabTextColors(colorStateList);
        int colorStateList2 = ThemeUtils.getThemeColor(requireContext(), AttrRes.colorPrimary, 0);
        tabLayout.setSelectedTabIndicatorColor(colorStateList2);

        channelLayout = (MXSelectChannelLayout) view.findViewById(IdRes.channels_layout);
        channelLayout.setOnBinderItemListener(new BinderListAdapter.OnBinderClickListener() {
            @Override
            public void onBinderClick(UserBinder binder) {
                // A tap on a chip drops that channel from the selection; the rows rebind so its
                // checkbox clears, and the done state is rechecked.
                selectedChannels.remove(binder);
                adapter.notifyDataSetChanged();
                updateDoneButton();
            }
        });
        if (!selectedChannels.isEmpty()) {
            channelLayout.addBinders(selectedChannels);
        }
        recyclerView = (RecyclerView) view.findViewById(IdRes.binders_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ChannelAdapter();
        recyclerView.setAdapter(adapter);
        noDataView = (MXNoDataView) view.findViewById(IdRes.no_data_view);
        // Attaching makes the presenter load and call showChannels right away, which uses the
        // adapter, so this must come after the adapter is set.
        presenter.attachView(this);
        ViewGroup content = (ViewGroup) view.findViewById(IdRes.content);
        AppBarLayout appBar = (AppBarLayout) view.findViewById(IdRes.appBar);
        // Pads the app bar by the top inset and the content by the bottom inset, which is needed
        // because the window was made edge-to-edge above.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> applyInsets(appBar, content, v, insets));
    }

    @Override
    public void onDestroyView() {
        // Drops any pending debounced refresh so it cannot run against views that are being torn
        // down.
        handler.removeCallbacksAndMessages(null);
        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onClick(View view) {

    }

    protected MXNoDataView noDataView;

    /**
     * With a null adapter the else branch runs, showing the list and hiding the no-data view.
     */
    protected void updateEmptyView() {
        if (null != adapter && adapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public void showSearchView(boolean show) {
        Log.i(TAG, "showSearchView show={}", show);
        if (getActivity() == null) {
            return;
        }
        // The tab bar is toggled only when there is more than one tab. Selecting tab 0 on each
        // toggle puts the filter back on all.
        if (tabLayout != null && tabLayout.getTabCount() > 1) {
            if (show) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
            tabLayout.getTabAt(0).select();
        }
        refreshList();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The filter is mapped from the tab position, not the tag: position 0 gives 1, position 1
        // gives 2, and any other position gives 4.
        if (tabLayout.getSelectedTabPosition() == 0) {
            tabFilter = 1;
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            tabFilter = 2;
        } else {
            tabFilter = 4;
        }
        // Both views are hidden first; applyFilter shows one of them again through updateEmptyView
        // only when the search query is non-empty.
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        refreshList();
    }

    /**
     * Rebuilds new UserBinder objects from the arguments on every call. getArguments() must be
     * non-null, because containsKey is called on it directly.
     */
    private List<UserBinder> getInitialChannels() {
        List<UserBinder> allChannels = new ArrayList<>();
        if (getArguments().containsKey("extra_select_channel")) {
            List<UserBinderVO> channelList = (List) Parcels.unwrap(super.getArguments().getParcelable("extra_select_channel"));
            if (channelList != null && !channelList.isEmpty()) {
                for (UserBinderVO eachChannel : channelList) {
                    allChannels.add(eachChannel.toUserBinder());
                }
            }
        }
        return allChannels;
    }

    /**
     * Changed means the sizes differ or a selected channel is missing from the initial list.
     * Initial {A, B} with selection {B, A} is unchanged; selection {A, C} is changed.
     */
    private boolean hasSelectionChanged() {
        boolean changed = false;
        List<UserBinder> initialChannels = getInitialChannels();
        if (initialChannels.size() != selectedChannels.size()) {
            changed = true;
        } else {
            for (UserBinder channel : selectedChannels) {
                if (!initialChannels.contains(channel)) {
                    changed = true;
                    break;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        } else if (id == IdRes.doneItem && hasSelectionChanged()) {
            Bundle bundle = new Bundle();
            List<UserBinderVO> allChannels = new ArrayList<>();
            // An empty selection still returns RESULT_OK, but without the extra. Each entry
            // carries only the item id and the object id.
            if (selectedChannels != null && !selectedChannels.isEmpty()) {
                for (UserBinder channel : selectedChannels) {
                    UserBinderVO userBinderVO = new UserBinderVO();
                    userBinderVO.setItemId(channel.getId());
                    userBinderVO.setObjectId(channel.getObjectId());
                    allChannels.add(userBinderVO);
                }
                bundle.putParcelable("extra_select_channel", Parcels.wrap(allChannels));
            }
            Intent intent = new Intent();
            intent.putExtras(bundle);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshList() {
        adapter.applyFilter();
    }

    /**
     * The handler is bound to the looper of the thread that creates the fragment. Every message,
     * whatever its what value, triggers one refresh.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refreshList();
        }
    };

    @Override
    public void showChannels(Collection<UserBinder> collection) {
        // The timestamps are cleared so the sort uses the new data. Titles stay in nameCache.
        timeCache.clear();
        adapter.setSource(new ArrayList<>(collection));
    }

    private void updateDoneButton() {
        if (doneItem != null) {
            doneItem.setEnabled(hasSelectionChanged());
        }
    }

    class ChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> {
        private List<UserBinder> shownChannels = new ArrayList<>();
        private List<UserBinder> allChannels = new ArrayList<>();

        /**
         * Rebuilds shownChannels from allChannels, sorts it, and rebinds all rows. Outside search,
         * every channel is shown.
         */
        private void applyFilter() {
            if (isSearching) {
                if (!TextUtils.isEmpty(searchQuery)) {
                    shownChannels.clear();
                    for (UserBinder channel : allChannels) {
                        if (!nameCache.containsKey(channel.getBoardId())) {
                            String itemText = BoardMeetUtil.buildMeetTitle(channel);
                            nameCache.put(channel.getBoardId(), itemText.toLowerCase());
                        }
                        // The match is a case-insensitive substring test against the cached
                        // lowercased title: the title "Sales Team" with the query "TEAM" becomes
                        // "sales team", which contains "team".
                        if (nameCache.get(channel.getBoardId()).contains(searchQuery.toLowerCase())) {
                            if (tabFilter == 1) {
                                shownChannels.add(channel);
                            } else if (tabFilter == 2) {
                                // Internal means not external, not a relation and not a meet.
                                // Meets fail both this test and the external one, so while
                                // searching they appear only under the all filter; any other
                                // filter value matches nothing.
                                if (!channel.isExternal() && !channel.isRelation() && !channel.isMeet()) {
                                    shownChannels.add(channel);
                                }
                            } else if (tabFilter == 4) {
                                if ((channel.isExternal() || channel.isRelation()) && !channel.isMeet()) {
                                    shownChannels.add(channel);
                                }
                            }
                        }
                    }
                    updateEmptyView();
                } else {
                    // While searching with an empty query, both views are hidden, and
                    // shownChannels keeps its previous contents.
                    recyclerView.setVisibility(View.GONE);
                    if (noDataView != null) {
                        noDataView.setVisibility(View.GONE);
                    }
                }
            } else {
                shownChannels.clear();
                shownChannels.addAll(allChannels);
                updateEmptyView();
            }
            // The sort runs after every filter so that the order always follows channelComparator.
            Collections.sort(shownChannels, channelComparator);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ChannelViewHolder holder, int position) {
            final UserBinder channel = shownChannels.get(position);
            holder.nameView.setText(BoardMeetUtil.buildMeetTitle(channel));
            CoverImageHelper.setBinderCoverDefault(holder.avatarView, channel);
            holder.checkBox.setChecked(selectedChannels.contains(channel));
            if (selectedChannels.contains(channel)) {
                // An alpha of 26 out of 255, about 10%, tints selected rows lightly with the
                // primary color.
                holder.itemView.setBackgroundColor(ThemeUtils.getThemeColor(SelectChannelFragment.this.requireContext(), AttrRes.colorPrimary, 0));
                holder.itemView.getBackground().setAlpha(26);
            } else {
                holder.itemView.setBackgroundColor(ThemeUtils.getThemeColor(SelectChannelFragment.this.requireContext(), AttrRes.colorSurface, 0));
            }
            // The tag lets the click listener read the channel bound to this row at tap time
            // rather than a captured position.
            holder.itemView.setTag(channel);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserBinder channel = (UserBinder) view.getTag();
                    if (selectedChannels.contains(channel)) {
                        selectedChannels.remove(channel);
                        channelLayout.removeBinder(channel);
                    } else {
                        selectedChannels.add(channel);
                        channelLayout.addBinder(channel);
                    }
                    // Every row is rebound so the checkbox and background follow the new
                    // selection.
                    notifyDataSetChanged();
                    updateDoneButton();
                }
            });
        }

        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating against the parent keeps the item layout's own layout params.
            View view = LayoutInflater.from(getActivity()).inflate(LayoutRes.item_select_channel, parent, false);
            return new ChannelViewHolder(view);
        }

        public void setSource(@NonNull List<UserBinder> allChannels) {
            // The reference is replaced rather than copied; showChannels already passes in a fresh
            // list.
            this.allChannels = allChannels;
            applyFilter();
        }

        @Override
        public int getItemCount() {
            return shownChannels.size();
        }
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {

        private MXCoverView avatarView;
        private TextView nameView;
        private CheckBox checkBox;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            avatarView = (MXCoverView) itemView.findViewById(IdRes.binder_avatar);
            nameView = (TextView) itemView.findViewById(IdRes.binder_name);
            checkBox = (CheckBox) itemView.findViewById(IdRes.cb_binder);
        }
    }

    /**
     * Takes the system bars plus the display cutout, so a notch adds to the top padding.
     */
    private static WindowInsetsCompat applyInsets(AppBarLayout appBar, ViewGroup contentContainer, View v, WindowInsetsCompat insets) {
        androidx.core.graphics.Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        appBar.setPadding(appBar.getPaddingLeft(), sb.top, appBar.getPaddingRight(), appBar.getPaddingBottom());
        contentContainer.setPadding(contentContainer.getPaddingLeft(), contentContainer.getPaddingTop(), contentContainer.getPaddingRight(), sb.bottom);
        // The insets are consumed here, so child views do not apply them a second time.
        return WindowInsetsCompat.CONSUMED;
    }

}
