/*
 * Runs a search screen whose toolbar SearchView switches a ViewFlipper between a conditions page
 * (history and type list) and a results page. Filters picked in a separate filter screen come back
 * through filterLauncher and are kept in three nullable fields, which runSearch passes to
 * resultLayout.search along with the query. When the arguments carry a BinderObjectVO, the search
 * is scoped to that binder and no presenter is made. Otherwise a ResultsPresenter lists archived
 * items, and each removal it reports prunes deleted binders from the shared-in filter. onCreate
 * must set binderObject before onViewCreated hands it to both layouts, and the handlers that read
 * the query rely on onCreateOptionsMenu having created searchView.
 */
package com.belrazo.binder.ui.search.global;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ui.base.BaseView;
import app.ui.base.Presenter;
import app.ui.base.PresenterFragment;
import app.branding.OrgBranding;
import app.chat.item.ContactInfo;
import app.result.contract.ContactPickerContract;
import ui.filter.FilterFragment;
import ids.DialogIds;
import app.meet3.BinderInteractorImpl;
import app.meet3.BoardApi;
import app.meet3.ItemSearchService;
import app.model.Board;
import app.model.UserBinder;
import org.parceler.Parcels;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.util2.StringUtil;

/**
 * Listens to its own child layouts for history clicks, type picks and view clicks, and routes each
 * into showPage, runSearch and the filter fields.
 */
