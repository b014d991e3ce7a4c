/*
 * Shows a flat list of binder pages in a ViewPager, loads that list through a PageLoader, and
 * decides when touch gestures become page swipes. The constructor computes the edge touch zones
 * and creates the loader. Attaching binds the loader to this view and registers on the default
 * EventBus, and detaching destroys the loader and unregisters. A reload asks the loader for
 * entities, expands files into their pages, hands the list to the PageAdapter, then moves back to
 * the entity that was current before the request. Touch interception reads the primary fragment's
 * locks, the edge zones and the touch slop, while bus events are relayed to the
 * PageContainerListener.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.meetings.model.MessageBusEvent;

import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.Page;

import app.meet3.ResultListener;

/**
 * It implements PagerView so that bindLoader can hand itself to the loader through attachView.
 */
public class BinderPager extends ViewPager implements PagerView {

    private static final String TAG = BinderPager.class.getSimpleName();

    /**
     * Null from onDetachedFromWindow until the next attach. Every method that uses it checks for
     * null, so loads and binds do nothing while detached.
     */
    protected PageLoader pageLoader;

    private PagerViewListener pagerListener;

    private PageContainerListener containerListener;

    // internal attributes
    private boolean changedByCode = true;

    /**
     * Holds the position of the last ACTION_DOWN seen in onInterceptTouchEvent and is zeroed on
     * ACTION_UP. ACTION_MOVE measures its slop against its x.
     */
    private Point touchDownPoint = new Point();

    // whether the user may swipe between pages
    private boolean pageSwitchEnabled = true;

    /**
     * Both values are in pixels. A touch down with x below leftEdge or above rightEdge counts as
     * an edge touch. For example, at 1079px width and density 2.625, leftEdge is 66 and rightEdge
     * is 1013.
     */
    private int leftEdge, rightEdge = 0;

