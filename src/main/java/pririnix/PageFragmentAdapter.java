/*
 * Supplies the meet pager with one ScreenSharePageFragment per position, built from the
 * BinderEntity the base adapter holds at that position. When no entity is found, a plain empty
 * Fragment is returned so the pager still gets an item. When the entity is a Page of fixed type,
 * it is also kept in selectedPage before the fragment is built.
 */
package pririnix;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.model.BinderEntity;
import app.model.Page;

import com.belrazo.binder.ui.pager.PageAdapter;
import com.belrazo.util.Log;

import app.signature.ui2.PageControl;

public class PageFragmentAdapter extends PageAdapter {
    private static final String TAG = "b";
    private Page selectedPage;

    public PageFragmentAdapter(FragmentManager fm,
                               PageControl pageControl) {
        super(fm);
        this.pageController = pageControl;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        Log.d(TAG, "getItem position=" + position);
        BinderEntity page = this.getPage(position);
        if (page == null) {
            Log.e(TAG, "getItem fail to get Page!");
            fragment = new Fragment();
            return fragment;
        }

        if (page instanceof Page) {
            Page pg = (Page) page;

            if (pg.isFixedType()) {
                selectedPage = pg;
            }

        }

        fragment = ScreenSharePageFragment.newInstance(page, position);
        return fragment;
    }

}
