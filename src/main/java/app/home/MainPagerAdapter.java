/*
 * Feeds a ViewPager with fragments whose classes, count and titles come from a TabsProvider built
 * in the constructor. FragmentStatePagerAdapter calls getItem only when no saved fragment exists
 * for a position.
 */
package app.home;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.belrazo.mepsdk.internal.landing.HomeFabHelper;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    private final Context context;

    private TabsProvider tabsProvider;
    private final FragmentManager fragmentManager;


    public MainPagerAdapter(FragmentManager fm, Context context, boolean isLite, HomeFabHelper homeFabHelper) {
        super(fm);
        this.fragmentManager = fm;
        this.context = context;

        tabsProvider = new TabsProvider();
        tabsProvider.initTabs(isLite, homeFabHelper);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns either a restored fragment or one built by getItem; the provider is told
        // about both.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        tabsProvider.onFragmentInstantiated(fragment);
        return fragment;
    }

    /**
     * Scans every fragment in the manager, not just pager pages, and returns the first instance of
     * clazz, or null when there is none.
     */
    public Fragment findFragmentByType(Class<? extends Fragment> clazz) {
        for (Fragment f : fragmentManager.getFragments()) {
            if (clazz.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return tabsProvider.getCount();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged rebuild every page, so a new initTabs layout
        // takes effect.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabsProvider.getTabDisplayName(context, position);
    }

    @Override
    public Fragment getItem(int position) {
        return tabsProvider.createFragment(position);
    }


    public Class<? extends Fragment> getFragmentClass(int position) {
        return tabsProvider.getFragmentClass(position);
    }

    public TabsProvider getTabsProvider() {
        return tabsProvider;
    }

}
