/*
 * Page fragment for the meet pager that builds a screen-share container for pages of view type 80
 * and otherwise uses the shared page factory. createPageView registers that container with the
 * current session's screen share provider. onDestroyView detaches and resets it, so the provider
 * and view references last only as long as this fragment's view. After the view is created,
 * annotations are cleared while the page is user-visible, and position comments are switched off.
 */
package pririnix;

import android.os.Bundle;
import android.view.View;

import app.meet.SessionManager;
import app.model.BinderEntity;
import app.model.Page;

import com.belrazo.binder.ui.page.PageFactoryHolder;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.PageView;
import com.belrazo.binder.ui.pager.PagerLabel;
import com.belrazo.meetsdk.screenshare.MxDSPageContainerView;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.util.Log;

public class ScreenSharePageFragment extends PageFragment {

    private static final String TAG = ScreenSharePageFragment.class.getSimpleName();

    /**
     * Set only in createPageView for type 80, and cleared again in onDestroyView.
     */
    private MxDSPageContainerView screenShareView;

    private MxScreenShareProvider screenShareProvider;

    public static ScreenSharePageFragment newInstance(BinderEntity page, int position) {

        // Arguments carry the position always, but the "entity" label only for a Page; any other
        // BinderEntity gets a fragment with no label.
        ScreenSharePageFragment f = new ScreenSharePageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        // The page is read under its binder's object, as PageFragment.newInstance hands it on.
        bundle.putString("binderId", page == null ? null : page.getObjectId());
        if (page instanceof Page) {
            PagerLabel label = new PagerLabel();
            label.setId(page.getId());
            label.setTitle(((Page) page).getName());
            bundle.putParcelable("entity", label);
        }

        f.setArguments(bundle);
        return f;
    }

    @Override
    protected PageView createPageView(int type) {
        PageView pageView;
        switch (type) {

            // screen share page
            case 80:
                // The container is built even without a session; it is then used as the page view
                // but is registered with no provider.
                MxDSPageContainerView dsPageContainerView=new MxDSPageContainerView(getContext());
                if (SessionManager.getInstance().getSession()!=null){
                    screenShareProvider = SessionManager.getInstance().getSession().getScreenShareProvider();
                    if (screenShareProvider != null) {
                        screenShareProvider.setContainer(dsPageContainerView);
                    }
                }
                screenShareView = dsPageContainerView;
                pageView = dsPageContainerView;
                break;
            default:
                // Every other type comes from the factory installed in PageFactoryHolder.
                pageView = PageFactoryHolder.getFactory().create(getContext(), type);
        }

        return pageView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // syncScreenShare acts only if createPageView has already produced a screen share
        // container.
        syncScreenShare();
        setPositionCommentEnable(false);
    }

    @Override
    public void onDestroyView() {
        // For any page type other than 80, both references are null here and nothing further
        // happens.
        super.onDestroyView();
        Log.d(TAG, "onDestroyView mScreenShareProvider=" + screenShareProvider);
        // The container set on the provider in createPageView is detached before the reference is
        // dropped.
        if (screenShareProvider != null) {
            screenShareProvider.setContainer(null);
            screenShareProvider = null;
        }
        // screenShareView is assigned in createPageView when a screen share container is built.
        if(screenShareView!=null){
            screenShareView.resetPageView();
            screenShareView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void setPositionCommentEnable(boolean flag) {
        if (pageView != null) {
            pageView.setPositionCommentEnable(false);
        }
    }

    /**
     * Clears annotations only while the user-visible hint is true and a screen share container
     * exists; otherwise nothing changes.
     */
    private void syncScreenShare() {
        if (getUserVisibleHint()) {
            if (screenShareView != null) {
                screenShareView.clearAnnotations();
            }
        }
    }


}
