/*
 * Base thumbnail tile for one meeting participant: a vertical LinearLayout, inflated from a layout
 * resource, holding a container with the video frame, a name overlay and left and right icons.
 * Sizes are fixed in density-scaled pixels, and resizeChildViews and onMeasure read them through
 * overridable getters, so a subclass changes the tile shape by overriding those getters. setRoster
 * stores the participant and keeps the previous one in lastRoster for isRosterChanged. It also
 * refreshes the name overlay, the selection state and the progress bar. Icon clicks go to the
 * VideoThumbListener set through setOnVideoThumbItemListener.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrazo.meetsdk.AnnotationElement;
import com.belrazo.util.Log;

import app.kit.ApplicationDelegate;
import app.meet.video.VideoParticipant;
import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;

public class VideoThumbView extends LinearLayout implements MXVideoSurfaceContainerView.SurfaceContainerListener {
    private final static String logTag = VideoThumbView.class.getSimpleName();
    /**
     * Cached pixel width of the collapse icon bitmap, shared by all instances; 0 means it has not
     * been loaded yet.
     */
    private static int collapseIconSize = 0;
    /**
     * Density comes from the system resources, not from the view's context, and is read once when
     * the class loads.
     */
    public final static float displayDensity = Resources.getSystem().getDisplayMetrics().density;
    /**
     * Example with density 2.0: the default frame is 320x180 px, the one-on-one frame 192x300 px,
     * the border 2 px and the padding 10 px.
     */
    static final int defVideoWidth = Math.round(160 * displayDensity);
    static final int defVideoHeight = Math.round(90 * displayDensity);

    static final int onePerOneVideoWidth = Math.round(96 * displayDensity);
    static final int onePerOneVideoHeight = Math.round(150 * displayDensity);

    static final int borderWidth = Math.round(1 * displayDensity);
    static final int padding = Math.round(5 * displayDensity);

    static final int iconMargin = ApplicationDelegate.getDimensionPixelSize(DimenIds.icon_margin);
    protected FrameLayout frameLayout;
    protected MXVideoFrameView videoFrame;
    protected MXRosterNameView rosterNameView;
    protected ImageView leftIcon;
    protected ImageView rightIcon;

    /**
     * Current participant and the one it replaced; isRosterChanged compares the two.
     */
    protected VideoParticipant roster;
    protected VideoParticipant lastRoster;

    protected VideoThumbListener listener;
    /**
     * While true, showLeftIconAsExpand and showLeftIcon leave the icons unchanged.
     */
    protected boolean is1On1 = false;

    public VideoThumbView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        super.setOrientation(LinearLayout.VERTICAL);
        super.setBackgroundColor(Color.TRANSPARENT);
        LayoutInflater inflater = LayoutInflater.from(getContext());

        inflater.inflate(LayoutRes.video_thumb_item, this);

        frameLayout = (FrameLayout) super.findViewById(IdRes.thumb_container);
        videoFrame = (MXVideoFrameView) super.findViewById(IdRes.video_frame);
        videoFrame.setOnSurfaceContainerViewListener(this);
        // Child views are sized before the icons and the name view are looked up; at this point
        // roster is still null, and a subclass's overridden getters are already in effect.
        resizeChildViews();
        initRightIcon();
        initLeftIcon();

        rosterNameView = (MXRosterNameView) super.findViewById(IdRes.roster_name_view);
        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) rosterNameView.getLayoutParams();
        // The name is indented by padding plus iconMargin and lifted iconMargin off the bottom; it
        // stays hidden until updateRosterView shows it.
        params2.setMargins(padding + iconMargin, 0, 0, iconMargin);
        rosterNameView.setLayoutParams(params2);
        rosterNameView.setVisibility(View.INVISIBLE);
    }

    private static int getCollapseIconSize() {
        // The drawable must be a BitmapDrawable; its bitmap width is read once and reused, though
        // a width of 0 would be reloaded on every call.
        if (collapseIconSize == 0) {
            Drawable drawable = ApplicationDelegate.getDrawable(DrawableResources.collapse_icon);
            BitmapDrawable d = (BitmapDrawable) drawable;
            collapseIconSize = d.getBitmap().getWidth();
        }

        return collapseIconSize;
    }

    public void hideLeftIcon() {
        if (leftIcon != null) {
            leftIcon.setVisibility(View.INVISIBLE);
        }
    }

    protected void initLeftIcon() {
        // Repeated calls keep the first view and its click listener.
        if (leftIcon != null) return;
        leftIcon = super.findViewById(IdRes.left_icon);
        leftIcon.setVisibility(View.INVISIBLE);
        leftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are dropped while no listener is set.
                if (listener != null) {
                    listener.onLeftIconClick();
                }
            }
        });
    }

    protected void initRightIcon() {
        if (rightIcon != null) return;
        rightIcon = super.findViewById(IdRes.right_icon);
        rightIcon.setVisibility(View.INVISIBLE);
        rightIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRightIconClick();
                }
            }
        });
    }

    public boolean isSameRoster(VideoParticipant roster) {
        // Returns true when no roster is held yet, or when the argument is null and the held
        // roster has an empty user id; otherwise the user ids decide.
        if (this.roster == null || (roster == null && this.roster.getUserId().isEmpty())) return true;
        return roster.getUserId().equals(this.roster.getUserId());
    }

    protected int getItemViewHeight() {
        int iconSize = getCollapseIconSize();
        // Frame height plus a border above and below plus half the collapse icon. Example: density
        // 2, a 180 px frame and a 48 px icon give 180 + 4 + 24 = 208 px.
        return getVideoFrameHeight() + borderWidth * 2 + iconSize / 2;
    }

    protected int getItemViewHeight1On1() {
        int iconSize = getCollapseIconSize();
        return onePerOneVideoHeight + borderWidth * 2 + iconSize / 2;
    }

    public MXVideoSurfaceContainerView getSurfaceContainer() {
        if (videoFrame != null) {
            return videoFrame.getSurfaceContainer();
        }

        return null;
    }

    // Compares the current roster with the previous one: state, video, blocked flag and window size
    public boolean isRosterChanged() {
        // Without both a previous and a current roster there is nothing to compare, so no change
        // is reported.
        if (lastRoster == null || roster == null) return false;
        if (!lastRoster.equalsState(roster)) return true;
        if (lastRoster.isVideoStarted() != roster.isVideoStarted()) return true;
        if (lastRoster.isBlocked() != roster.isBlocked()) return true;
        AnnotationElement.MemberStatus lastMemberStatus = lastRoster.getWindowMode();
        AnnotationElement.MemberStatus rosterMemberStatus = roster.getWindowMode();
        // Window modes: both missing means unchanged, exactly one missing means changed, and
        // otherwise a difference in width or height counts as a change.
        boolean isChanged = (lastMemberStatus == null && rosterMemberStatus == null);
        if (isChanged) return false;
        isChanged = ((lastMemberStatus == null) != (rosterMemberStatus == null));
        if (isChanged) return true;
        isChanged = (lastMemberStatus.height == rosterMemberStatus.height && lastMemberStatus.width == rosterMemberStatus.width);
        return !isChanged;
    }

    @Override
    public void onRenderViewAttached(ViewGroup renderView) {

    }

    @Override
    public void onRenderViewDetached() {

    }

    protected void resizeChildViews() {
        Log.d(logTag, "resizeChildViews()");
        // The container gets the whole tile size and the frame gets the video size, so the
        // difference between them holds the padding, the border and the icon.
        ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
        params.width = getItemViewWidth();
        params.height = getItemViewHeight();
        frameLayout.setLayoutParams(params);

        ViewGroup.LayoutParams params2 = videoFrame.getLayoutParams();
        params2.width = getVideoFrameWidth();
        params2.height = getVideoFrameHeight();
        videoFrame.setLayoutParams(params2);
    }

    public void showLeftIconAsExpand() {
        Log.d(logTag, "showLeftIconAsExpand mIvLeft=" + leftIcon);
        // Switches the left icon to the expand image; nothing happens in one-on-one mode.
        if (leftIcon != null && !is1On1) {
            leftIcon.setImageResource(DrawableResources.expand_icon);
            leftIcon.setVisibility(View.VISIBLE);
        }
    }

    public void showProgressingBar(boolean bShow) {
        Log.d(logTag, "showProgressingBar bShow=" + bShow);
        if (videoFrame != null && videoFrame.getSurfaceContainer() != null) {
            videoFrame.getSurfaceContainer().showProgressingBar(bShow);
        }
    }

    public void showLeftIcon(boolean bShow) {
        Log.d(logTag, "showLeftIcon bShow=" + bShow);
        // The visibility change is applied to rightIcon, and only outside one-on-one mode.
        if (rightIcon != null && !is1On1) {
            if (bShow) {
                rightIcon.setVisibility(View.VISIBLE);
            } else {
                rightIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void updateRosterView() {
        if (roster == null) return;
        // A started video shows the name with the presenter flag; otherwise the surface container
        // shows the avatar and the name is cleared and hidden.
        if (roster.isVideoStarted()) {
            rosterNameView.setName(roster.getName(), roster.isPresenter());
            rosterNameView.setVisibility(View.VISIBLE);
        } else {
            videoFrame.getSurfaceContainer().setRosterAvatar(roster, false);
            rosterNameView.setName("", false);
            rosterNameView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch inside a visible icon is consumed. Each icon's bounds are its position in its
        // parent, checked against the event coordinates of this view. Any other touch returns
        // false and passes on.
        Rect r = new Rect();

        if (rightIcon.getVisibility() == VISIBLE) {
            r.set(rightIcon.getLeft(), rightIcon.getTop(), rightIcon.getRight(), rightIcon.getBottom());
            if (r.contains((int) event.getX(), (int) event.getY())) {
                return true;
            }
        }

        if (leftIcon.getVisibility() == VISIBLE) {
            r.set(leftIcon.getLeft(), leftIcon.getTop(), leftIcon.getRight(), leftIcon.getBottom());
            if (r.contains((int) event.getX(), (int) event.getY())) {
                return true;
            }
        }

        return false;
    }

    public void set1On1Status(boolean bIs1On1) {
        // An unchanged status is ignored; entering one-on-one mode hides both icons, and leaving
        // it shows both.
        if (bIs1On1 == is1On1) return;
        is1On1 = bIs1On1;
        int visibility = is1On1 ? View.INVISIBLE : View.VISIBLE;
        if (leftIcon != null) {
            leftIcon.setVisibility(visibility);
        }

        if (rightIcon != null) {
            rightIcon.setVisibility(visibility);
        }
    }

    /**
     * The item width is passed in as an exact width measure spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int itemViewWidth = getItemViewWidth();
        // Only the width is forced to the item width; the parent's height spec is passed through
        // unchanged.
        super.onMeasure(MeasureSpec.makeMeasureSpec(itemViewWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    public void setRoster(VideoParticipant roster) {
        if (roster == null) return;
        // The previous roster moves to lastRoster before the new one is stored, so isRosterChanged
        // compares the two.
        lastRoster = this.roster;
        this.roster = new VideoParticipant(roster);
        updateRosterView();
        // The tile is selected when both icons are visible; otherwise it follows the muted flag.
        if (leftIcon != null && leftIcon.getVisibility() == View.VISIBLE && rightIcon != null && rightIcon.getVisibility() == View.VISIBLE) {
            setSelected(true);
        } else {
            setSelected(roster.isMuted());
        }

        // The progress bar shows while the participant is blocked and is hidden otherwise.
        showProgressingBar(roster.isBlocked());
    }

    public void setOnVideoThumbItemListener(VideoThumbListener listener) {
        this.listener = listener;
    }

    /**
     * Static counterpart of getItemViewHeight for the default size, usable without an instance.
     */
    public static int getDefItemViewHeight() {
        int icon = getCollapseIconSize();
        return defVideoHeight + VideoThumbView.borderWidth * 2 + icon / 2;
    }

    public static int getDefItemViewWidth() {
        // Example with density 2: 320 + 2 * 10 = 340 px.
        return defVideoWidth + VideoThumbView.padding * 2;
    }

    protected int getItemViewWidth() {
        return getVideoFrameWidth() + padding * 2;
    }

    protected int getItemViewWidth1On1() {
        return onePerOneVideoWidth + padding * 2;
    }

    public VideoParticipant getLastRoster() {
        return lastRoster;
    }

    public VideoParticipant getRoster() {
        return roster;
    }

    protected int getVideoFrameHeight() {
        return defVideoHeight;
    }

    protected int getVideoFrameWidth() {
        return defVideoWidth;
    }

    public void clearLastRoster() {
        // After clearing, isRosterChanged reports no change until two rosters have again been
        // stored through setRoster.
        this.lastRoster = null;
    }

    public interface VideoThumbListener {
        void onLeftIconClick();

        void onRightIconClick();

        void onVideoClick();
    }
}
