/*
 * Shows the current user's service requests in a list with Open and Closed tabs, a search bar, a
 * sort sheet and a create button. onCreateView inflates the layout, under the organization's
 * branding theme when embeddable, and onViewCreated wires the tabs, button, search and
 * SrListAdapter before attaching the ItemStatusPresenter, which delivers data through showItems.
 * Search text and sort choices go to the adapter, which reports visible counts back through
 * onCountChanged to relabel the tabs. The sort type and the first-time tip flag live in
 * SharedPreferences under keys prefixed with the user id, and the adapter reads and writes the
 * same keys.
 */
package app.attach;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import java.util.List;

import app.branding.OrgBranding;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.model.UserBinder;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import theme.ThemeUtils;
import app.ui.base.PresenterFragment;
import app.util4.SharedPrefsUtil;

/**
 * Acts both as the presenter's ItemsLoadView, receiving items in showItems, and as the adapter's
 * OnCountChangedListener, receiving filtered counts.
 */
public class ServiceRequestListFragment extends PresenterFragment<ErrorCallback> implements ItemsLoadView, SrListAdapter.OnCountChangedListener {
    /**
     * SrListAdapter also logs under this tag.
     */
    public static final String TAG = ServiceRequestListFragment.class.getSimpleName();

    /**
     * Tab 0 is the Open tab and tab 1 the Closed tab; onCountChanged and showItems address them by
     * these positions.
     */
    private TabLayout tabLayout;
    private View sortButton;
    private RecyclerView recyclerView;
    private SearchView searchView;
    /**
     * Set in onViewCreated and null before that, which is why the sort sheet's listeners check it.
     */
    private SrListAdapter adapter;
    private ExtendedFloatingActionButton createButton;

    /**
     * Drops search focus first, then opens a stack activity hosting ShareFragment with no
     * arguments.
     */
    private void onCreateClick(View view) {
        if (searchView != null) {
            searchView.clearFocus();
        }

        UiUtils.startStackActivityWithName(getContext(),
                com.belrazo.binder.ui.common.Navigator.getActivityClass(8),
                ShareFragment.class.getName(), null, ShareFragment.TAG);
    }

