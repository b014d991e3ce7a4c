/*
 * Hosts the search results as swipeable tabs, one GlobalSearchFragment per search type, and relays
 * search calls and listeners to every fragment. setFragmentManager and setFromBinderSearch must be
 * called before setupTabs, which builds the fragments, the pager adapter and the tab views.
 * search, updateSearchState and the listener setters loop over fragments, which only setupTabs
 * sets. typeKeys holds each tab's type in tab order, so it maps a type string to a tab index.
 * Fragments report result counts back through onLoadRequested, which rewrites that tab's label.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.meet.config.MeetFeatureConfig;
import app.meet3.ItemSearchService;
import app.model.Board;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.sync.SessionManager;

public class GlobalSearchResultLayout extends ConstraintLayout implements GlobalSearchFragment.SearchCallback {

    private final static String TAG = GlobalSearchResultLayout.class.getSimpleName();

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private Context context;
    private List<Fragment> fragments;
    private FragmentManager fragmentManager;
    private List<String> typeKeys = new ArrayList<>();

    private Board searchSource;

    public GlobalSearchResultLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initView(context);
    }

    /**
     * Action results are hidden whenever the group hides action entries. Otherwise they show when
     * no board is set, or when the board's isAcd is false and the second feature flag is on.
     * SearchTypeAdapter.updateTypes works out the same result, so the tabs here and the types
     * there list the same kinds.
     */
    private boolean canShowActions() {
        if (SessionManager.getInstance().getMessageCache().getGroup().isActionEntriesHidden()) {
            return false;
        }
        return searchSource == null || (!searchSource.isAcd() && MeetFeatureConfig.hasSecondFeatureFlag());
    }

    /**
     * Meetings appear only when meet is enabled and no board is set.
     */
    private boolean canShowMeetings() {
        return SessionManager.getInstance().getMessageManager().isMeetEnabled() && searchSource == null;
    }

    private void initView(Context context) {
        View root = LayoutInflater.from(context).inflate(LayoutRes.global_search_result_layout, this);
        tabLayout = root.findViewById(IdRes.tab_layout);
        viewPager = root.findViewById(IdRes.view_pager);
    }

    /**
     * Each call rebuilds everything, clearing typeKeys first so it stays aligned with the new
     * fragment list. The message tab is always first. Files, actions and meetings follow under the
     * same conditions and in the same order as SearchTypeAdapter.updateTypes.
     */
    public void setupTabs() {
        pagerAdapter = new SearchResultPagerAdapter(fragmentManager);
        fragments = new ArrayList<>();
        typeKeys.clear();

        fragments.add(GlobalSearchFragment.newInstance(SearchTypeAdapter.TYPE_MESSAGE));
        typeKeys.add(SearchTypeAdapter.TYPE_MESSAGE);
        if (searchSource == null || MeetFeatureConfig.hasFirstFeatureFlag()) {
            fragments.add(GlobalSearchFragment.newInstance(SearchTypeAdapter.TYPE_FILES));
            typeKeys.add(SearchTypeAdapter.TYPE_FILES);
        }
        if (canShowActions()) {
            fragments.add(GlobalSearchFragment.newInstance(SearchTypeAdapter.TYPE_ACTIONS));
            typeKeys.add(SearchTypeAdapter.TYPE_ACTIONS);
        }
        if (canShowMeetings()) {
            fragments.add(GlobalSearchFragment.newInstance(SearchTypeAdapter.TYPE_MEETINGS));
            typeKeys.add(SearchTypeAdapter.TYPE_MEETINGS);
        }
        for (Fragment fragment: fragments) {
            ((GlobalSearchFragment)fragment).setCallback(this);
        }
        pagerAdapter.setFragments(fragments);

        viewPager.setAdapter(pagerAdapter);
        // The limit equals the page count, so every page stays alive off screen instead of being
        // destroyed while swiping.
        viewPager.setOffscreenPageLimit(fragments.size());

        // setupWithViewPager creates one tab per page, so tab i lines up with typeKeys.get(i) in
        // the loop below.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Each tab shows "(-)" until its result count is known
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            View customView = LayoutInflater.from(getContext()).inflate(LayoutRes.search_tab_item, null);

            TextView tabLabel =  customView.findViewById(IdRes.tab_label);
            String key = typeKeys.get(i);
            if (key.equals(SearchTypeAdapter.TYPE_MESSAGE)) {
                tabLabel.setText(getResources().getString(StringRes.messages) + "(-)");
            } else if (key.equals(SearchTypeAdapter.TYPE_FILES)) {
                tabLabel.setText(getResources().getString(StringRes.files) + "(-)");
            } else if (key.equals(SearchTypeAdapter.TYPE_ACTIONS)) {
                tabLabel.setText(getResources().getString(StringRes.actions) + "(-)");
            } else if (key.equals(SearchTypeAdapter.TYPE_MEETINGS)) {
                tabLabel.setText(getResources().getString(StringRes.meetings) + "(-)");
            }
            tab.setCustomView(customView);
        }
    }

    /**
     * Forwards the same query to every tab's fragment; isNewSearch is passed through unchanged.
     */
    public void search(String keyword, List<String> contactIds, List<String> unreadOnly, ItemSearchService.DateRange dateRange, boolean isNewSearch ) {
        for (Fragment fragment: fragments) {
            ((GlobalSearchFragment)fragment).search(keyword, contactIds, unreadOnly, dateRange, isNewSearch);
        }
    }

    public void updateSearchState(boolean keepState, int totalCount) {
        for (Fragment fragment: fragments) {
            ((GlobalSearchFragment)fragment).updateUnread(keepState, totalCount);
        }
    }

    /**
     * When any fragment calls onItemClick, every fragment re-runs its search through
     * refreshSearch.
     */
    @Override
    public void onItemClick() {
        for (Fragment fragment: fragments) {
            ((GlobalSearchFragment)fragment).refreshSearch();
        }
    }

    @Override
    public void onLoadRequested(String type, int totalCount, boolean isUnknowMore) {
        String count = "";
        if (isUnknowMore)
            count = "(-)";
        else if (totalCount > 20)
            count = "(20+)";
        else
            count = "(" + totalCount + ")";

        int index = typeKeys.indexOf(type);
        if (index == -1)
            return;
        // Relies on setupTabs having given every tab a custom view that contains the label.
        TextView tabLabel =  tabLayout.getTabAt(index).getCustomView().findViewById(IdRes.tab_label);
        if (type.equals(SearchTypeAdapter.TYPE_MESSAGE)) {
            if (tabLabel != null)
                tabLabel.setText(getResources().getString(StringRes.messages) + count);
        } else if (type.equals(SearchTypeAdapter.TYPE_FILES)) {
            if (tabLabel != null)
                tabLabel.setText(getResources().getString(StringRes.files) + count);
        } else if (type.equals(SearchTypeAdapter.TYPE_ACTIONS)) {
            if (tabLabel != null)
                tabLabel.setText(getResources().getString(StringRes.actions) + count);
        } else if (type.equals(SearchTypeAdapter.TYPE_MEETINGS)) {
            if (tabLabel != null)
                tabLabel.setText(getResources().getString(StringRes.meetings) + count);
        }
    }

    public void setOnEmptyClickListener(View.OnClickListener listener) {
        for (Fragment fragment: fragments) {
            ((GlobalSearchFragment)fragment).setButtonClickListener(listener);
        }
    }

    public void setOnFilterClickListener(View.OnClickListener listener) {
        for (Fragment fragment: fragments) {
            ((GlobalSearchFragment)fragment).setItemClickListener(listener);
        }
    }

    /**
     * Maps a type string from the type list to its tab, using the order setupTabs built.
     */
    public void setSelectPos(String type) {
        int index = typeKeys.indexOf(type);
        viewPager.setCurrentItem(index);
    }
    public void setFragmentManager(FragmentManager manager) {
        fragmentManager = manager;
    }

    public void setFromBinderSearch(Board board){
        this.searchSource = board;
    }

    /**
     * Replaced with a new adapter on every setupTabs call.
     */
    SearchResultPagerAdapter pagerAdapter;
}
