/*
 * Lays out a horizontal strip of VideoThumbView children, one per VideoParticipant, and scrolls it
 * by drag and fling without an adapter. Callers fill it through setRosters, addRoster,
 * updateRoster and removeRoster, which keep a map from user id to view and recompute the scroll
 * limit mMaxX. Touches go only to a GestureDetector: drags move the target offset mNextX, and
 * flings start the Scroller. Each pass of onLayout clamps the target to 0..mMaxX and shifts every
 * child by its distance from currentX. While the Scroller runs, onLayout reposts a layout request;
 * once it stops, controls are shown and each thumbnail is reported attached or detached by whether
 * its center is on screen.
 */
package com.belrazo.binder.ui.meet.video.thumbs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.belrazo.binder.ui.meet.video.main.VideoThumbView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.meet.video.VideoParticipant;

public class MXVideoThumbsListView extends AdapterView<ListAdapter>
{

    private static final String TAG = MXVideoThumbsListView.class.getSimpleName();

    /**
     * Stays -1 throughout this class, so a tapped child's position works out to its child index.
     */
    private int mLeftViewIndex = -1;
    private int mRightViewIndex = 0;
    /**
     * Largest allowed scroll offset in pixels; 0 means the strip fits and cannot scroll.
     */
    private int mMaxX = 0;
    /**
     * Left edge of the first child, accumulated from every shift; it goes negative as the strip is
     * scrolled left.
     */
    private int mDisplayOffset = 0;
    protected Scroller scroller;
    private GestureDetector gestureDetector;

    /**
     * Ordered participants; addRoster looks up a participant's index here to choose where its view
     * is inserted.
     */
    private List<VideoParticipant> rosters = new ArrayList<VideoParticipant>();
    /**
     * Keyed by user id, so a participant gets at most one thumbnail view.
     */
    private Map<String, View> rosterViews = new HashMap<String, View>();
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private int selectedPosition = -1;
    private int mLastWidth = 0;
    /**
     * Set on the first drag step so controls are hidden once, and cleared again in onScrollEnded.
     */
    private boolean mIsScrolling = false;
    private VideoListViewListener videoListViewListener;
    OnItemChangedListener itemChangedListener;

    /**
     * Posted from onLayout while a fling runs, so layout and the scroll position are recomputed on
     * a later pass until the Scroller finishes.
     */
    private Runnable layoutRunnable = new Runnable() {

        @Override
        public void run() {
            requestLayout();
        }
    };

    /**
     * Only records the value returned by getSelectedItemPosition; no view is highlighted or moved.
     */
    @Override
    public void setSelection(int position) {
        Log.d(TAG, "setSelection position=" + position);
        selectedPosition = position;
    }

    public MXVideoThumbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Resets scroll state and creates the Scroller and GestureDetector that onLayout and
     * dispatchTouchEvent rely on.
     */
    private void initialize() {
        mLeftViewIndex = -1;
        mRightViewIndex = 0;
        mDisplayOffset = 0;
        currentX = 0;
        mNextX = 0;
        mMaxX = 0;
        scroller = new Scroller(getContext());
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        setBackgroundColor(Color.TRANSPARENT);
    }

    protected int currentX;
    protected int mNextX;


    /**
     * Left empty because items come from setRosters and addRoster rather than an adapter;
     * getAdapter returns null to match.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Attaches without starting a new layout pass and measures the child with this view's size as
     * an upper bound. A position past the current child count is ignored and the view is not
     * added. Missing params default to MATCH_PARENT both ways.
     */
    private void addAndMeasureView(View child, int viewPos) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        if (viewPos > getChildCount())
            return;