    private void onSortClick(View view) {
        showSortDialog();
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This will be called between {@link #onCreate(Bundle)} and {@link #onViewCreated(View, Bundle)}.
     * <p>
     * the root View of the fragment's UI, or null.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In embeddable mode the inflater is cloned onto a ContextThemeWrapper carrying the
        // organization's theme, so the inflated views and the rounded search background resolve
        // their attributes from that theme instead of the host's.
        if (isEmbeddable()) {
            int themeRes = OrgBranding.getInstance().getThemeRes(requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            ContextThemeWrapper requireContext = new ContextThemeWrapper(requireContext(), themeRes);
            inflater = inflater.cloneInContext(requireContext);

            contentView = inflater.inflate(LayoutRes.fragment_service_request_list, container, false);
            searchView = contentView.findViewById(IdRes.searchView);
            Drawable background = AndroidUtils.createRoundedBackground(requireContext);
            searchView.setBackground(background);
        } else {
            // Otherwise the fragment's own context is used; both branches keep the root in
            // contentView, which initTabs and onViewCreated read later.
            contentView = inflater.inflate(LayoutRes.fragment_service_request_list, container, false);
            searchView = contentView.findViewById(IdRes.searchView);
            Drawable background = AndroidUtils.createRoundedBackground(requireContext());
            searchView.setBackground(background);
        }

        return contentView;
    }

    /**
     * Reads the flag newInstance stores; a fragment built without arguments counts as not
     * embeddable.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) return false;
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the home button.
        setHasOptionsMenu(true);
        // Works with onSaveInstanceState and onDestroy: on recreation the old instance saves the
        // tip flag, its onDestroy then writes false, and this step writes the saved value back so
        // a tip not yet dismissed appears again; a missing saved entry restores false.
        if (savedInstanceState != null) {
            // Restore Last State for showTip.
            SharedPrefsUtil.putValue(requireContext(),
                    MyProfileInteractorImpl.getInstance().getConfig().getUserId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ",
                    savedInstanceState.getBoolean("FIRST_TIME_CREATE_SR_TIP_FLAG ", false));
        }

        // Created before any view exists; the view is attached only at the end of onViewCreated.
        presenter = new ItemStatusPresenter();
        presenter.bindModel(null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initTabs reads the contentView field from onCreateView, so this must run after it.
        initTabs();
        initCreateButton(view);

        // 排序按钮
        sortButton = view.findViewById(IdRes.sortButton);
        sortButton.setOnClickListener(this::onSortClick);

        // 顶部搜索栏
        initSearch(view);

        // The fragment becomes the adapter's count listener before the adapter is set and before
        // any items can arrive, so counts from the first filter reach the tabs.
        recyclerView = contentView.findViewById(IdRes.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new SrListAdapter(getContext());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        // Attached last so that tabLayout and adapter, which showItems dereferences, already exist
        // when the presenter delivers items.
        presenter.attachView(this);
    }

    /**
     * 给搜索栏初始化事件。
     */
    private void initSearch(View contentView) {
        // Both callbacks return false, leaving the SearchView to run its default handling after
        // the filter is applied.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applyFilter(query, true);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering is on only for non-empty text; clearing the box calls filter with
                // filtering false, which restores the full list and the tip row if its flag is
                // still set.
                applyFilter(newText, !TextUtils.isEmpty(newText));
                return false;
            }
        });
    }

    private void applyFilter(String s, boolean filtering) {
        adapter.filter(s, filtering);
    }

    /**
     * 初始化Open/Closed两个Tab。
     */
    private void initTabs() {
        // The tags are the strings passed to the presenter on selection; the tab labels stay empty
        // until showItems or onCountChanged sets them.
        tabLayout = contentView.findViewById(IdRes.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setTag("sr_status_open_tag"));
        tabLayout.addTab(tabLayout.newTab().setTag("sr_status_close_tag"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (presenter != null) {
                    // A selection hands that tab's tag to the presenter's showError; reselecting
                    // the current tab does nothing.
                    presenter.showError((String) tab.getTag());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * 创建按钮。
     */
    private void initCreateButton(View contentView) {
        createButton = contentView.findViewById(IdRes.createButton);
        createButton.setOnClickListener(this::onCreateClick);
    }

    /**
     * Stores the embeddable flag in the arguments Bundle, where isEmbeddable reads it during
     * onCreateView.
     */
    public static ServiceRequestListFragment newInstance(boolean embeddable) {
        Bundle args = new Bundle();
        args.putBoolean("embeddable_fragment", embeddable);

        ServiceRequestListFragment fragment = new ServiceRequestListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the bottom sheet for choosing the sort order.
     */
    private void showSortDialog() {
        // Search focus is dropped before the sheet opens, as in onCreateClick.
        if (searchView != null) {
            searchView.clearFocus();
        }

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
        bottomSheetDialog.setContentView(LayoutRes.dialog_sort_options);

        LinearLayout sortNewestItem = bottomSheetDialog.findViewById(IdRes.sortNewestItem);
        LinearLayout sortOldestItem = bottomSheetDialog.findViewById(IdRes.sortOldestItem);

        TextView sortNewestText = bottomSheetDialog.findViewById(IdRes.sortNewestText);
        // The casts require both rows in dialog_sort_options to have GradientDrawable backgrounds;
        // any other drawable type throws ClassCastException here.
        GradientDrawable sortNewestItemLayoutBackground = (GradientDrawable) sortNewestItem.getBackground();

        TextView sortOldestText = bottomSheetDialog.findViewById(IdRes.sortOldestText);
        GradientDrawable sortOldestItemLayoutBackground = (GradientDrawable) sortOldestItem.getBackground();

        ImageView sortNewestArrow = (AppCompatImageView) bottomSheetDialog.findViewById(IdRes.sortNewestArrow);
        ImageView sortOldestArrow = (AppCompatImageView) bottomSheetDialog.findViewById(IdRes.sortOldestArrow);

        // The stored sort type picks which row looks selected: 1 and 3 highlight the first row, 2
        // and every other value highlight the second; 1 applies when nothing is stored.
        int sortType = (int) SharedPrefsUtil.getValue(getContext(), MyProfileInteractorImpl.getInstance().getConfig().getUserId() + "_sr_sort_type", 1);

        // Type 1: the first row's arrow shows unrotated, described as descending, with selected
        // colors; the second row's arrow is hidden and that row takes surface and unselected
        // colors.
        if (sortType == 1) {
            sortNewestArrow.setVisibility(View.VISIBLE);
            sortNewestArrow.setContentDescription("descending");
            sortNewestItemLayoutBackground.setColor(ThemeUtils.resolveColor(sortNewestArrow, ColorRes.colorSelected));
            sortNewestItemLayoutBackground.setAlpha(0x13);
            sortNewestText.setTextColor(ThemeUtils.resolveColor(sortNewestText, ColorRes.colorSelected));

            sortOldestArrow.setVisibility(View.INVISIBLE);
            sortOldestItemLayoutBackground.setColor(ThemeUtils.resolveColor(sortOldestArrow, ColorRes.colorSurface));
            sortOldestItemLayoutBackground.setAlpha(0x13);
            sortOldestText.setTextColor(ThemeUtils.resolveColor(sortOldestText, ColorRes.colorUnselected));
        } else if (sortType == 3) {
            sortNewestArrow.setVisibility(View.VISIBLE);
            sortNewestArrow.setContentDescription("ascending");
            sortNewestArrow.setRotation(180);
            sortNewestItemLayoutBackground.setColor(ThemeUtils.resolveColor(sortNewestArrow, ColorRes.colorSelected));
            sortNewestItemLayoutBackground.setAlpha(0x13);
            sortNewestText.setTextColor(ThemeUtils.resolveColor(sortNewestText, ColorRes.colorSelected));

            sortOldestArrow.setVisibility(View.INVISIBLE);
            sortOldestItemLayoutBackground.setColor(ThemeUtils.resolveColor(sortOldestArrow, ColorRes.colorSurface));
            sortOldestItemLayoutBackground.setAlpha(0x13);
            sortOldestText.setTextColor(ThemeUtils.resolveColor(sortOldestText, ColorRes.colorUnselected));
        } else if (sortType == 2) {
            sortNewestArrow.setVisibility(View.INVISIBLE);
            sortNewestItemLayoutBackground.setColor(ThemeUtils.resolveColor(sortNewestArrow, ColorRes.colorSurface));
            sortNewestItemLayoutBackground.setAlpha(0x13);
            sortNewestText.setTextColor(ThemeUtils.resolveColor(sortNewestText, ColorRes.colorUnselected));

            sortOldestArrow.setVisibility(View.VISIBLE);
            sortOldestArrow.setContentDescription("descending");
            sortOldestItemLayoutBackground.setColor(ThemeUtils.resolveColor(sortOldestArrow, ColorRes.colorSelected));
            sortOldestItemLayoutBackground.setAlpha(0x13);
            sortOldestText.setTextColor(ThemeUtils.resolveColor(sortOldestText, ColorRes.colorSelected));
        } else {
            sortNewestArrow.setVisibility(View.INVISIBLE);
            sortNewestItemLayoutBackground.setColor(ThemeUtils.resolveColor(sortNewestArrow, ColorRes.colorSurface));
            sortNewestItemLayoutBackground.setAlpha(0x13);
            sortNewestText.setTextColor(ThemeUtils.resolveColor(sortNewestText, ColorRes.colorUnselected));

            sortOldestArrow.setVisibility(View.VISIBLE);
            sortOldestArrow.setContentDescription("ascending");
            sortOldestArrow.setRotation(180);
            sortOldestItemLayoutBackground.setColor(ThemeUtils.resolveColor(sortOldestArrow, ColorRes.colorSelected));
            sortOldestItemLayoutBackground.setAlpha(0x13);
            sortOldestText.setTextColor(ThemeUtils.resolveColor(sortOldestText, ColorRes.colorSelected));
        }

        // The first row toggles: a stored 1 becomes 3, and every other value, 2 and 4 included,
        // becomes 1. The pref is read again at click time instead of using the sortType captured
        // when the sheet opened.
        sortNewestItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int sortType = (int) SharedPrefsUtil.getValue(getContext(), MyProfileInteractorImpl.getInstance().getConfig().getUserId() + "_sr_sort_type", 1);
                if (sortType == 1) {
                    SharedPrefsUtil.putValue(getContext(), MyProfileInteractorImpl.getInstance().getConfig().getUserId() + "_sr_sort_type", 3);
                } else {
                    SharedPrefsUtil.putValue(getContext(), MyProfileInteractorImpl.getInstance().getConfig().getUserId() + "_sr_sort_type", 1);
                }
                // sortItems reads the value just written from SharedPreferences, so the write has
                // to come first.
                if (adapter != null) {
                    adapter.sortItems();
                }
                bottomSheetDialog.dismiss();
            }
        });

        // The listener sits on the whole row, as for the first option. It
        // toggles between 2 and 4 in the same way.
        sortOldestItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example a stored 2 becomes 4, while 1, 3 or 4 becomes 2.
                int sortType = (int) SharedPrefsUtil.getValue(getContext(), MyProfileInteractorImpl.getInstance().getConfig().getUserId() + "_sr_sort_type", 1);
                if (sortType == 2) {
                    SharedPrefsUtil.putValue(getContext(), MyProfileInteractorImpl.getInstance().getConfig().getUserId() + "_sr_sort_type", 4);
                } else {
                    SharedPrefsUtil.putValue(getContext(), MyProfileInteractorImpl.getInstance().getConfig().getUserId() + "_sr_sort_type", 2);
                }
                if (adapter != null) {
                    adapter.sortItems();
                }
                bottomSheetDialog.dismiss();
            }
        });

        bottomSheetDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes the host activity; the item still goes on to super.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback for Item Counts.
     */
    @Override
    public void onCountChanged(int count, boolean open) {
        // For example count 5 with open true formats openCountLabel with 5 into tab 0, while open
        // false puts closedCountLabel into tab 1; the flag is the adapter's isOpen, set from the
        // selected tab in showItems.
        if (open) {
            tabLayout.getTabAt(0).setText(String.format(ApplicationDelegate.getStringResource(StringRes.openCountLabel), count));
        } else {
            tabLayout.getTabAt(1).setText(String.format(ApplicationDelegate.getStringResource(StringRes.closedCountLabel), count));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current tip flag, defaulting to true when none is stored, for onCreate to
        // restore.
        outState.putBoolean("FIRST_TIME_CREATE_SR_TIP_FLAG ", (Boolean) SharedPrefsUtil.getValue(ApplicationDelegate.getContext(), MyProfileInteractorImpl.getInstance().getConfig().getUserId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", true));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because every destroy clears the flag, a fresh opening of this screen, which has no
        // saved state, shows no tip; only recreation brings it back through onCreate.
        SharedPrefsUtil.putValue(ApplicationDelegate.getContext(), MyProfileInteractorImpl.getInstance().getConfig().getUserId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", false);
    }

    @Override
    public void showItems(List<UserBinder> items, int openCount, int closedCount) {
        // Both labels are set from the presenter's counts first; the adapter's filter may
        // overwrite one of them right after.
        tabLayout.getTabAt(0).setText(String.format(ApplicationDelegate.getStringResource(StringRes.openCountLabel), openCount));
        tabLayout.getTabAt(1).setText(String.format(ApplicationDelegate.getStringResource(StringRes.closedCountLabel), closedCount));

        // setOpen must precede setItems, because setItems sorts and filters and filter reports its
        // count with isOpen. With the Closed tab selected and 3 items this yields
        // onCountChanged(3, false), relabelling tab 1; in the other order the previous isOpen
        // would choose the tab.
        adapter.setOpen(tabLayout.getSelectedTabPosition() == 0);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }
}
