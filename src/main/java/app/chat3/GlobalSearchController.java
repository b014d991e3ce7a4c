/*
 * Provides the global search screen: each createFragment call returns a new SearchFragment. The
 * controller registers itself in KeyValueCache with a null first key and its class name at
 * construction. onComplete removes that entry after the inherited callbacks and the search history
 * are cleared.
 */
package app.chat3;

import androidx.fragment.app.Fragment;

import app.chatconfig.FragmentProvider;
import app.core.KeyValueCache;
import app.ui.listener.ContextAction;

import com.belrazo.binder.ui.search.global.SearchFragment;
import com.belrazo.util.Log;

/**
 * 搜索功能控制器.
 */
public class GlobalSearchController extends BaseController implements FragmentProvider {

    private static final String TAG = "f";

    private ContextAction<String[]> searchHistory;

    public GlobalSearchController() {
        KeyValueCache.getInstance().put(null, GlobalSearchController.class.getSimpleName(), this);
    }

    @Override
    public Fragment createFragment() {
        Log.i(TAG, "createGlobalSearchFragment() called");
        SearchFragment fragment = SearchFragment.newInstance();
        Log.i(TAG, "createGlobalSearchFragment() returned: " + fragment);
        return fragment;
    }

    @Override
    public void onComplete() {
        // Calling super first means every inherited callback is nulled before the cache entry is
        // removed.
        super.onComplete();
        this.setSearchHistory(null);
        KeyValueCache.getInstance().remove(null, GlobalSearchController.class.getSimpleName());
    }

    public void setSearchHistory(ContextAction<String[]> searchHistory) {
        this.searchHistory = searchHistory;
    }
}
