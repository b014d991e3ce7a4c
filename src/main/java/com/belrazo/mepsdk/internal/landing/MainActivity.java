/*
 * Hosts the home screen. onCreate builds a MainPagerAdapter over the fragment manager, binds it to
 * the ViewPager and links the TabLayout, so each tab takes its title from the adapter and its icon
 * from the adapter's TabsProvider. The activity title follows the selected page through a
 * page-change listener. A tab fragment can ask for another title through updateTitleForFragment,
 * which only takes effect while that fragment's tab is current. The two static builders make the
 * launch intent, and the tagged one adds a "tag" extra.
 */
package com.belrazo.mepsdk.internal.landing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import app.home.MainPagerAdapter;
import app.home.TabsProvider;
import app.ui.base.BaseFragmentHostActivity;

/**
 * The main window after login: a pager of the tabs that {@link TabsProvider} gives (conversations,
 * contacts, calendar, settings, overview), with the home action button menu.
 */
public class MainActivity extends BaseFragmentHostActivity {

    /**
     * Extra key under which createIntentWithTag stores its tag.
     */
    private static final String EXTRA_TAG = "tag";

    private ViewPager pager;
    private MainPagerAdapter adapter;

    public static Intent createSimpleIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // A non-activity context such as a service or the application has no calling task to join,
        // so FLAG_ACTIVITY_NEW_TASK is needed to start the activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent createIntentWithTag(Context context, String tag) {
        return createSimpleIntent(context).putExtra(EXTRA_TAG, tag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The FAB helper is built first because MainPagerAdapter takes it as a constructor
        // argument.
        HomeFabHelper homeFabHelper = new HomeFabHelper(this, findViewById(R.id.main_content));
        homeFabHelper.setFabFeatures(findViewById(R.id.fab_home), false);
        adapter = new MainPagerAdapter(getSupportFragmentManager(), this, false, homeFabHelper);
        pager = findViewById(R.id.main_pager);
        pager.setAdapter(adapter);
        TabLayout tabs = findViewById(R.id.main_tabs);
        // setupWithViewPager creates one tab per adapter page, so tab i matches page i. The icon
        // loop below relies on that and must run after this call, or getTabAt would find no tabs.
        tabs.setupWithViewPager(pager);
        TabsProvider tabsProvider = adapter.getTabsProvider();
        for (int i = 0; i < adapter.getCount(); i++) {
            tabs.getTabAt(i).setIcon(tabsProvider.getTabIcon(i));
        }
        // The listener below only fires on page changes, so the first page's title is set here by
        // hand.
        setTitle(adapter.getPageTitle(0));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle(adapter.getPageTitle(position));
            }
        });
    }

    /**
     * Shows the title that a tab's fragment asks for, while that fragment's tab is the one shown.
     */
    public void updateTitleForFragment(String title, Class<? extends Fragment> clazz) {
        // The null check covers calls made before onCreate has built the adapter. The check
        // compares the class of the current page, not an instance, so any fragment of that class
        // at the current position sets the title.
        if (adapter != null && adapter.getFragmentClass(pager.getCurrentItem()) == clazz) {
            setTitle(title);
        }
    }
}