    public BinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super so that the edges and the loader exist before the first attach.
        init(context);
    }

    /**
     * Returns false when there is no adapter or the current position has no page, because getPage
     * then returns null.
     */
    private boolean isCurrentPageSpecial() {
        PageAdapter adp = (PageAdapter) getAdapter();
        int selected = super.getCurrentItem();
        if (adp != null) {
            BinderEntity page = adp.getPage(selected);
            return page != null && isSpecialPage(page);
        }
        return false;
    }

    /**
     * The second argument does not select smooth scrolling as it does in ViewPager. It is only
     * stored in changedByCode, and the move uses ViewPager's one-argument form.
     */
    @Override
    public void setCurrentItem(int position, boolean changedByCode) {
        Log.d(TAG, "setCurrentItem position=" + position + " changedByCode=" + changedByCode);
        this.changedByCode = changedByCode;
        super.setCurrentItem(position);
    }

    @Override
    public void setCurrentItem2(BinderEntity page) {
        Log.d(TAG, "jumpTo page=" + page);

        PageAdapter adp = (PageAdapter) getAdapter();
        if (adp != null) {
            int position = adp.getPagePosition(page);
            // An entity that is not in the adapter falls back to the first page.
            if (position == -1) {
                position = 0;
            }

            setCurrentItem(position, true);

            // At position 0 the listener is told directly, whether or not the selected item
            // actually changed.
            if (position == 0) {
                // notify the listener manually for the first position
                if (pagerListener != null) {
                    pagerListener.onPageChanged(0);
                }
            }
        }
    }

    /**
     * Cancel any pending loadPages tasks.
     */
    public void cancelPendingLoad() {
        if (pageLoader != null) {
            pageLoader.cancel();
        }
    }

    /**
     * Convenience method to get current primary fragment.
     *
     * @return current primary fragment
     */
    protected PageFragment getPrimaryFragment() {
        Log.d(TAG, "getPrimaryFragment ");
        PageAdapter adp = (PageAdapter) getAdapter();
        if (adp != null) {
            return (PageFragment) adp.getCurrentFragment();
        }
        return null;
    }

    /**
     * Returns the current screen size in DP: rotation compatible
     *
     * @param context the related current context
     * @return the current screen width in DP
     */
    protected int getScreenWidthDp(Context context) {
        // always return the width based on the screen rotation: the display metrics already
        // reflect the rotated size, so widthPixels is the current width in every rotation.
        int orientationWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Uses 160 dpi as the baseline for one pixel per dp. For example, 1080px at 320dpi gives a
        // factor of 2.0 and a width of 540dp.
        float scaleFactor = getScreenDensityDpi(context) / 160f;
        return (int) (orientationWidth / scaleFactor);
    }

    /**
     * Called via the constructor to init the views and components.
     */
    protected void init(Context context) {
        Log.d(TAG, "init(context) ");

        // The edges are computed first, then the loader is created. onAttachedToWindow binds the
        // loader later.
        initTouchEdges(context);
        createLoader();
    }

    /**
     * Init the overlays to control the user swipe left or right.
     */
    protected void initTouchEdges(Context context) {
        // The width makes a px to dp to px round trip, so truncation can trim a pixel. For
        // example, 1080px at 420dpi gives 411dp, which becomes 1079px at density 2.625.
        int screenWidth = dpToPx(context, getScreenWidthDp(context));
        // Rounded by dpToPx, so 25dp at density 2.625 gives 66px.
        leftEdge = dpToPx(context, 25); // edge threshold: 25dp
        rightEdge = screenWidth - leftEdge;
        Log.d(TAG, "initTouchEdge(), mLeftEdge={}px, mRightEdge={}px, screenWidth={}px", leftEdge, rightEdge, screenWidth);
    }

    /**
     * Returns true if the page is a landscape single page, which blocks swiping.
     */
    protected boolean isLandscapeSingle(BinderEntity page) {
        // Page type 90 is one of the conditions that makes canSwipePage return false.
        return page instanceof Page && ((Page) page).getPageType() == 90;
    }

    /**
     * Returns true if the user swipe is enabled
     */
    protected boolean canSwipePage() {
        // The checks run in order: a special page, then page type 90, then the primary fragment's
        // swipe lock. With no adapter or no primary fragment, swiping is allowed. A null page
        // passes both type checks, because instanceof is false for null.
        PageAdapter adp = (PageAdapter) getAdapter();
        int position = super.getCurrentItem();
        if (adp != null) {
            BinderEntity page = adp.getPage(position);
            if (isSpecialPage(page)) {
                return false;
            }

            if (isLandscapeSingle(page)) {
                return false;
            }

            PageFragment primaryFragment = (PageFragment) adp.getCurrentFragment();
            if (primaryFragment != null) {
                return !primaryFragment.isSwipeLocked();
            }
        }
        return true;
    }

    @Override
    public <T> void addItems(List<T> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // Only the first item is looked at, and only when it is a BinderItem; all other items are
        // ignored.
        T item = items.get(0);
        if (pagerListener != null && item instanceof BinderItem) {
            pagerListener.onFileSelected((BinderItem) item);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The loader is bound only while attached; onDetachedFromWindow destroys it, so it is
        // recreated here on a later attach.
        if (pageLoader == null) {
            createLoader();
        }
        // The loader gets the view tag and this view again on every attach.
        bindLoader();
        // Paired with unregisterBus in onDetachedFromWindow. EventBus rejects registering the same
        // subscriber twice, so the two calls must stay balanced.
        registerBus();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the edge zones so they follow the width after rotation.
        initTouchEdges(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pageLoader != null) {
            // The loader is paused before it is destroyed. Setting the field to null makes the
            // next attach create a fresh loader.
            pageLoader.pause();
            pageLoader.destroy();
            pageLoader = null;
        }

        unregisterBus();

        super.onDetachedFromWindow();
    }

    /**
     * Returning true takes the gesture away from the page fragment and sends it to onTouchEvent.
     * Returning false leaves it with the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With no primary fragment, nothing is ever intercepted.
        if (getPrimaryFragment() == null) {
            return false;
        }

        // A disabled pager or a touch or swipe lock on the primary fragment leaves every event to
        // the children.
        if ((!pageSwitchEnabled) || getPrimaryFragment().isTouchLocked()
                || getPrimaryFragment().isSwipeLocked()) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Every new gesture resets changedByCode, so the page changes that follow count as the
            // user's.
            resetChangedByCode();

            touchDownPoint.x = (int) event.getX();
            touchDownPoint.y = (int) event.getY();
            // A down inside an edge zone is intercepted at once unless the current page is
            // special. For example, with rightEdge 1013, x=1050 is taken. Other downs fall through
            // to ViewPager so it can track the gesture.
            if ((touchDownPoint.x < leftEdge) || (touchDownPoint.x > rightEdge)) {
                return !isCurrentPageSpecial();
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchDownPoint.x = touchDownPoint.y = 0;
        }

        // Only a single pointer on a swipeable page is judged by the slop here. Moves with more
        // pointers go to ViewPager's own logic.
        if (event.getAction() == MotionEvent.ACTION_MOVE && canSwipePage() && event.getPointerCount() == 1) {
            // check the moving threshold
            int scaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            Point touchMovePoint = new Point((int) event.getX(), (int) event.getY());
            // Only horizontal distance counts. For example, with a slop of 24px and a down at
            // x=300, a move to x=320 is not intercepted but a move to x=330 is.
            if (Math.abs(touchMovePoint.x - touchDownPoint.x) < scaledTouchSlop) {
                return false;
            } else {
                return true;
            }
        }

        // Either exception from ViewPager's handling is printed, and the event is then treated as
        // not intercepted.
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return false;
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * EventBus delivers a MessageBusEvent here only while the pager is attached and registered.
     * The what code picks the callback and the type that obj is cast to. Unknown codes, or a
     * missing container listener, drop the event.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(MessageBusEvent event) {
        switch (event.getWhat()) {
            case 504:
                if (containerListener != null) {
                    containerListener.onTouchUp((MotionEvent) event.obj);
                }
                break;
            case 501:
                if (containerListener != null) {
                    containerListener.onSingleTapConfirmed((MotionEvent) event.obj);
                }
                break;
            case 502:
                if (containerListener != null) {
                    // The payload of code 502 must be a string map. A missing url or fileName key
                    // arrives as null.
                    Map<String, String> map = (Map<String, String>) event.obj;
                    containerListener.onOpenLink(map.get("url"), map.get("fileName"));
                }
                break;
            case 503:
                if (containerListener != null) {
                    containerListener.onPageTagged((String) event.obj);
                }
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pageCount = getAdapter().getCount();
        if (pageCount == 0) {
            event.getAction();
        }
        try {
            // If ViewPager throws IllegalArgumentException, the event is reported as consumed.
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Checks if the page has one of the special page types
     */
    protected boolean isSpecialPage(BinderEntity page) {
        // Types 20 and 60 block both edge interception and swiping. Null or non-Page entities are
        // never special.
        if (page instanceof Page) {
            int pageType = ((Page) page).getPageType();
            return (pageType == 20 || pageType == 60);
        }
        return false;
    }

    /**
     * The view tag is passed only when it is a PagerArguments. The view itself is always attached.
     */
    public void bindLoader() {
        if (pageLoader == null) {
            return;
        }

        Object tag = getTag();
        if (tag instanceof PagerArguments) {
            pageLoader.attachTag((PagerArguments) tag);
        }
        pageLoader.attachView(this);
    }

    /**
     * Unlike the two-argument form, the flag is set after the move and always to true.
     */
    @Override
    public void setCurrentItem(int i) {
        Log.d(TAG, "setCurrentItem position=" + i);
        super.setCurrentItem(i);
        changedByCode = true;
    }

    public void setCurrentItemImmediately(int i) {
        Log.d(TAG, "setCurrentItem position=" + i);
        // Jumps without animation, because smoothScroll is false.
        super.setCurrentItem(i, false);
        changedByCode = true;
    }

    @Override
    public void setListItems(List<BinderEntity> pages) {
        Log.d(TAG, "setListItems pages=" + pages);
        // The listener sees the new list before the adapter replaces its contents and calls
        // notifyDataSetChanged.
        if (pagerListener != null) {
            pagerListener.onPagesShown(pages);
        }
        PageAdapter adapter = (PageAdapter) getAdapter();
        if (adapter != null) {
            adapter.updatePages(pages);
        }
    }

    /**
     * isUpdate is true only from updateItems. When it is true, a current entity missing from the
     * new list and a locked listener stop the restore step.
     */
    protected void reloadPages(final boolean isUpdate) {

        if (pageLoader == null) {
            return;
        }

        final PageAdapter adapter = (PageAdapter) getAdapter();
        // The entity shown when the request starts is captured here. It is null if the adapter is
        // empty.
        final BinderEntity currentPage = adapter.getPage(getCurrentItem());
        pageLoader.loadPages(new ResultListener<List<BinderEntity>>() {

            @Override
            public void onSuccess(List<BinderEntity> binderEntities) {
                // expand files into their pages
                List<BinderEntity> pages = new ArrayList<>();
                // Files with pages are replaced by those pages, and anything else is kept as is.
                // For example, fileA with p1 and p2, then p3, then fileB without pages gives p1,
                // p2, p3, fileB.
                for (BinderEntity entity : binderEntities) {
                    if (entity instanceof BinderItem) {
                        Log.d(TAG, "reload is file : " + entity);
                        BinderItem file = (BinderItem) entity;
                        List<?> filePages = file.getPages();
                        if (filePages != null && !filePages.isEmpty()) {
                            Log.d(TAG, "reload is file : pages = " + filePages);
                            pages.addAll(file.getPages());
                        } else {
                            pages.add(entity);
                        }
                    } else {
                        Log.d(TAG, "reload is page : " + entity);
                        pages.add(entity);
                    }
                }

                Log.d(TAG, "reload 1 is page size : " + pages.size());

                boolean pageNotFound = true;

                // The adapter already holds the new list when positions are looked up below.
                setListItems(pages);

                if (isUpdate) {
                    if (currentPage != null) {
                        BinderEntity page;

                        if (currentPage instanceof Page) {
                            // look for the current page or its file in the new list
                            for (int i = 0; i < pages.size(); i++) {
                                page = pages.get(i);

                                if (page instanceof Page) {
                                    if (page == currentPage || page.getId().equals(currentPage.getId())) {
                                        pageNotFound = false;
                                        break;
                                    }
                                } else if (page instanceof BinderItem) {
                                    BinderItem currentFile = ((Page) currentPage).getFile();
                                    if (currentFile != null && (page == currentFile || page.getId().equals(currentFile.getId()))) {
                                        pageNotFound = false;
                                        break;
                                    }
                                }
                            }
                        } else if (currentPage instanceof BinderItem) {

                            // look for the current file or one of its pages in the new list
                            for (int i = 0; i < pages.size(); i++) {
                                page = pages.get(i);

                                if (page instanceof BinderItem) {
                                    if (page == currentPage || page.getId().equals(currentPage.getId())) {
                                        pageNotFound = false;
                                        break;
                                    }
                                } else if (page instanceof Page) {
                                    BinderItem pageFile = ((Page) page).getFile();
                                    if (pageFile != null && (currentPage == pageFile || currentPage.getId().equals(pageFile.getId()))) {
                                        pageNotFound = false;
                                        break;
                                    }
                                }
                            }
                        }

                        if (pageNotFound) {
                            if (pagerListener != null) {
                                // A locked listener ends the callback here, with no move and no
                                // notification.
                                if (pagerListener.isPageLocked()) {
                                    // the page is locked, stop here
                                    return;
                                }
                            }
                            // Otherwise the reload continues as if the entity had been found.
                            pageNotFound = false;
                        }
                    }
                } else {
                    pageNotFound = false;
                }

                if (currentPage != null && !pageNotFound) {
                    // move to the current page's new position
                    int position = ((PageAdapter) getAdapter()).getPagePosition(currentPage);
                    if (position == -1) {
                        if (currentPage instanceof BinderItem) {
                            Page firstPage = ((BinderItem) currentPage).getFirstPage();
                            if (firstPage != null) {
                                position = ((PageAdapter) getAdapter()).getPagePosition(firstPage);
                            }
                        }
                    }
                    if (position != -1) {
                        // Calls ViewPager directly, so changedByCode is untouched and the jump is
                        // not animated.
                        BinderPager.super.setCurrentItem(position, false);
                    }
                }

                if (pagerListener != null) {
                    if (!pages.isEmpty()) {
                        pagerListener.onPageChanged(getCurrentItem());
                    } else if (!pageNotFound) {
                        pagerListener.onRefresh();
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (pagerListener != null) {
                    if ((errorCode == 400) && ("item object not found".equals(errorMessage))) {
                        pagerListener.isPageLocked();
                    }
                }
                Log.e(TAG, "reload(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });

    }

    @Override
    public <T> void replaceItems(List<T> items) {
        // The items are ignored. The list is always fetched again from the loader unless
        // shouldSkipReload returns true.
        if (!shouldSkipReload()) {
            reloadPages(false);
        }
    }

    @Override
    public void onViewReady() {

    }

    @Override
    public void refreshView() {
        reloadPages(false);
    }

    public void setFragmentUserVisible(boolean visible) {
        getPrimaryFragment().setUserVisibleHint(visible);
    }

    @Override
    public void hideLoading() {

    }

    protected int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds half up, so 25dp at density 2.625 gives 66px.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Returns the density DPI of the device: default is 0
     *
     * @param context the current context
     * @return The physical density of the display.
     */
    protected int getScreenDensityDpi(Context context) {
        // A null context gives 0.
        if (context == null) {
            return 0;
        }
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Creates the page loader
     */
    protected void createLoader() {
        // Called from init and again from onAttachedToWindow after a detach has dropped the
        // loader.
        pageLoader = new PagerPresenter();
    }

    /**
     * Subclasses can return true to make replaceItems skip its reload.
     */
    protected boolean shouldSkipReload() {
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void refreshPages(){
        reloadPages(false);
    }

    /**
     * Convenience method to register to the event bus
     */
    protected void registerBus() {
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    public void setOnCorePagerListener(PagerViewListener listener) {
        this.pagerListener = listener;
    }

    public void setOnPageContainerListener(PageContainerListener listener) {
        this.containerListener = listener;
    }

    /**
     * Sets the enabled flag for swiping the view per page
     *
     * @param enabled true enables the paging, false disables the paging
     */
    public void setPageSwitchEnabled(boolean enabled) {
        // When false, onInterceptTouchEvent never intercepts, so the children keep every gesture.
        this.pageSwitchEnabled = enabled;
    }

    public void resetChangedByCode() {
        // Called on every ACTION_DOWN in onInterceptTouchEvent.
        changedByCode = false;
    }

    /**
     * Convenience method to unregister to the event bus
     */
    protected void unregisterBus() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public <T> void updateItems(List<T> items) {
        // The items are ignored, and the reload runs in update mode.
        reloadPages(true);
    }

    /**
     * Receives the touch, link and tag events that onSubscribeEvent relays from the event bus.
     */
    public interface PageContainerListener {

        void onTouchUp(MotionEvent event);

        void onOpenLink(String url, String fileName);

        void onSingleTapConfirmed(MotionEvent event);

        void onPageTagged(String id);
    }

}
