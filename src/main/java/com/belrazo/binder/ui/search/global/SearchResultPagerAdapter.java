/*
 * Serves the prepared fragments to the ViewPager by position, returning the same instances that
 * GlobalSearchResultLayout already set up instead of creating new ones. setFragments must be
 * called before the pager asks for getCount, since the list starts as null.
 */
package com.belrazo.binder.ui.search.global;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentManager;

import java.util.List;

class SearchResultPagerAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> fragments = null;

    public SearchResultPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    /**
     * Called by the base class when a page needs a fragment; position indexes the list given to
     * setFragments.
     */
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }
}
