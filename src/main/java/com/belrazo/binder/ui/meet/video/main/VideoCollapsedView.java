/*
 * Collapsed video thumbnail that switches between the default landscape frame and the taller
 * one-on-one frame, depending on the shape of the participant's video. setRoster takes participant
 * updates and passes the window size from getWindowMode to onVideoSizeChanged. onVideoSizeChanged
 * records that size and its portrait state in the last-video fields. The size getters read those
 * fields through isCurrentVideoPortrait, so resizeChildViews picks up the new shape. Clicks on the
 * video frame reach the listener only if it implements OnCollapsedClickListener.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.view.View;

import app.meet.video.VideoParticipant;

import com.belrazo.util.Log;

public class VideoCollapsedView extends VideoThumbView {
    /**
     * Last video size recorded by onVideoSizeChanged; both stay 0 until a window mode arrives, and
     * at 0 the view stays landscape.
     */
    private int lastVideoWidth;
    private int lastVideoHeight;
    /**
     * Portrait state of the previous size, kept so that child views are resized only when the
     * shape flips.
     */
    private boolean lastVideoPortrait;

    public VideoCollapsedView(Context context) {
        // The super constructor already sizes the child views through the overridden getters, and
        // roster is still null then, so the default landscape sizes apply.
        super(context);
        initVideoFrameClick();
    }

    @Override
    public int getItemViewHeight() {
        if (isCurrentVideoPortrait()) {
            return getItemViewHeight1On1();
        }

        return super.getItemViewHeight();
    }

    @Override
    public int getItemViewWidth() {
        if (isCurrentVideoPortrait()) {
            return getItemViewWidth1On1();
        }

        return super.getItemViewWidth();
    }

    @Override
    protected int getVideoFrameHeight() {
        // Example with density 2: a portrait frame is 192x300 px instead of the default 320x180
        // px.
        if (isCurrentVideoPortrait()) {
            return onePerOneVideoHeight;
        }

        return super.getVideoFrameHeight();
    }

    @Override
    protected int getVideoFrameWidth() {
        if (isCurrentVideoPortrait()) {
            return onePerOneVideoWidth;
        }

        return super.getVideoFrameWidth();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Refreshes the name overlay after each layout pass so it matches the current roster.
        updateRosterView();
    }

    private static final String logTag = "MXVideoCollapsedView";

    public boolean isRosterVideoPortrait(VideoParticipant roster, int videoWidth, int videoHeight) {
        Log.v(logTag, "isRosterVideoPortrait(), isVideoStarted={}, videoWidth={}, videoHeight={}", roster != null ? roster.isVideoStarted() : null, videoWidth, videoHeight);
        // Example: 720x1280 with video started is portrait, while a square 720x720 or a stopped
        // video counts as landscape.
        return roster != null && roster.isVideoStarted() && videoWidth < videoHeight;
    }

    /**
     * Compares the new size against the portrait state of the current layout, and resizes child views
     * only when the portrait state flips; the name overlay is refreshed either way.
     */
    public void onVideoSizeChanged(int width, int height) {
        Log.d(logTag, "onVideoSizeChanged(), width={}, height={}, old width={}, old height={}", width, height, lastVideoWidth, lastVideoHeight);
        // before holds the portrait state of the new size, and after holds the state of the
        // previous one.
        boolean before = isRosterVideoPortrait(roster, width, height);
        boolean after = lastVideoPortrait;
        // The fields are written before resizeChildViews runs, because the size getters read them
        // through isCurrentVideoPortrait.
        lastVideoWidth = width;
        lastVideoHeight = height;
        lastVideoPortrait = before;
        if (before != after) {
            resizeChildViews();
        }

        updateRosterView();
    }

    @Override
    public void setRoster(VideoParticipant roster) {
        if (roster == null) return;
        Log.d(logTag, "setRoster(), New roster: {}, old roster: {}", roster.toString(), this.roster != null ? this.roster.toString() : null);
        // An update whose state equals the current roster's is ignored, so repeated identical
        // updates cause no layout work.
        if (roster.equalsState(this.roster)) return;
        super.setRoster(roster);
        if (roster.getWindowMode() != null) {
            onVideoSizeChanged(roster.getWindowMode().width, roster.getWindowMode().height);
        } else if (!roster.isVideoStarted()) {
            lastVideoPortrait = false;
            resizeChildViews();
        }
    }

    private void initVideoFrameClick() {
        videoFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag, "onClick");
                // A listener of only the base VideoThumbListener type gets nothing here;
                // onVideoClick is not called.
                if (VideoCollapsedView.this.listener instanceof OnCollapsedClickListener) {
                    OnCollapsedClickListener l = (OnCollapsedClickListener) VideoCollapsedView.this.listener;
                    l.onCollapsedClick(VideoCollapsedView.this);
                }
            }
        });
    }

    private boolean isCurrentVideoPortrait() {
        return isRosterVideoPortrait(roster, lastVideoWidth, lastVideoHeight);
    }

    public interface OnCollapsedClickListener extends VideoThumbListener {
        void onCollapsedClick(VideoThumbView v);
    }
}