        addViewInLayout(child, viewPos, params, true);
        child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));

    }

    /**
     * pos is only logged; every call returns a new VideoThumbView sized to its content.
     */
    protected View createView(int pos) {
        Log.d(TAG, "newView position=" + pos);
        VideoThumbView view = new VideoThumbView(getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        return view;
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    private void refresh() {
        invalidate();
        requestLayout();
    }

    /**
     * Runs on every layout pass in which the Scroller is finished, so it also runs after plain
     * drag steps, not only after a fling.
     */
    private void onScrollEnded() {
        Log.d(TAG, "onScrollEnded mLeftViewIndex=" + mLeftViewIndex + " mRightViewIndex=" + mRightViewIndex + " adapter=" + rosters.size() + " viewCnt=" + getChildCount());
        mIsScrolling = false;

        // Show the buttons
        if (videoListViewListener != null) {
            videoListViewListener.showControls();
        }

        // Attach the thumbnails whose center is on screen, detach the rest
        for (int i = 0; i < getChildCount(); i++) {
            VideoThumbView view = (VideoThumbView)getChildAt(i);
            int halfWidth = view.getWidth() / 2;
            // Example: width 600, child from 550 to 750 with half width 100: its center 650 is not
            // below 600, so it is detached.
            if (view.getRight() - halfWidth > 0 && view.getLeft() + halfWidth < getWidth()) {
                itemChangedListener.onItemAttached(view);
            } else
                itemChangedListener.onItemDetached(view);
        }
    }

    /**
     * Takes the Scroller's position if a fling is running and clamps the target to 0..mMaxX,
     * stopping the fling at either end. It then moves children by currentX - mNextX and either
     * reposts a layout or ends the scroll.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Re-measure children against the new bounds, as they may have been measured before the first layout
        if (changed) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
            }
            updateMaxScroll();
        }

        // recompute the scroll range when the width changes
        if (mLastWidth != 0 && mLastWidth != right) {
            updateMaxScroll();
        }
        mLastWidth = right;

        // computeScrollOffset advances the fling and returns false once it is done, leaving mNextX
        // as set by drags.
        if (scroller.computeScrollOffset()) {
            mNextX = scroller.getCurrX();
        }

        if (mNextX < 0) {
            mNextX = 0;
            stopScroll();
        }
        if (mNextX > mMaxX) {
            mNextX = mMaxX;
            stopScroll();
        }

        // Example: currentX 0 and mNextX 120 after a drag to the left give dx -120, so every child
        // moves 120 pixels left.
        int dx = currentX - mNextX;


        Log.d(TAG, "onLayout currentX=" + currentX + " mNextX=" + mNextX + " dx=" + dx);
        shiftChildren(dx);
        currentX = mNextX;

        if (!scroller.isFinished()) {
            post(layoutRunnable);
        }
        else {
            Log.w(TAG, "onLayout scroll is finished");
            onScrollEnded();
        }
    }

    /**
     * Lays children end to end from mDisplayOffset, each at its measured width and aligned to the
     * top; all children are placed on every pass, none are recycled.
     */
    private void shiftChildren(int dx) {
        if (getChildCount() > 0) {
            mDisplayOffset += dx;
            Log.d(TAG, "TAG mDisplayOffset=" + mDisplayOffset);
            int leftOffset = mDisplayOffset;

            for (int i = 0; i < getChildCount(); i++) {

                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                child.layout(leftOffset, 0, leftOffset + childWidth, child.getMeasuredHeight());
                leftOffset += childWidth;
            }
        }
    }

    /**
     * Assumes every thumbnail has the first child's measured width. Example: 5 rosters of width
     * 200 in a view 600 wide give 1000 - 600 = 400; if the total fits, the limit is 0.
     */
    private void updateMaxScroll() {
        if (rosters.size() > 0 && getChildCount() > 0) {
            int maxWidth = rosters.size() * getChildAt(0).getMeasuredWidth();
            if (maxWidth > getWidth()) {
                mMaxX = maxWidth - getWidth();
            } else {
                mMaxX = 0;
            }
        }
        else
            mMaxX = 0;
    }

    /**
     * Stops a fling at its current point; a new layout is requested only when a
     * VideoListViewListener is set.
     */
    public void stopScroll() {
        scroller.forceFinished(true);
        if (videoListViewListener != null)
            requestLayout();
    }

    /**
     * Stops a running fling when a finger goes down; returning true lets the detector keep
     * receiving the rest of the gesture.
     */
    protected boolean handleDown(MotionEvent e) {
        stopScroll();
        return true;
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return handleDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return fling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean ret = super.onDoubleTap(e);
            Log.d("HoritonztailList", "TTT onDoubleTap e=" + e);
            return ret;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Hit-tests children by their laid-out bounds in this view's coordinates; the first
            // match is reported and stored as the selection.
            Rect viewRect = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int left = child.getLeft();
                int right = child.getRight();
                int top = child.getTop();
                int bottom = child.getBottom();
                viewRect.set(left, top, right, bottom);
                if (viewRect.contains((int)e.getX(), (int)e.getY())) {
                    if (onItemClickListener != null) {
                        // With mLeftViewIndex at -1, pos equals the child index i; it is passed as
                        // both position and id.
                        int pos = mLeftViewIndex + 1 + i;
                        onItemClickListener.onItemClick(MXVideoThumbsListView.this, child, pos, pos);
                        selectedPosition = pos;
                        requestLayout();
                    }
                    break;
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // distanceX is positive when the finger moves left, which raises the offset and moves
            // the content left.
            synchronized (MXVideoThumbsListView.this) {
                mNextX += (int)distanceX;
            }

            if (!mIsScrolling) {
                mIsScrolling = true;
                if (videoListViewListener != null) {
                    videoListViewListener.hideControls();
                }
            }

            requestLayout();
            return true;
        }
    };

    protected boolean fling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Velocity is negated because the content travels opposite to the finger; the Scroller
        // keeps the end position within 0..mMaxX, with no vertical motion.
        scroller.fling(mNextX, 0, (int)-velocityX, 0, 0, mMaxX, 0, 0);
        requestLayout();
        return true;
    }

    /**
     * Feeds each event only to the gesture detector and never calls super, so child views receive
     * no touch events here; the result is the detector's.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = gestureDetector.onTouchEvent(ev);
        return handled;
    }

    @Override
    public ListAdapter getAdapter() {
        return null;
    }

    @Override
    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    /**
     * Creates a thumbnail only for a user id that has none yet. The roster list itself is not
     * changed here, so indexOf gives -1 for a participant outside it, which appends the view.
     */
    public void addRoster(VideoParticipant roster) {
        int newViewWidth = 0;
        View existedView = rosterViews.get(roster.getUserId());
        // Only add a view for a roster that has none yet
        if (existedView == null) {
            int ndx = rosters.indexOf(roster);
            View viewAdded = createView(ndx);
            VideoThumbView thumb = (VideoThumbView)viewAdded;
            rosterViews.put(roster.getUserId(), viewAdded);
            addAndMeasureView(viewAdded, ndx);
            thumb.setRoster(roster);
            newViewWidth = viewAdded.getMeasuredWidth();
        }

        // Expand mMaxX
        if (existedView == null) {
            // Recomputed from scratch with the new view's width. Example: 4 rosters of width 150
            // in a view 400 wide give 600 - 400 = 200.
            mMaxX = rosters.size() * newViewWidth;
            if (mMaxX > getWidth())
                mMaxX -= getWidth();
            else
                mMaxX = 0;
        }

        refresh();
    }

    /**
     * Subtracts the view's width from the limit, clamped at 0, drops the id mapping, reports the
     * view detached and removes it; the participant stays in the roster list.
     */
    public void removeRoster(VideoParticipant roster) {
        if (roster == null) {
            Log.w(TAG, "onRosterUpdated roster is null");
            return;
        }

        View view = rosterViews.get(roster.getUserId());
        if (view == null)
            return;

        mMaxX -= view.getMeasuredWidth();
        if (mMaxX < 0)
            mMaxX = 0;

        rosterViews.remove(roster.getUserId());

        if (itemChangedListener != null)
            itemChangedListener.onItemDetached((VideoThumbView)view);

        removeViewInLayout(view);
        refresh();
    }

    /**
     * Only participants that already have a view are updated; the view is reported attached again
     * when VideoThumbView says its roster changed.
     */
    public void updateRoster(VideoParticipant roster) {
        if (roster == null) {
            Log.w(TAG, "onRosterUpdated roster is null");
            return;
        }
        VideoThumbView thumbView = (VideoThumbView)rosterViews.get(roster.getUserId());
        if (thumbView == null)
            return;

        thumbView.setRoster(roster);
        if (thumbView.isRosterChanged()) {
            itemChangedListener.onItemAttached(thumbView);
        }
    }

    /**
     * Old views are reported detached and removed only when the previous list was non-empty. The
     * new list is stored by reference before addRoster runs, so each participant's index in it
     * sets its view's position; a null list leaves the strip empty.
     */
    public void setRosters(List<VideoParticipant> rosters) {
        if (this.rosters.size() > 0){
            // Remove the old roster views
            rosterViews.clear();
            for (int i = 0; i < getChildCount(); i++) {
                if (itemChangedListener != null)
                    itemChangedListener.onItemDetached((VideoThumbView)getChildAt(i));
            }
            removeAllViewsInLayout();
        }

        this.rosters = rosters;
        if (rosters == null)
            return;

        for (VideoParticipant roster : rosters) {
            addRoster(roster);
        }
    }

    public void setOnVideoListViewListener(VideoListViewListener listener) {
        videoListViewListener = listener;
    }

    public void setOnItemChangedListener(OnItemChangedListener listener) {
        itemChangedListener = listener;
    }

    /**
     * Attached means a thumbnail is on screen after a scroll or its roster changed; detached means
     * it left the screen or was removed.
     */
    public interface OnItemChangedListener {

        void onItemAttached(VideoThumbView view);

        void onItemDetached(VideoThumbView view);
    }

    /**
     * Told to hide controls when a drag starts and to show them when scrolling ends.
     */
    public interface VideoListViewListener {
        public void showControls();

        public void hideControls();
    }
}
