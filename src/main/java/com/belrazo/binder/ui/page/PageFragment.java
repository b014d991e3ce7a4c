package com.belrazo.binder.ui.page;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.annotation.BubbleTagData;
import app.annotation.TextTagData;
import app.annotation.ToolType;
import annotation.ToolItem;
import app.res.StringRes;
import app.annotation.element.SvgElement;
import app.ui.listener.ResultCallback;
import app.meet3.ResultListener;
import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.Feed;
import app.model.Page;
import app.res.StringRes;

import com.belrazo.binder.ui.page.location.LocationPage;
import com.belrazo.binder.ui.page.web.WebPageContainer;
import com.belrazo.binder.ui.pager.PagerItem;
import com.belrazo.binder.ui.pager.PagerLabel;
import com.belrazo.util.Log;

import app.signature.ui2.PageControl;

import java.util.List;

/**
 * A Fragment for displaying a PageView.
 */
public class PageFragment extends Fragment implements PageListListener {
    public static final String TAG = PageFragment.class.getSimpleName();
    private BinderEntity entity;
    public PageView pageView;
    private PageControl pageControl;
    private PagePresenter presenter;
    private String title;

    /**
     * The entity is reduced to a parcelable holding only id and title, keyed "entity"; onCreate
     * rebuilds a BinderItem from a PagerItem and a Page from a PagerLabel. Any other entity type
     * stores no "entity" argument, so the rebuilt entity stays null.
     */
    public static PageFragment newInstance(BinderEntity entity, int position) {
        PageFragment fragment = new PageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        // The page is read under its binder's object, which the parcelled entities do not carry.
        arguments.putString("binderId", entity == null ? null : entity.getObjectId());
        if (entity instanceof BinderItem) {
            PagerItem pagerEntity = new PagerItem();
            pagerEntity.setId(entity.getId());
            pagerEntity.setTitle(((BinderItem) entity).getName());
            arguments.putParcelable("entity", pagerEntity);
        } else if (entity instanceof Page) {
            PagerLabel pagerEntity = new PagerLabel();
            pagerEntity.setId(entity.getId());
            pagerEntity.setTitle(((Page) entity).getName());
            arguments.putParcelable("entity", pagerEntity);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * create root view of page.
     */
    private View createRootView() {
        // use relative layout.as root container
        RelativeLayout rootLayout = new RelativeLayout(getContext());
        rootLayout.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // Page type 1 is the fallback when the entity is neither a Page nor a BinderItem, or when a
        // BinderItem has no first page.
        int pageType = 1;

        if (entity instanceof Page) {
            Log.i(TAG, "createRootView(), it is a page.");
            pageType = ((Page) entity).getPageType();
        } else if (entity instanceof BinderItem) {
            Log.i(TAG, "createRootView(), it is a file.");
            Page page = ((BinderItem) entity).getFirstPage();
            if (page != null) {
                pageType = page.getPageType();
            } else {
                pageType = 1;
            }
        }

        Log.i(TAG, "createRootView(), page type = " + pageType);
        // The factory may return null; the fragment still returns an empty root layout, and every
        // pageView delegate below becomes a no-op.
        pageView = createPageView(pageType);
        if (pageView == null) {
            Log.e(TAG, "createRootView mPageContainer is null!");
        } else {
            // The page control must already be set before onCreateView for the new view to receive
            // it; a later setPageControl also pushes it to the existing view.
            pageView.setPageControl(pageControl);
            pageView.setTag(entity);
            rootLayout.addView(pageView, RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        return rootLayout;
    }

    public void setBubbleTag(BubbleTagData item) {
        if (pageView != null) {
            pageView.setBubbleTagData(item);
        }
    }

    public void setTextString(String text) {
        if (pageView != null) {
            pageView.updateText(text);
        }
    }

    public void addElement(Page remotePage, int type, long time) {
        if (pageView != null) {
            pageView.onVideoStatusUpdate(remotePage, type, time);
        }
    }

    public void clearSelection() {
        if (pageView != null) {
            pageView.clearSelection();
        }
    }

    public void selectElement(String elementID) {
        if (pageView != null) {
            pageView.setCurrentElement(elementID);
        }
    }

    public void setTool(ToolType tool) {
        // Setting the same tool again is skipped, except Image, which is always reapplied so
        // repeated image picks still reach the view.
        if (pageView != null && (pageView.getAnnotationTool() != tool || tool == ToolType.Image)) {
            pageView.setAnnotationTool(tool);
        }
        // Text and audio bubble tools reset the text style to black, no outline, size 50 each time
        // they are selected.
        if (tool == ToolType.Text || tool == ToolType.AudioBubble) {
            TextTagData textItem = new TextTagData();
            textItem.fontColor = 0xff000000;
            textItem.outlineColor = null;
            textItem.fontSize = 50;
            setTextTagData(textItem);
        }
    }

    public void setColor(int penColor) {
        if (pageView != null) {
            pageView.setColor(penColor);
        }
    }

    public void setPageControl(PageControl pageControl) {
        Log.w(TAG, "setPageControl pageControl=" + pageControl);
        this.pageControl = pageControl;
        if (pageView != null) {
            pageView.setPageControl(pageControl);
        }
    }

    public void setPositionCommentEnable(boolean isEnable) {
        if (pageView != null) {
            pageView.setPositionCommentEnable(isEnable);
        }
    }

    /**
     * Passes on whether this page is the primary one.
     */
    public void setPrimary(boolean Primary) {
        if (pageView != null) {
            pageView.setPrimary(Primary);
        }
    }

    public void setStrokeWidth(float mStrokeWidth) {
        if (pageView != null) {
            pageView.setStrokeWidth(mStrokeWidth);
        }
    }

    public void setTextTagData(TextTagData textItem) {
        if (pageView != null) {
            pageView.setTextTagData(textItem);
        }
    }

    public void setSelectMode() {
        if (pageView != null) {
            pageView.setSelectMode();
        }
    }

    public void setDrawMode() {
        if (pageView != null) {
            pageView.setDrawMode();
        }
    }

    public void setEraseMode() {
        if (pageView != null) {
            pageView.setEraseMode();
        }
    }

    /** The remote drawer ended its stroke: the element being drawn is committed. */
    public void endDrawing() {
        if (pageView != null) {
            pageView.resetView();
        }
    }

    /** The remote drawer's points (x, y pairs, page coordinates) are shown as the pointer in turn. */
    public void drawPoints(int[] points) {
        if (pageView != null && points != null) {
            for (int i = 0; i + 1 < points.length; i += 2) {
                pageView.showPointerAt(points[i], points[i + 1]);
            }
        }
    }

    public void finishDrawing() {
        if (pageView != null) {
            pageView.finishDrawing();
        }
    }

    public void undo() {
        if (pageView != null) {
            pageView.undo();
        }
    }

    /** Drops the page's temporary state before another annotation tool is set. */
    public void prepareToolChange() {
        if (pageView != null) {
            pageView.clearTemporaryState();
        }
    }

    /**
     * Both element callbacks only ask the page control to refresh page info; the item lists are
     * not read.
     */
    @Override
    public void onElementsAdded(List<Feed> items) {
        if (pageControl != null) {
            pageControl.refreshPageInfo();
        }
    }

    public void setPointerMode(boolean mPointerEnabled) {
        if (pageView != null) {
            pageView.setPointerMode(mPointerEnabled);
        }
    }

    @Override
    public void onElementsRemoved(List<Feed> items) {
        if (pageControl != null) {
            pageControl.refreshPageInfo();
        }
    }

    public void setPanMode() {
        if (pageView != null) {
            pageView.setPanMode();
        }
    }

    public void setCurrentElementId(String id) {
        if (pageView != null) {
            pageView.setCurrentElement(id);
        }
    }

    public void onPointerEvent(int action, float rawX, float rawY, float deltaX, float deltaY) {
        if (pageView != null) {
            pageView.onPointerEvent(action, rawX, rawY, deltaX, deltaY);
        }
    }

    public void resetZoom() {
        if (pageView != null) {
            pageView.reset();
        }
    }

    public void hidePointerAndRefresh() {
        if (pageView != null) {
            pageView.clearPointer();
        }
    }

    public void refreshPointer() {
        if (pageView != null) {
            pageView.refreshPointer();
        }
    }

    /**
     * A faded page is drawn at half opacity; otherwise fully opaque.
     */
    public void setPageAlpha(boolean fade) {
        if (pageView != null) {
            pageView.setAlpha(fade ? 0.5f : 1.0f);
        }
    }

    public void cancelEditing() {
        if (pageView != null) {
            pageView.cancelAction();
        }
    }

    public void resetTool(boolean isShown) {
        if (pageView != null) {
            pageView.resetTool(isShown);
        }
    }

    public void refreshView() {
        if (pageView != null) {
            pageView.refresh();
        }
    }

    /** After a signee change succeeds: the page reloads its signature elements and says so. */
    public void showSignSuccess() {
        loadElements();
        if (getContext() != null) {
            Toast.makeText(getContext(), StringRes.reassign_success, Toast.LENGTH_SHORT).show();
        }
    }

    public void refreshSignatures() {
        loadElements();
    }

    /** A change in the elements' data reloads them; otherwise the page is only redrawn. */
    public void onDataChanged(boolean reload) {
        if (reload) {
            loadElements();
        } else {
            refreshView();
        }
    }

    public void clearPage() {
        if (pageView != null) {
            pageView.clearAll();
        }
    }

    public void setPanMode2() {
        if (pageView != null) {
            pageView.enterPanMode();
        }
    }

    public void resetPointer() {
        if (pageView != null) {
            pageView.hidePointer();
        }
    }

    public void saveElements(ResultCallback<Void> callback) {
        if (pageView != null) {
            pageView.saveElements(callback);
        }
    }

    /** An element still selected on the page holds changes not yet committed. */
    public boolean hasPendingChanges() {
        return pageView != null && pageView.isSelectionActive();
    }

    public boolean isEditing() {
        return hasPendingChanges();
    }

    /**
     * Commits the page's annotations; the listener hears when they are saved. Without a page view
     * there is nothing to commit and the listener is told at once.
     */
    public void commitChanges(ResultListener<Void> listener) {
        if (pageView != null) {
            pageView.exportAnnotations(listener);
        } else if (listener != null) {
            listener.onSuccess(null);
        }
    }

    public void saveEdits(ResultListener<Void> listener) {
        commitChanges(listener);
    }

    public void savePendingChanges(ResultListener<Void> listener) {
        commitChanges(listener);
    }

    public void endElementEdit(ResultListener<Void> listener) {
        commitChanges(listener);
    }

    public void resetState() {
        if (pageView != null) {
            pageView.reset();
        }
    }

    public void resetSignState() {
        if (pageView != null) {
            pageView.exitSignMode();
        }
    }

    /** Drops the page's temporary state (selection handles, pending input) before the pager moves. */
    public void prepareForPageChange() {
        if (pageView != null) {
            pageView.clearTemporaryState();
        }
    }

    public void loadElements() {
        if (pageView != null) {
            pageView.loadElements();
        }
    }

    public ToolType getAnnotationTool() {
        // Null when no page view exists, so callers must handle a missing tool.
        return pageView != null ? pageView.getAnnotationTool() : null;
    }

    public String getCurrentElementId() {
        if (pageView != null) {
            return pageView.getCurrentElementId();
        }
        return null;
    }

    public List<SvgElement> getGroupElements() {
        if (pageView != null) {
            return pageView.getGroupElements();
        }
        return null;
    }

    public void getPageLocation(int location[]) {
        if (pageView != null) {
            pageView.getLocationOnScreen(location);
        }
    }

    /**
     * Restores view state only if the view was built; onCreateView runs before this callback.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (pageView != null) {
            pageView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments() is assumed non-null, which holds for fragments built through newInstance.
        Parcelable parcelable = args.getParcelable("entity");
        if (parcelable instanceof PagerItem) {
            entity = new BinderItem();
            entity.setId(((PagerItem) parcelable).getId());
            title = ((PagerItem) parcelable).getTitle();
        } else if (parcelable instanceof PagerLabel) {
            entity = new Page();
            entity.setId(((PagerLabel) parcelable).getId());
            title = ((PagerLabel) parcelable).getTitle();
        }
        if (entity != null) {
            entity.setObjectId(args.getString("binderId"));
        }

        // A presenter is created only if the page control was set before onCreate and asks for
        // one; a control set later does not create it.
        if (pageControl != null && pageControl.usePresenter()) {
            presenter = new PagePresenterImpl(title);
            presenter.bindEntity(entity);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is released and dropped here, while onDestroyView only detaches it, so it
        // survives view recreation.
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }
        if (pageView != null) {
            pageView.releaseResources();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
        Log.w(TAG, "onDestroyView");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pageView != null) {
            pageView.onPause();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (pageView != null) {
            pageView.onActivated();
            // Resuming re-sends the current visibility hint because the view may have been created
            // after setUserVisibleHint was called.
            pageView.setUserVisibleHint(getUserVisibleHint());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (pageView != null) {
            pageView.setUserVisibleHint(isVisibleToUser);
        }
    }

    /** A page being drawn on keeps the pager from swiping. */
    public boolean isSwipeLocked() {
        return pageView != null && pageView.canDraw();
    }

    /** A selected element takes the touches. */
    public boolean isTouchLocked() {
        return pageView != null && pageView.isSelectionActive();
    }

    /** True until the page view exists. */
    public boolean needsRefresh() {
        return pageView == null;
    }

    /**
     * Returns -1 when there are no arguments or no stored position.
     */
    public int getPosition() {
        if (super.getArguments() == null) {
            return -1;
        }
        return super.getArguments().getInt("position", -1);
    }

    public void refreshVisibility() {
        if (pageView != null) {
            pageView.refreshVisibility();
        }
    }

    public boolean canUndo() {
        if (pageView != null) {
            return pageView.canUndo();
        }
        return false;
    }

    public boolean canRedo() {
        if (pageView != null) {
            return pageView.canRedo();
        }
        return false;
    }

    public boolean hasSelection() {
        if (pageView != null) {
            return pageView.isSelectionActive();
        }
        return false;
    }

    public void showPointerAt(long x, long y) {
        if (pageView != null) {
            pageView.showPointerAt(x, y);
        }
    }

    public void notifyFileUpdated(BinderItem file) {
        if (pageView != null) {
            pageView.notifyFileUpdated(file);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createRootView();
    }

    public BinderEntity getEntity() {
        return entity;
    }

    public PageView getPageView() {
        return pageView;
    }

    /**
     * Overridable hook; subclasses can supply a page view without the shared factory.
     */
    protected PageView createPageView(int pageType) {
        return PageFactoryHolder.getFactory().create(getContext(), pageType);
    }

    public boolean isLocationPage() {
        return pageView instanceof LocationPage;
    }

    public boolean isWebPage() {
        return pageView instanceof WebPageContainer;
    }
    /**
     * Annotations of the page (its position comments) are shown or hidden, e.g. hidden while a
     * document is signed.
     */
    public void setAnnotationVisible(boolean visible) {
        if (pageView != null) {
            pageView.setPositionCommentEnable(visible);
        }
    }

    /** Sign mode (1): the page takes the sign tool. */
    public void showSignToolbar() {
        if (pageView != null) {
            pageView.setDrawMode();
        }
    }

    /** Annotation mode 2, or pointer mode 4 when pointer is true. */
    public void showAnnotationToolbar(boolean pointer) {
        if (pageView != null) {
            pageView.setPointerMode(pointer);
        }
    }

    /** The tool item's type is the ToolType's position. */
    public void onToolSelected(ToolItem item) {
        setTool(ToolType.values()[item.getType()]);
    }

    /** The page leaves room at its bottom for the tool panel of the given height. */
    public void setFullscreenMode(int toolHeight) {
        if (pageView != null) {
            pageView.setPadding(0, 0, 0, toolHeight);
        }
    }

    /** Ready once the page view is built. */
    public boolean isReady() {
        return pageView != null;
    }

    /**
     * The listener hears after the page view's pending layout; with no page view it gets an error.
     */
    public void waitForReady(final ResultListener<Void> listener) {
        if (pageView != null) {
            pageView.post(() -> listener.onSuccess(null));
        } else {
            listener.onError2(-1, "no page view");
        }
    }

    public void updateContextMenuLabel() {
        refreshView();
    }

    /** A page that is not interactive takes no touches. */
    public void setInteractive(boolean interactive) {
        if (pageView != null) {
            pageView.setEnabled(interactive);
        }
    }

    public void hideToolbar() {
        if (pageView instanceof PageActionListener) {
            ((PageActionListener) pageView).hideActions();
        }
    }

    /**
     * Shows the page's actions when asked to, so the user sees the pages around the current one
     * can be reached.
     */
    public void showAdjacentPageToast(boolean show) {
        if (show && pageView instanceof PageActionListener) {
            ((PageActionListener) pageView).showActions();
        }
    }

    /**
     * On entering sign mode at once (PageViewFragment.startSignNowDeferred): the page's actions,
     * which startSignNow shows at the same step through showAdjacentPageToast(true).
     */
    public void showUnsupportedFileDialog() {
        showAdjacentPageToast(true);
    }

    /** Drops the current selection before the annotation tools come up. */
    public void prepareAnnotation() {
        clearSelection();
    }

    /** Editing starts in draw mode; false leaves the page in select mode. */
    public void startEditing(boolean draw) {
        if (draw) {
            setDrawMode();
        } else {
            setSelectMode();
        }
    }

    /**
     * A tap while an element is selected clears that selection and is consumed.
     */
    public boolean consumeSingleTap() {
        if (hasSelection()) {
            clearSelection();
            return true;
        }
        return false;
    }

    public void refreshSignerInfo() {
        if (pageControl != null) {
            pageControl.refreshPageInfo();
        }
    }
}
