package com.belrazo.binder.ui.pager;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.signature.ui2.PageControl;

import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.Page;

/**
 * Adapter that holds one BinderEntity per position and tracks the primary fragment, marking it
 * user visible and active.
 */
public class PageAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "c";
    protected final List<BinderEntity> pages = new ArrayList<>();
    protected PageControl pageController;
    private Fragment currentFragment;
    private PageSelectListener selectListener;

    public PageAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Update pages with the updated collection.
     *
     * @param pages the pages to be updated
     */
    public void updatePages(List<BinderEntity> pages) {
        Log.d(TAG, "reload allPages=" + pages);

        // A null list leaves the current pages unchanged; an empty list clears them.
        if (pages == null) {
            Log.e(TAG, "reload(), no pages");
            return;
        }

        // update page collections
        this.pages.clear();
        this.pages.addAll(pages);

        // let the pager reload the pages
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // A fragment is kept only when its page is still present at the same index; otherwise it
        // is rebuilt.
        int itemPosition = POSITION_NONE;

        PageFragment pageFragment = (PageFragment) object;
        BinderEntity objectPage = pageFragment.getEntity();

        // get current page item if possible
        if (objectPage == null) {
            return POSITION_NONE;
        }

        // reload the fragment if its page was removed or moved
        int currentPosition = this.pages.indexOf(objectPage);

        int objectPosition = pageFragment.getPosition();

        // indexOf uses equals, so an equal entity at the fragment's old index counts as unchanged.
        if (currentPosition != -1 && objectPosition == currentPosition) {
            itemPosition = POSITION_UNCHANGED;
        }

        return itemPosition;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // Without a fragment, the previous primary fragment stays recorded.
        if (object == null) {
            return;
        }

        Fragment myFragment = (Fragment) object;
        // Runs only when the primary fragment changes, so repeated calls for the same one do
        // nothing.
        if (!myFragment.equals(currentFragment)) {
            if (currentFragment != null) {
                currentFragment.setUserVisibleHint(false);
                if (currentFragment instanceof PageFragment) {
                    ((PageFragment) currentFragment).setPrimary(false);
                }
            }

            myFragment.setUserVisibleHint(true);
            currentFragment = myFragment;
            if (currentFragment instanceof PageFragment) {
                PageFragment pageFragment = (PageFragment) currentFragment;
                pageFragment.setPageControl(pageController);

                if (pageFragment.needsRefresh()) {
                    // Throws if a fragment needs a refresh before setPageController was called.
                    pageController.refreshPageInfo();
                }

                ((PageFragment) currentFragment).setPrimary(true);
            }
            if (selectListener != null) {
                selectListener.onPageSelected();
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        BinderEntity page = getPage(position);
        if (page == null) {
            Log.e(TAG, "getItem(), no page at {}", position);
            // An out-of-range position yields an empty fragment, not a page fragment.
            return new Fragment();
        }
        PageFragment pageFragment = PageFragment.newInstance(page, position);
        pageFragment.setPageControl(pageController);
        return pageFragment;
    }

    /**
     * Convenience method to get the page based on the given position.
     *
     * @param position the position of the page
     * @return the BinderEntity at the given position
     */
    public BinderEntity getPage(int position) {
        BinderEntity page = null;
        // Negative or too-large positions return null instead of throwing.
        if (this.pages.size() > position && position >= 0) {
            page = this.pages.get(position);
        }
        return page;
    }

    /**
     * Get the 1-based position of a page counted from the first page of its file.
     * Returns -1 if the entity is null and 1 if it is not a page or has no file.
     */
    public int getDisplayPosition(BinderEntity entity) {
        int position = -1;
        if (entity == null) {
            return position;
        }
        if (entity instanceof Page) {
            int offset = 0;
            BinderItem file = ((Page) entity).getFile();
            if (file == null) {
                return 1;
            }
            Page firstPage = file.getFirstPage();
            synchronized (this.pages) {
                position = getPagePosition(firstPage);
                if (position != -1) {
                    //collect page numbers from first page of the file
                    for (int i = position; i < this.pages.size(); i++) {
                        offset += 1;
                        BinderEntity page = this.pages.get(i);
                        if (page != null && page.equals(entity)) {
                            break;
                        }
                    }
                }
            }
            // A first page that is missing leaves the offset at 0, so the result is 1.
            return Math.max(offset, 1);
        }
        // Non-page entities always give 1 here, since position is still -1.
        return Math.max(position, 1);

    }

    /**
     * Get the position of the BinderEntity or -1 if not found.
     */
    public int getPagePosition(BinderEntity page) {
        Log.d(TAG, "getPagePosition page=" + page);

        if (page == null) {
            return -1;
        }

        synchronized (this.pages) {
            for (int i = 0; i < this.pages.size(); i++) {
                BinderEntity page1 = this.pages.get(i);
                if (page1 != null && page1.equals(page)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Return the pages collection.
     *
     * @return the pages collection
     */
    public List<BinderEntity> getPages() {
        // The live list is returned, so callers' changes alter the adapter contents directly.
        return pages;
    }

    /**
     * Get the current primary fragment
     *
     * @return the current primary fragment
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void setSelectListener(PageSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * Set the page controller passed to the page fragments.
     */
    public void setPageController(PageControl controller) {
        this.pageController = controller;
    }

    @Override
    public int getCount() {
        return this.pages.size();
    }

    public interface PageSelectListener {
        void onPageSelected();
    }
}
