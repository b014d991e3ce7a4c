/*
 * Shows a meeting's video participants in one of three modes: an expanded list panel of
 * thumbnails, a single collapsed thumbnail, or a small restore icon. The view keeps its own
 * participant list, which addRoster, removeRoster and onRosterUpdated change before pushing the
 * change to whichever child exists. Each mode switch removes the other modes' children and builds
 * the new one, and onLayout rebuilds the child for the current viewMode when it is missing. Clicks
 * from the children come back through this view and go out to ItemChangedListener. The video
 * window mode, normal or presenting, decides which participant the collapsed view shows and when
 * the restore icon is visible.
 */
package com.belrazo.binder.ui.meet.video.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;

import app.kit.ApplicationDelegate;
import app.meet.video.VideoParticipant;
import app.meet.video.VideoWindowMode;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.StringRes;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.video.main.MXVideoActiveView;
import com.belrazo.binder.ui.meet.video.main.VideoCollapsedView;
import com.belrazo.binder.ui.meet.video.main.VideoThumbView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements its children's callbacks so that each click or attach/detach event passes through
 * here before it is forwarded to the outer listener.
 */
public class MXVideoThumbsContainerView extends FrameLayout
        implements MXVideoThumbsListView.OnItemChangedListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, VideoCollapsedView.OnCollapsedClickListener {

    private static final String TAG = MXVideoThumbsContainerView.class.getSimpleName();

    /**
     * Adds roster clicks and presenter changes to the attach/detach callbacks;
     * onPresenterSet(null, false) is how removing the presenter is reported.
     */
    public interface ItemChangedListener extends MXVideoThumbsListView.OnItemChangedListener{
        void onRosterClicked(VideoParticipant roster);
        void onPresenterSet(VideoParticipant roster, boolean enabled);
    }

    /**
     * Selects the child to show: EXPAND_MODE is the VideoThumbsPanel, COLLAPSED_MODE is the
     * VideoCollapsedView, and MINIMIZED_MODE is the restore icon.
     */
    public enum ViewMode {
        EXPAND_MODE(0),
        COLLAPSED_MODE(1),
        MINIMIZED_MODE(2);

        private int code;

        ViewMode(int code) {
            this.code = code;
        }
    }

    /**
     * Static cache of the restore bitmap width, shared by all instances; 0 means not yet computed.
     */
    private static int restoreIconSize;
    /**
     * Set by each add*View method and by setViewMode; onLayout and setVisibility rebuild the child
     * that matches this value.
     */
    private ViewMode viewMode = ViewMode.COLLAPSED_MODE;
    private VideoThumbsPanel expandedView;
    private VideoCollapsedView collapsedView;
    private ImageView restoreIcon;
    /**
     * Participant list owned by this view; it is handed to the expanded panel when that panel is
     * created.
     */
    private List<VideoParticipant> rosters = new ArrayList<VideoParticipant>();
    private ItemChangedListener itemChangedListener;
    private MXVideoActiveView activeView;
    private VideoWindowMode videoWindowMode;
    /**
     * Set from outside; showItemMenu compares it with a thumbnail's participant by user id.
     */
    private VideoParticipant spotlight;
    /**
     * Set when a presenting participant is added or updated with video on; cleared when that
     * participant stops video or is removed.
     */
    private VideoParticipant presenterRoster;

    public MXVideoThumbsContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Builds the popup for a thumbnail. Item ids map to actions: 1 calls onRosterClicked, 2 calls
     * onPresenterSet(roster, true), and 3 calls onPresenterSet(null, false). When the
     * participant's video is off, a menu appears only if the active view is active and the
     * participant is the spotlight.
     */
    private void showItemMenu(final View view) {
        if (view == null)
            return;

        VideoThumbView videoItem = (VideoThumbView)view;
        // In a one-on-one call the click is reported at once, before any menu is considered.
        if (is1On1()) {
            itemChangedListener.onRosterClicked(videoItem.getRoster());
        }

        if (videoItem.getRoster().isVideoStarted() == false) {
            if (activeView.isActive() == false)
                return;

            if (spotlight == null || !TextUtils.equals(spotlight.getUserId(), videoItem.getRoster().getUserId()))
                return;
        }

        PopupMenu popup = new PopupMenu(getContext(), view);
        // An inactive active view offers spotlight and set presenter. An active one offers remove
        // presenter for the spotlight user and set presenter for anyone else. For example, with
        // video off, the active view active and the same user as spotlight, only remove presenter
        // is shown.
        if (activeView.isActive() == false) {
            popup.getMenu().add(Menu.NONE, 1, Menu.NONE, StringRes.spotlight);
            popup.getMenu().add(Menu.NONE, 2, Menu.NONE, StringRes.setPresenter);
        } else {
            if (spotlight != null && TextUtils.equals(spotlight.getUserId(), videoItem.getRoster().getUserId()))
                popup.getMenu().add(Menu.NONE, 3, Menu.NONE, StringRes.removePresenter);
            else
                popup.getMenu().add(Menu.NONE, 2, Menu.NONE, StringRes.setPresenter);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 1) {
                    if (itemChangedListener != null) {
                        VideoThumbView targetView = (VideoThumbView) view;
                        if (targetView != null)
                            itemChangedListener.onRosterClicked(targetView.getRoster());
                    }
                } else if (item.getItemId() == 2) {
                    if (itemChangedListener != null) {
                        VideoThumbView targetView = (VideoThumbView) view;
                        if (targetView != null)
                            itemChangedListener.onPresenterSet(targetView.getRoster(), true);
                    }
                } else if (item.getItemId() == 3) {
                    if (itemChangedListener != null) {
                        itemChangedListener.onPresenterSet(null, false);
                    }
                }
                // Returns false, so the menu item click is reported as not consumed.
                return false;
            }
        });
        popup.show();
    }

    /**
     * Does nothing when there is exactly one participant and the call is not presenting. It does
     * not remove an existing collapsed view, so onVideoClick and setVisibility remove it first.
     */
    private void switchToCollapseMode() {
        Log.w(TAG, "switchToCollapseMode");
        if (hasSingleRoster() && videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting)
            return;

        // remove expanded mode items
        removeExpandedView();

        // remove minimize mode items
        removeRestoreIcon();

        // create collapsed mode
        addCollapsedView();
        requestLayout();
    }

    private void switchToExpandMode() {
        // remove collapse mode items
        removeCollapsedView();

        // remove minimize mode items
        removeRestoreIcon();

        // create expand mode
        addExpandedView();
        requestLayout();
    }

    private void switchToMinimizedMode() {
        // remove collapse mode items
        removeCollapsedView();

        // remove expand mode items
        removeExpandedView();

        // create minimized mode
        addRestoreIcon();
        updateRestoreIconVisibility();
        requestLayout();
    }

    /**
     * Normal mode hides the icon when there is a single participant, and presenting mode shows it
     * when there is any participant. Any other window mode, including none set yet, leaves the
     * visibility unchanged.
     */
    private void updateRestoreIconVisibility() {
        if (null == restoreIcon)
            return;

        if (videoWindowMode == VideoWindowMode.kAVVideoWindowModeNormal) {
            if (hasSingleRoster())
                restoreIcon.setVisibility(View.GONE);
            else
                restoreIcon.setVisibility(View.VISIBLE);
        } else if (videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
            if (getRosterCount() > 0)
                restoreIcon.setVisibility(View.VISIBLE);
            else
                restoreIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the participant in this order: none when the list is empty; in presenting mode, the
     * active view's participant; outside one-on-one, the first host; otherwise the first
     * participant who is not the active view's participant. Example: [A host, B], one-on-one,
     * active A gives B.
     */
    private VideoParticipant getCollapsedRoster() {
        if (getRosterCount() < 1)
            return null;

        if (activeView != null && videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting)
            return activeView.getActiveRoster();

        if (!is1On1()) {
            for (VideoParticipant roster : rosters) {
                if (roster.isHost())
                    return roster;
            }
        }

        for (VideoParticipant roster : rosters) {
            if (!roster.sameUser(activeView.getActiveRoster())) {
                return roster;
            }
        }

        return null;
    }

    /**
     * Reads the restore drawable's bitmap width once and caches it. The drawable must be a
     * BitmapDrawable, and onMeasure uses this size for both dimensions.
     */
    private static int getRestoreIconSize() {
        if (restoreIconSize == 0) {
            Drawable drawable = ApplicationDelegate.getDrawable2(DrawableResources.restoreIcon);
            Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
            restoreIconSize = bmp.getWidth();
        }
        return restoreIconSize;
    }

    /**
     * Tells the listener the thumbnail is detached before the view is dropped, so its video can
     * stop being rendered there.
     */
    private void removeCollapsedView() {
        if (null == collapsedView)
            return;
        removeView(collapsedView);
        if (itemChangedListener != null) {
            itemChangedListener.onItemDetached(collapsedView);
        }
        collapsedView.setVisibility(View.GONE);
        collapsedView = null;
    }

    /**
     * Clears the panel's participant list before removing it. If the panel is not a child, the
     * reference is kept.
     */
    private void removeExpandedView() {
        if (null == expandedView)
            return;
        if (indexOfChild(expandedView) != -1) {
            expandedView.getThumbsListView().setRosters(null);
            removeView(expandedView);
            expandedView = null;
        }
    }

    private void removeRestoreIcon() {
        if (null != restoreIcon) {
            removeView(restoreIcon);
            restoreIcon.setImageBitmap(null);
            restoreIcon = null;
        }
    }


    /**
     * setForceDarkAllowed exists only from API 29 on.
     */
    @SuppressWarnings("deprecation")
	private void init() {
        if (Build.VERSION.SDK_INT >= 29) {
            this.setForceDarkAllowed(false);
        }
        setBackgroundColor(Color.TRANSPARENT);
        // The list is empty here, so hasSingleRoster is false and the switch always creates
        // collapsedView. That is why the next line can hide it without a null check.
        switchToCollapseMode();
        collapsedView.setVisibility(View.GONE);
    }

    /**
     * In presenting mode the left icon becomes an expand button only when there are more than two
     * participants; in other modes it is always shown as expand. The view is laid out to the
     * current size before it is added.
     */
    private void addCollapsedView() {
        viewMode = ViewMode.COLLAPSED_MODE;
        collapsedView = new VideoCollapsedView(getContext());
        collapsedView.set1On1Status(is1On1());
        collapsedView.setOnVideoThumbItemListener(this);
        if (videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
            if (rosters.size() > 2)
                collapsedView.showLeftIconAsExpand();
            else
                collapsedView.hideLeftIcon();
        } else {
            collapsedView.showLeftIconAsExpand();
        }
        collapsedView.showLeftIcon(true);

        collapsedView.setRoster(getCollapsedRoster());
        collapsedView.layout(0, 0, getWidth(), getHeight());
        addView(collapsedView);
        if (itemChangedListener != null)
            itemChangedListener.onItemAttached(collapsedView);
    }

    /**
     * Registers this view for all panel callbacks, then lays the panel out and gives it the
     * participant list.
     */
    private void addExpandedView() {
        viewMode = ViewMode.EXPAND_MODE;
        expandedView = new VideoThumbsPanel(getContext());
        expandedView.setOnItemListener(this);
        expandedView.setOnItemClickListener(this);
        expandedView.setOnItemLongClickListener(this);
        expandedView.setOnItemChangedListener(this);
        addView(expandedView);
        expandedView.layout(0, 0, getWidth(), getHeight());
        expandedView.getThumbsListView().setRosters(rosters);
    }

    /**
     * Places the icon at the right edge, centered vertically; a click on it goes back to collapsed
     * mode.
     */
    private void addRestoreIcon() {
        viewMode = ViewMode.MINIMIZED_MODE;
        restoreIcon = new ImageView(getContext());
        restoreIcon.setId(IdRes.restoreIcon);
        restoreIcon.setImageResource(DrawableResources.restoreIcon);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        addView(restoreIcon);
        restoreIcon.setLayoutParams(params);
        restoreIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchToCollapseMode();
            }
        });
    }

    /**
     * Hides the thumbnail in normal mode with at most one participant, or in presenting mode with
     * none. Otherwise it shows the thumbnail and re-picks its participant. Example: normal mode
     * with two participants is shown.
     */
    public void updateCollapsedView() {
        if (collapsedView != null) {
            if (!(getRosterCount() <= 1 && videoWindowMode == VideoWindowMode.kAVVideoWindowModeNormal) &&
                    !(getRosterCount() == 0 && videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting)) {
                collapsedView.setVisibility(View.VISIBLE);
                collapsedView.setRoster(getCollapsedRoster());
            } else {
                collapsedView.setVisibility(View.GONE);
            }

            // A visible thumbnail is reported attached when its participant's video has started
            // and detached when it has not, so the listener can match rendering to it.
            if (collapsedView.getRoster() != null && collapsedView.getVisibility() == View.VISIBLE) {
                if (collapsedView.getRoster().isVideoStarted())
                    itemChangedListener.onItemAttached(collapsedView);
                else
                    itemChangedListener.onItemDetached(collapsedView);
            }
        }
    }


    /**
     * Copies the update into the first entry with the same user. Unknown participants are not
     * added, but the update is still passed to the expanded list.
     */
    public void onRosterUpdated(VideoParticipant roster) {
        if (null == roster)
            return;

        VideoParticipant existedRoster = null;
        for (int i = 0; i < rosters.size(); i++) {
            if (rosters.get(i).sameUser(roster)) {
                existedRoster = rosters.get(i);
                existedRoster.copyFrom(roster);
                break;
            }
        }

        // presenterRoster takes the incoming object, not the list entry, and only when a matching
        // entry exists.
        if (existedRoster != null && roster.isPresenter()) {
            if (roster.isVideoStarted())
                presenterRoster = roster;
            else
                presenterRoster = null;
        }

        updateRestoreIconVisibility();

        updateCollapsedView();

        if (null != expandedView) {
            expandedView.getThumbsListView().updateRoster(roster);
        }

    }


    /**
     * Acts only in one-on-one calls. The collapsed view is rebuilt after the listener runs, so
     * getCollapsedRoster is evaluated again.
     */
    @Override
    public void onCollapsedClick(VideoThumbView videoItem) {
        Log.d(TAG, "onVideoClicked videoItem=" + videoItem.getRoster() + " is1On1=" + is1On1());
        if (is1On1() == false)
            return;
        if (itemChangedListener != null) {
            itemChangedListener.onRosterClicked(videoItem.getRoster());

            removeCollapsedView();
            switchToCollapseMode();
        }
    }

    public boolean hasSingleRoster() {
        return rosters.size() == 1;
    }

    /**
     * Returns the first participant who is not a host, or the first participant when all are
     * hosts. Example: [host H, guest G] gives G.
     */
    public VideoParticipant getActiveRoster() {
        if (rosters.size() == 0)
            return null;
        else if (rosters.size() == 1)
            return rosters.get(0);

        for (VideoParticipant roster : rosters) {
            if (!roster.isHost()) {
                return roster;
            }
        }
        return rosters.get(0);
    }

    /**
     * Adds 90 pixels (6 × 15) to the icon or collapsed item height; with neither child present it
     * falls back to the default thumbnail height.
     */
    public int getExpectedHeight() {
        if (indexOfChild(restoreIcon) != -1) {
            return getRestoreIconSize() + 6 * 15;
        } else if (indexOfChild(collapsedView) != -1) {
            return collapsedView.getItemViewHeight() + 6 * 15;
        }
        return VideoThumbView.getDefItemViewHeight();
    }

    /**
     * The presenter is returned when there are at least three participants or when the presenter
     * is not a host. Otherwise the result is the first non-host, then the first participant.
     * Example: two participants with a host presenter gives the other one.
     */
    public VideoParticipant getPresenterModeItem() {
        if (rosters.size() == 0)
            return null;

        if (null != presenterRoster) {
            if (rosters.size() >= 3)
                return presenterRoster;
            else if (!presenterRoster.isHost())
                return presenterRoster;
        }

        for (int i = 0; i < rosters.size(); i++) {
            if (!rosters.get(i).isHost()) {
                return rosters.get(i);
            }
        }
        return rosters.get(0);
    }

    /**
     * Appends without checking for duplicates; a presenting participant becomes presenterRoster
     * whether or not video has started.
     */
    public void addRoster(VideoParticipant roster) {
        if (null == roster)
            return;
        if (roster.isPresenter())
            presenterRoster = roster;

        rosters.add(roster);

        updateRestoreIconVisibility();

        updateCollapsedView();


        if (null != expandedView) {
            expandedView.getThumbsListView().addRoster(roster);
        }

    }

    public void setActiveView(MXVideoActiveView activeView) {
        this.activeView = activeView;
    }

    /**
     * Outside collapsed mode, or with no collapsed view, it switches to collapsed only for a
     * one-on-one call. Otherwise it just refreshes the collapsed view's one-on-one flag.
     */
    public void refreshMode() {
        if ((viewMode != ViewMode.COLLAPSED_MODE) || (collapsedView == null))
            if (is1On1())
                switchToCollapseMode();
            else
                return;
        else
            collapsedView.set1On1Status(is1On1());
    }

    /**
     * When expanded, all thumbnails at default width are used if they fit, otherwise the whole
     * given width. Example: 500 given, 100 default, 3 participants gives 500/100 = 5 ≥ 3, so 300.
     * Collapsed adds 30 to the item width; minimized adds 60 to the icon size.
     */
    public int calcViewWidth(int exactWidth) {
        if (exactWidth == 0)
            return 0;
        if (expandedView != null) {
            int defWidth = VideoThumbView.getDefItemViewWidth();
            if ((exactWidth / defWidth) >= rosters.size())
                return defWidth * rosters.size();
            return exactWidth;
        } else if (collapsedView != null) {
            return collapsedView.getItemViewWidth() + 15 * 2;
        } else
            return getRestoreIconSize() + 15 * 4;
    }

    /**
     * Forwards panel attach events unchanged.
     */
    @Override
    public void onItemAttached(VideoThumbView item) {
        if (null != itemChangedListener) {
            itemChangedListener.onItemAttached(item);
        }
    }
    /**
     * Forwards panel detach events unchanged.
     */
    @Override
    public void onItemDetached(VideoThumbView item) {
        if (null != itemChangedListener) {
            itemChangedListener.onItemDetached(item);
        }
    }

    /**
     * When the local user is presenting, a tap opens the menu; otherwise, or when there is no
     * local participant, the tap is reported directly. Without a listener nothing happens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "position=" + position + " view=" + view);
        if (itemChangedListener != null) {
            VideoThumbView videoItem = (VideoThumbView) view;
            if (videoItem != null) {
                if (MeetManager.getInstance().getMyRoster() != null ) {
                    if(MeetManager.getInstance().getMyRoster().isPresenter())
                        showItemMenu(view);
                    else
                        itemChangedListener.onRosterClicked(videoItem.getRoster());
                } else {
                    itemChangedListener.onRosterClicked(videoItem.getRoster());
                }
            }
        }
    }

    /**
     * Shows the menu only when the current presenter is a host, and always reports the long click
     * as consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (presenterRoster != null && presenterRoster.isHost()) {
            showItemMenu(view);
        }
        return true;
    }

    /**
     * Rebuilds the child for the current viewMode when it is not attached, for example after
     * setViewMode or after hiding removed the children. The collapsed view and restore icon bounds
     * are reduced by 60 pixels.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (indexOfChild(expandedView) == -1) {
            if (viewMode == ViewMode.EXPAND_MODE) {
                switchToExpandMode();
            }
        } else {
            expandedView.layout(0, 0, width, height);
        }
        if (indexOfChild(collapsedView) == -1) {
            if (viewMode == ViewMode.COLLAPSED_MODE) {
                switchToCollapseMode();
            }
        } else {
            collapsedView.layout(0, 0, width, height - 60);
        }
        if (indexOfChild(restoreIcon) == -1) {
            if (viewMode == ViewMode.MINIMIZED_MODE) {
                switchToMinimizedMode();
            }
        } else {
            restoreIcon.layout(0, 0, width - 60 , height - 60);
        }
    }

    /**
     * The restore icon measures as icon size plus 30 wide by icon size high. The collapsed view
     * uses its item size and is measured with the parent's specs. The expanded panel uses the
     * normal FrameLayout measure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (indexOfChild(restoreIcon) != -1) {
            int wh = getRestoreIconSize();
            setMeasuredDimension(wh + 30, wh);
        } else if (indexOfChild(collapsedView) != -1) {
            setMeasuredDimension(collapsedView.getItemViewWidth(), collapsedView.getItemViewHeight());
            collapsedView.measure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * Does nothing when the mode is unchanged. Entering presenting mode rebuilds the collapsed
     * view and switches to it from any mode; other changes only refresh the collapsed view while
     * in collapsed mode.
     */
    public void setVideoWindowMode(VideoWindowMode mode) {
        Log.w(TAG, "setVideoWindowMode mode=" + mode);
        if (videoWindowMode == mode) {
            return;
        }

        videoWindowMode = mode;
        if (isPresenting()) {
            if (null != collapsedView)
                removeCollapsedView();
            switchToCollapseMode();
        } else if (ViewMode.COLLAPSED_MODE == viewMode) {
            updateCollapsedView();
        }
    }

    /**
     * Hiding tears down every child, and the collapsed view's detach is reported. Showing rebuilds
     * a fresh child for the current viewMode before the visibility is applied.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility != View.VISIBLE) {
            removeCollapsedView();
            removeExpandedView();
            removeRestoreIcon();
        } else {
            if (viewMode == ViewMode.COLLAPSED_MODE) {
                if (null != collapsedView)
                    removeCollapsedView();
                switchToCollapseMode();
            } else if (viewMode == ViewMode.EXPAND_MODE) {
                if (null != expandedView)
                    removeExpandedView();
                switchToExpandMode();
            } else {
                if (null != restoreIcon)
                    removeRestoreIcon();
                switchToMinimizedMode();
            }
        }

        super.setVisibility(visibility);
    }

    public int getRosterCount() {
        return rosters.size();
    }

    /**
     * True only when there are exactly two participants and at least one is a host.
     */
    public boolean is1On1() {
        boolean hasVisitor = false;
        for (VideoParticipant roster : rosters) {
            if (roster.isHost()) {
                hasVisitor = true;
                break;
            }
        }
        if (hasVisitor) {
            if (rosters.size() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes the new video size on only when the collapsed view shows this participant.
     */
    public void updateCollapsedPosition(VideoParticipant roster, int width, int height) {
        if (collapsedView != null && collapsedView.isSameRoster(roster))
            collapsedView.onVideoSizeChanged(width, height);
    }

    /**
     * Clears presenterRoster based on the incoming object's flag, then removes the first entry
     * with the same user. If there is no match, null is passed to the expanded list.
     */
    public void removeRoster(VideoParticipant roster) {
        if (null == roster)
            return;

        if (roster.isPresenter())
            presenterRoster = null;

        VideoParticipant existedRoster = null;
        for (int i = 0; i < rosters.size(); i++) {
            if (rosters.get(i).sameUser(roster)) {
                existedRoster = rosters.get(i);
                rosters.remove(existedRoster);
                break;
            }
        }

        if (null != expandedView) {
            expandedView.getThumbsListView().removeRoster(existedRoster);
        }

        updateCollapsedView();
        updateRestoreIconVisibility();
    }

    private boolean isPresenting() {
        return videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting;
    }

    /**
     * The collapsed view's left icon opens expanded mode.
     */
    @Override
    public void onLeftIconClick() {
        switchToExpandMode();
    }

    /**
     * A tap on the collapsed video rebuilds the collapsed view so its participant is picked again.
     */
    @Override
    public void onVideoClick() {
        removeCollapsedView();
        switchToCollapseMode();
    }

    /**
     * The collapsed view's right icon minimizes to the restore icon.
     */
    @Override
    public void onRightIconClick() {
        switchToMinimizedMode();
    }

    public void setOnItemChangedListener(ItemChangedListener listener) {
        this.itemChangedListener = listener;
    }

    public VideoParticipant getSpotlight() {
        return spotlight;
    }

    public void setSpotlight(VideoParticipant spotlight) {
        this.spotlight = spotlight;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    /**
     * Only stores the mode; it takes effect on the next layout pass, when onLayout builds the
     * missing child.
     */
    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }
}
