package com.belrazo.binder.ui.pageview;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.PageAdapter;
import com.belrazo.binder.ui.pager.PagerArguments;
import com.belrazo.binder.ui.pager.PagerView;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.talmelor.pestdaily.R;

import org.parceler.Parcels;

import java.util.List;

import app.annotation.TextTagData;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.Board;
import app.signature.ui2.PageControl;
import app.ui.base.BaseViewFragment;

/**
 * Base of the page viewer: the binder named by the "binderId" argument, the pager with its
 * adapter, and the full-screen state.
 */
public abstract class BinderPageFragment extends BaseViewFragment implements ViewPager.OnPageChangeListener,
        BinderPager.PageContainerListener, View.OnClickListener, PageControl {
    /** Edit, rotate and share stay offered while another action runs. */
    protected static final boolean PAGE_TYPE_LOADED = true;
    protected Board binder;
    protected BinderPager pager;
    protected PageAdapter pagerAdapter;
    protected int dragOffset;
    private boolean fullscreenMode;

    protected abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("binderId")) {
            binder = new Board(args.getString("binderId"));
        }
    }

    @Override
    protected void onInitViews(Bundle inState) {
        setContentLayout(getLayoutId());
    }

    /**
     * The pager of the layout loads the binder's pages (its PagerArguments: the binder, the entity
     * the screen was opened for and, for a file, the folder it stands in) into the adapter, whose
     * pages this fragment controls.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.pager);
        PagerArguments args = new PagerArguments();
        args.setBinder(binder);
        Object entity = getArguments() == null ? null : Parcels.unwrap(getArguments().getParcelable("entity"));
        if (entity instanceof BinderFileVO) {
            BinderFile file = ((BinderFileVO) entity).toBinderFile();
            args.setItem(file);
            args.setFolder(file.getParent());
        } else if (entity instanceof BinderPageVO) {
            args.setItem(((BinderPageVO) entity).toBinderPage());
        }
        // The signing screens open the signature file (BinderFileVO): the pager loads its pages.
        Object signature = getArguments() == null ? null : Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
        if (signature instanceof BinderFileVO) {
            args.setOptions(((BinderFileVO) signature).toSignatureFile());
        }
        // An action's attachment (the action as BinderTransactionVO): the pager loads its references.
        Object transaction = getArguments() == null ? null : Parcels.unwrap(getArguments().getParcelable("transaction"));
        if (transaction instanceof BinderTransactionVO) {
            args.setSettings(((BinderTransactionVO) transaction).toBinderTransaction());
        }
        pager.setTag(args);
        pagerAdapter = new PageAdapter(getChildFragmentManager());
        pagerAdapter.setPageController(this);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
        pager.setOnPageContainerListener(this);
        // The pager reports the page it shows once its pages are loaded (a position it was already
        // at raises no page change): the viewer handles it as a page selected.
        pager.setOnCorePagerListener(new PagerView.PagerViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onPageChanged(int page) {
                onPageSelected(page);
            }

            @Override
            public boolean isPageLocked() {
                return false;
            }

            @Override
            public void onPagesShown(List<BinderEntity> pages) {
            }

            @Override
            public void onFileSelected(BinderItem file) {
            }
        });
    }

    public BinderEntity getCurrentEntity() {
        return pager == null || pagerAdapter == null ? null : pagerAdapter.getPage(pager.getCurrentItem());
    }

    protected PageFragment getPrimaryFragment() {
        return pagerAdapter == null ? null : (PageFragment) pagerAdapter.getCurrentFragment();
    }

    protected boolean isPageReady() {
        return getPrimaryFragment() != null;
    }

    /**
     * The page tools (annotate, clip, recording) are offered in a binder that is not locked, as a
     * page selected sets the annotate button, whether or not the pager holds pages yet (a binder's
     * clip records before there are any).
     */
    protected boolean isBinderEmpty() {
        return !binder.isLocked();
    }

    /** Moves the focus to the view; null ends the viewer's step: the viewer closes. */
    protected void onViewFocus(View view) {
        if (view != null) {
            view.requestFocus();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /** Takes the focus off the page. */
    private void clearPageFocus() {
        View focused = getView() == null ? null : getView().findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
    }

    public boolean isFullscreenMode() {
        return fullscreenMode;
    }

    /**
     * Full screen hides the action bar, but not in the sign steps (annotation mode not 0, or a
     * viewer opened on a signature file, whose step sets the mode only once it has started): they
     * go full screen and then title the bar and set its menu (Next, Done, Sign).
     */
    public void setFullscreenMode(boolean fullscreen) {
        fullscreenMode = fullscreen;
        ActionBar bar = getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
        if (bar != null) {
            if (fullscreen && !keepsBar()) {
                bar.hide();
            } else {
                bar.show();
            }
        }
    }

    /** Full screen keeps the bar in the sign steps (mode 2 is also annotating) and a signature file's viewer. */
    protected boolean keepsBar() {
        return app.annotation.AnnotationState.getInstance().getMode() != 0 || getActivity().getIntent().hasExtra("entity_file");
    }

    protected void updateMenuItems(boolean visible) {
        setHasOptionsMenu(visible);
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    protected void onBackKeyPressed() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    protected void onDragAction(int action) {
    }

    /** Subclass hook for a change of the binder's data. */
    protected void onDataChanged() {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        clearPageFocus();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTouchUp(MotionEvent event) {
    }

    @Override
    public void onOpenLink(String url, String fileName) {
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent event) {
        // A tap hides the bar or brings it back; where the bar stays, it leaves full screen (what
        // Back does) as it is.
        if (!keepsBar()) {
            setFullscreenMode(!fullscreenMode);
        }
    }

    @Override
    public void onPageTagged(String id) {
    }

    @Override
    public void onClick(View v) {
    }
    /**
     * Zero-based pager position of the entity, -1 when the pager does not hold it.
     */
    protected int removeEntity(BinderEntity entity) {
        return pagerAdapter == null ? -1 : pagerAdapter.getPagePosition(entity);
    }

    /**
     * A text tag's editing starts. Its style is its own already: set on the page again, it would size the tag's
     * editor to the tag, which one made by a tap has no width for.
     */
    public void showTextStyleSelectView2(TextTagData textTagData, float x, float y) {
    }

    /** Leaving the text style choice takes the focus off the page. */
    public void hideTextStyleSelectView2() {
        clearPageFocus();
    }
}