public class SearchFragment extends PresenterFragment<SearchFragment.ResultsPresenter> implements GlobalSearchConditionLayout.OnHistoryClickListener,
        SearchTypeAdapter.OnTypeSelectedListener, View.OnClickListener {
    private SearchView searchView;

    private GlobalSearchConditionLayout conditionLayout;
    private GlobalSearchResultLayout resultLayout;
    private ViewFlipper viewFlipper;

    private String searchType = "message";
    /**
     * Each of the three filter fields is null when that filter is off, and updateResultState
     * counts the non-null ones as active filters.
     */
    private List<UserBinderVO> sharedInFilter;
    private ArrayList<ContactInfo> sharedByFilter;
    private ItemSearchService.DateRange dateSentFilter;
    /**
     * Set only from the "entity" argument in onCreate; when non-null the search is tied to this
     * one binder.
     */
    private Board binderObject;

    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    /**
     * Set by onHistoryClick just before it calls setQuery, so the text-change callback that
     * follows does not send the user back to the conditions page; that callback clears it again.
     */
    private boolean ignoreQueryChange;

    /**
     * Registered in a field initializer so that registration happens before the fragment is
     * created, as the activity result API requires.
     */
    private final ActivityResultLauncher<Intent> filterLauncher = registerForActivityResult(
            new ContactPickerContract(),
            this::onFilterResult);

    /**
     * Counts the active filters for the results header, e.g. shared-by and date-sent set but
     * shared-in null gives updateSearchState(true, 2), while all three null gives (false, 0).
     */
    private void updateResultState() {
        if (sharedByFilter == null && dateSentFilter == null && sharedInFilter == null) {
            resultLayout.updateSearchState(false, 0);
        } else {
            int count = 0;
            if (sharedByFilter != null) {
                count++;
            }
            if (dateSentFilter != null) {
                count++;
            }
            if (sharedInFilter != null) {
                count++;
            }
            resultLayout.updateSearchState(true, count);
        }
    }

    /**
     * Called when the presenter reports removed items, and drops from the shared-in filter every
     * binder whose UserBinder is now marked deleted.
     */
    private void pruneSharedIn() {
        if (sharedInFilter != null) {
            Iterator<UserBinderVO> iter = sharedInFilter.iterator();
            while (iter.hasNext()) {
                UserBinder userBinder = iter.next().toUserBinder();
                if (userBinder.isDeleted()) {
                    iter.remove();
                }
            }
            // An emptied list is turned into null so that it stops counting as an active filter.
            // For example, two picked binders that are both deleted leave sharedInFilter null and
            // the count one lower.
            if (sharedInFilter.size() == 0) {
                sharedInFilter = null;
            }
        }
        updateResultState();
    }

    /**
     * Resets the header before dropping the filters; resultLayout is null-checked because this
     * also runs from the query listener, which may fire before the view exists.
     */
    private void clearFilters() {
        if (resultLayout != null) {
            resultLayout.updateSearchState(false, 0);
        }
        if (sharedByFilter != null) {
            sharedByFilter.clear();
            sharedByFilter = null;
        }
        if (dateSentFilter != null) {
            dateSentFilter = null;
        }
        if (sharedInFilter != null) {
            sharedInFilter.clear();
            sharedInFilter = null;
        }
    }

    /**
     * Despite the name this returns binder ids. A scoped binder wins over any shared-in filter,
     * and with neither the list is empty rather than null.
     */
    private List<String> getSharedInNames() {
        List<String> binderIds = new ArrayList<>();
        if (binderObject != null) {
            binderIds.add(binderObject.getId());
        } else if (sharedInFilter != null) {
            for (UserBinderVO vo : sharedInFilter) {
                binderIds.add(vo.toUserBinder().getBoardId());
            }
        }
        return binderIds;
    }

    /**
     * Returns the picked contacts' getUserId2 values, or null (not an empty list) when no
     * shared-by filter is set.
     */
    private List<String> getSharedByNames() {
        if (sharedByFilter != null) {
            List<String> userIds = new ArrayList<>();
            for (ContactInfo contactInfo : sharedByFilter) {
                userIds.add(contactInfo.getUserId2());
            }
            return userIds;
        } else {
            return null;
        }
    }

    private void setupActionBar() {
        if (getBaseActivity() != null) { // the fragment may not be attached at this moment
            ((AppCompatActivity) getBaseActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getBaseActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Only an OK result that carries data is used. Missing extras turn off all three filters, and
     * any key missing from the extras turns off that one filter, so the result replaces the whole
     * filter set rather than merging into it.
     */
    private void onFilterResult(ActivityResult result) {
        Log.d("SearchFragment", "mFilterLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                if (data.getExtras() == null) {
                    sharedByFilter = null;
                    dateSentFilter = null;
                    sharedInFilter = null;
                } else {
                    if (data.getExtras().containsKey("shared_by_filter")) {
                        sharedByFilter = data.getParcelableArrayListExtra("shared_by_filter");
                    } else {
                        sharedByFilter = null;
                    }
                    if (data.getExtras().containsKey("date_sent_filter")) {
                        dateSentFilter = data.getParcelableExtra("date_sent_filter");
                    } else {
                        dateSentFilter = null;
                    }
                    if (data.getExtras().containsKey("shared_in_filter")) {
                        sharedInFilter = Parcels.unwrap(data.getParcelableExtra("shared_in_filter"));
                    } else {
                        sharedInFilter = null;
                    }
                }
                // The search is rerun at once with the current query text, so searchView must
                // already exist here.
                updateResultState();
                runSearch(searchView.getQuery().toString(), false);
            }
        }
    }

    private void runSearch(String query, boolean fromFilter) {
        if (resultLayout != null) {
            resultLayout.search(query, getSharedInNames(), getSharedByNames(), dateSentFilter == null ? null : dateSentFilter, fromFilter);
        }
    }

    // page 0 shows the search conditions, page 1 the search results
    private void showPage(int page) {
        if (viewFlipper != null) {
            viewFlipper.setDisplayedChild(page);
        }
        // On the conditions page the app bar no longer lifts on scroll. On the results page it
        // lifts when result_lift_target scrolls; appBarLayout is set in onViewCreated.
        if (page == 0) {
            appBarLayout.setLiftOnScrollTargetViewId(View.NO_ID);
        } else if (page == 1) {
            appBarLayout.setLiftOnScrollTargetViewId(IdRes.result_lift_target);
        }
    }

    @Override
    public void onTypeSelected(String typeId) {
        // Stores the chosen type, switches to results, records the trimmed query in history and
        // selects the matching tab, then searches with the untrimmed query.
        searchType = typeId;
        showPage(1);
        if (conditionLayout != null) {
            conditionLayout.addSearchHistory(searchView.getQuery().toString().trim());
        }
        if (resultLayout != null) {
            resultLayout.setSelectPos(typeId);
        }

        UiUtils.hideKeyboard(getBaseActivity()); // when select one type, we need to hide the keyboard.
        runSearch(searchView.getQuery().toString(), false);
    }

    @Override
    public void onHistoryClick(String query) {
        // Must be set before setQuery below, whose text change would otherwise run the
        // conditions-page logic in onQueryTextChange.
        ignoreQueryChange = true;
        if (conditionLayout != null) {
            conditionLayout.addSearchHistory(query);
        }
        showPage(1);
        if (searchView != null) {
            searchView.setQuery(query, false);
        }

        UiUtils.hideKeyboard(getBaseActivity());
        // A history pick always resets the search to the message type.
        searchType = "search_type_message";
        if (resultLayout != null) {
            resultLayout.setSelectPos("search_type_message");
        }
        runSearch(query, false);
    }

    @Override
    public void onClick(View v) {
        // Only the filter title and the empty-results button are handled; clicks from any other
        // view are ignored.
        int id = v.getId();
        if (id == IdRes.filter_title) {
            // The current filters are sent under the same keys that onFilterResult reads back, so
            // the filter screen opens with them already set; null filters are left out.
            Bundle bundle = new Bundle();
            if (sharedInFilter != null) {
                bundle.putParcelable("shared_in_filter", Parcels.wrap(sharedInFilter));
            }
            if (sharedByFilter != null) {
                bundle.putParcelableArrayList("shared_by_filter", sharedByFilter);
            }
            if (dateSentFilter != null) {
                bundle.putParcelable("date_sent_filter", dateSentFilter);
            }
            if (binderObject != null) {
                // In binder scope the filter screen gets the binder id as object id, an empty item
                // id and the binder_search flag.
                BinderObjectVO vo = new BinderObjectVO();
                vo.setItemId("");
                vo.setObjectId(binderObject.getId());
                bundle.putParcelable("BinderObjectVO", Parcels.wrap(vo));
                bundle.putBoolean("binder_search", true);
            }
            UiUtils.launchStackActivity(getBaseActivity(), filterLauncher, MXStackActivity.class, FilterFragment.class.getName(), bundle);
        } else if (id == IdRes.search_empty_button) {
            // Returns to a blank conditions page: filters cleared, query emptied without
            // submitting, and the condition view refreshed.
            showPage(0);
            clearFilters();
            if (searchView != null) {
                searchView.setQuery("", false);
            }
            if (conditionLayout != null) {
                conditionLayout.updateView();
            }
        }
    }

    public SearchFragment() {
        super();
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu never runs and searchView stays null.
        setHasOptionsMenu(true);

        IntentFilter filter = new IntentFilter("action_kill_activity");
        // Registered here and unregistered in onDestroy, so the receiver lives for the fragment's
        // whole lifetime.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(killReceiver, filter);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Only a BinderObjectVO entity turns on binder scope; any other or missing entity
            // leaves a global search.
            Object entity = Parcels.unwrap(bundle.getParcelable("entity"));
            if (entity instanceof BinderObjectVO) {
                BinderObjectVO vo = (BinderObjectVO) entity;
                binderObject = vo.toBinderObject();
            }
        }
        // The presenter exists only for global search; in binder scope it is not set here, and
        // onViewCreated and onDestroy both check it for null.
        if (binderObject == null) {
            ResultsPresenter resultsPresenter = new ResultsPresenter();
            presenter = resultsPresenter;
            resultsPresenter.bindModel(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(MenuRes.menu_global_search, menu);
        MenuItem searchItem = menu.findItem(IdRes.menu_search);
        // Expanding the item and un-iconifying the view opens the search field straight away
        // instead of showing an icon.
        searchItem.expandActionView();
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        // Hides the view with id search_mag_icon and clears its image, and removes the search
        // plate background when the plate is found.
        ImageView closeButton = searchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
        closeButton.setVisibility(View.GONE);
        closeButton.setImageDrawable(null);
        View searchPlate = searchView.findViewById(DialogIds.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.search_hint));

        // Collapsing the expanded search finishes the host activity; returning false vetoes the
        // collapse itself.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getBaseActivity().finish();
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Text callbacks can arrive after the activity has gone, so they are dropped here.
                if (getBaseActivity() == null) {
                    Log.w("SearchFragment", "onQueryTextChange: activity is destroyed!");
                    return false;
                }

                // Any real edit returns to the conditions page. Blank or whitespace-only text
                // clears the filters and refreshes the condition view; other text opens the search
                // panel.
                if (!ignoreQueryChange) {
                    showPage(0);
                    if (StringUtil.isEmpty(newText) || StringUtil.isEmpty(newText.trim())) {
                        clearFilters();
                        if (conditionLayout != null) {
                            conditionLayout.updateView();
                        }
                    } else {
                        if (conditionLayout != null) {
                            conditionLayout.showSearchPanel();
                        }
                    }
                } else {
                    ignoreQueryChange = false;
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A blank submit returns false and leaves the SearchView's default handling alone.
                // A non-blank one shows results, stores the trimmed query in history and searches
                // as the message type.
                if (StringUtil.isEmpty(query) || StringUtil.isEmpty(query.trim())) {
                    return false;
                }
                showPage(1);
                if (conditionLayout != null) {
                    conditionLayout.addSearchHistory(query.trim());
                }
                if (resultLayout != null) {
                    resultLayout.setSelectPos("message");
                }
                searchType = "search_type_message";
                runSearch(query, false);
                return true;
            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("SearchFragment", "onDestroy: ");
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(killReceiver);

        // Drops this fragment as the result layout's filter click listener, and lets the presenter
        // clear its loader cache.
        if (resultLayout != null) {
            resultLayout.setOnFilterClickListener(null);
        }
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(
            @NonNull MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar Up arrow, enabled in setupActionBar, finishes the host activity.
        if (itemId == android.R.id.home) {
            getBaseActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (searchView != null) {
            // Clearing focus on resume keeps the soft keyboard from popping up over the page.
            searchView.clearFocus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return contentView = inflater.inflate(LayoutRes.fragment_global_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(IdRes.toolbar);
        setupActionBar();
        toolbar.setTitleTextColor(OrgBranding.getInstance().getNewBrandingFgColor2());

        viewFlipper = view.findViewById(IdRes.view_flipper);

        conditionLayout = view.findViewById(IdRes.search_condition_layout);
        // Both layouts get binderObject before setupTabs, which is why onCreate must have read the
        // arguments first.
        conditionLayout.setFromBinderSearch(binderObject);
        conditionLayout.setActionListener(this);
        conditionLayout.setTypeActionListener(this);

        resultLayout = view.findViewById(IdRes.search_result_layout);
        resultLayout.setFragmentManager(getChildFragmentManager());
        resultLayout.setFromBinderSearch(binderObject);
        resultLayout.setupTabs();
        // This fragment handles both the filter title and the empty-results button, and onClick
        // tells them apart by view id.
        resultLayout.setOnFilterClickListener(this);
        resultLayout.setOnEmptyClickListener(this);

        View paddedView = view.findViewById(IdRes.search_content);
        appBarLayout = view.findViewById(IdRes.app_bar_layout);

        // Status bar and cutout insets pad the top of the app bar, while side and bottom insets
        // pad the content. Returning CONSUMED stops child views from applying them again.
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

                appBarLayout.setPadding(appBarLayout.getPaddingLeft(), bars.top, appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());
                paddedView.setPadding(bars.left, paddedView.getPaddingTop(), bars.right, bars.bottom);

                return WindowInsetsCompat.CONSUMED;
            }
        });

        // Attaching starts the archived-items request. Only onResultsLoaded does anything, and it
        // ignores the item list and rechecks each shared-in binder's deleted flag.
        if (presenter != null) {
            presenter.attachView(new ResultsListener() {
                @Override
                public void showProgress() {

                }

                @Override
                public void hideProgress() {

                }

                @Override
                public void showToast(final String message) {

                }

                @Override
                public void onResultsLoaded(List<UserBinder> items) {
                    pruneSharedIn();
                }

            });
        }
    }

    /**
     * View contract through which the presenter reports removed binders back to the fragment.
     */
    interface ResultsListener extends BaseView {
        void onResultsLoaded(List<UserBinder> items);
    }

    /**
     * bindModel creates the loader and registers this presenter as its item listener, attachView
     * stores the view and requests the archived list, and destroy releases the loader. Only
     * removals are passed on to the view; additions and updates are ignored.
     */
    public class ResultsPresenter implements Presenter<ResultsListener, Void>, BoardApi.ItemListener {

        private ResultsListener listener;
        private BoardApi loader;

        @Override
        public void bindModel(Void options) {
            loader = new BinderInteractorImpl();
            loader.addListener(this);
        }

        @Override
        public void detachView() {

        }

        @Override
        public void destroy() {
            // The loader is nulled after its cache is cleared, so a later attachView sends no new
            // request.
            if (loader != null) {
                loader.clearCache();
                loader = null;
            }
        }

        @Override
        public void attachView(ResultsListener listener) {
            this.listener = listener;

            if (loader != null) {
                loader.listArchivedItems(true, null);
            }
        }

        @Override
        public void onItemsAdded(List<UserBinder> items) {
        }

        @Override
        public void onItemsRemoved(List<UserBinder> items) {
            if (listener != null) {
                listener.onResultsLoaded(items);
            }
        }

        @Override
        public void onItemsUpdated(List<UserBinder> items) {
        }

    }

    /**
     * Finishes the host activity on the kill broadcast only in binder scope; a global search stays
     * open.
     */
    BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("action_kill_activity")) {
                if (binderObject != null) {
                    // in binder;
                    getBaseActivity().finish();
                }
            }
        }
    };
}
