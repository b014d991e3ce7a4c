/*
 * Displays the enlarged video of one chosen participant and the controls around it.
 * setActiveRoster moves the muted flag from the previous participant to the new one, passes any
 * change in window-mode size to onVideoSizeChanged, and updates the avatar and the name strip.
 * onVideoSizeChanged stores the size, picks a name color tier and requests layout, after which
 * onLayout fits the frame to the video's aspect ratio. The status text and action button follow
 * the active, locked and one-on-one flags and whether the local roster reports isHost2.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import app.meet.video.VideoParticipant;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

public class MXVideoActiveView extends androidx.constraintlayout.widget.ConstraintLayout implements
        MXVideoSurfaceContainerView.SurfaceContainerListener {

    private static final String TAG = MXVideoActiveView.class.getSimpleName();

    private MXVideoFrameView frameView;
    private MXRosterNameView rosterNameView;

    private VideoParticipant activeRoster;

    private TextView statusText;
    private ImageButton actionButton;

    /**
     * Set by lockActiveVideo and cleared by unlockActiveVideo, including through a status tap;
     * while it is set outside one-on-one mode, the locked status text is shown.
     */
    private boolean locked = false;

    private boolean oneOnOneMode;

    private boolean active = false;


    /**
     * Last size reported through onVideoSizeChanged; it stays zero until then, and onLayout treats
     * zero as "fill the view".
     */
    private int videoWidth;
    private int videoHeight;

    private SwitchBackListener switchBackListener = null;

    public MXVideoActiveView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void onStatusClick() {
        // A locked view is unlocked first; a switch-back request is considered only when the view
        // is not locked, and only for an active view whose local roster is isHost2.
        if (locked) {
            unlockActiveVideo();
            if (switchBackListener != null) {
                switchBackListener.onUnlocked();
            }
        }
        else if (active && MeetManager.getInstance().getMyRoster().isHost2()) {
            switchBackListener.onSwitchBackRequested();
        }
    }

    private void updateVideoSize(VideoParticipant oldRoster, VideoParticipant newRoster) {
        // Without a window mode the stored size stays as it is. onVideoSizeChanged runs when there
        // is no earlier mode to compare or when the width or height differs, so an unchanged size
        // causes no relayout.
        if (newRoster.getWindowMode() == null) {
            return;
        }
        if (oldRoster != null && oldRoster.getWindowMode()!=null) {
            if (oldRoster.getWindowMode().width != newRoster.getWindowMode().width || oldRoster.getWindowMode().height != newRoster.getWindowMode().height) {
                onVideoSizeChanged(newRoster.getWindowMode().width, newRoster.getWindowMode().height);
            }
        } else {
            onVideoSizeChanged(newRoster.getWindowMode().width, newRoster.getWindowMode().height);
        }
    }

    /**
     * Applies the same visibility rules as activate, but to a view that is already active, for
     * when the local role may have changed; an inactive view is left alone.
     */
    public void updateStatusView() {
        if (active) {
            if (MeetManager.getInstance().getMyRoster().isHost2()) {
                statusText.setText(StringRes.active_video_host_status);
                statusText.setVisibility(VISIBLE);
                actionButton.setVisibility(GONE);
            } else {
                actionButton.setVisibility(VISIBLE);
                statusText.setVisibility(GONE);
            }
        }
    }

    protected void init(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Keeps the system's forced dark mode from recoloring this view on Android 10 and
            // later.
            setForceDarkAllowed(false);
        }
        LayoutInflater.from(context).inflate(LayoutRes.video_active_view, this);

        frameView = super.findViewById(IdRes.video_frame);
        frameView.setOnSurfaceContainerViewListener(this);
        frameView.setSurfaceFrameColor(Color.DKGRAY);

        rosterNameView = super.findViewById(IdRes.roster_name_view);
        rosterNameView.setVisibility(GONE);

        statusText = super.findViewById(IdRes.status_text);
        statusText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onStatusClick();
            }
        });
        statusText.setVisibility(GONE);

        actionButton = super.findViewById(IdRes.action_button);
        actionButton.setVisibility(GONE);
    }


    public boolean isSameRoster(VideoParticipant newRoster) {
        // Two nulls count as the same; with no active roster, any non-null roster differs;
        // otherwise the roster's own sameUser decides.
        if (activeRoster == null && newRoster == null) {
            return true;
        }

        if (activeRoster == null) {
            return false;
        }

        return activeRoster.sameUser(newRoster);
    }

    public void activate() {
        // The guard means repeated calls do not redo the views; a host sees the host status text
        // and everyone else sees the action button.
        if (!active) {
            active = true;
            if (MeetManager.getInstance().getMyRoster().isHost2()) {
                statusText.setText(StringRes.active_video_host_status);
                statusText.setVisibility(VISIBLE);
                actionButton.setVisibility(GONE);
            } else {
                actionButton.setVisibility(VISIBLE);
                statusText.setVisibility(GONE);
            }
        }
    }

    public void lockActiveVideo() {
        Log.d(TAG, "lockActiveVideo");

        locked = true;

        // In one-on-one mode the flag is still set, and set1On1Mode shows the text once that mode
        // ends.
        if (!oneOnOneMode) {
            statusText.setText(StringRes.locked_video_status);
            statusText.setVisibility(VISIBLE);
        }
    }

    public void onVideoSizeChanged(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        Log.w(TAG, "onVideoSizeChanged width="+width + " height="+height);

        if (rosterNameView != null) {
            int size = 0;
            // A 640x360 video gives tier 2 because its width reaches 640. A 480x270 video gives
            // tier 1. A 160x120 video gives tier 0 because both sides fall under 320 and 300.
            if (videoWidth >= 640 || videoHeight >= 600) {
                size = 2;
            }
            else {
                if (videoWidth < 320 && videoHeight < 300) {
                    size = 0;
                } else {
                    size = 1;
                }
            }

            rosterNameView.updateNameColor(size);

        }
        requestLayout();
    }

    public void showProgress(boolean show) {
        if (frameView != null && frameView.getSurfaceContainer() != null) {
            frameView.getSurfaceContainer().showProgressingBar(show);
        }
    }

    public void deactivate() {
        if (active) {
            active = false;
            statusText.setVisibility(GONE);
            actionButton.setVisibility(GONE);
        }
    }

    public void unlockActiveVideo() {
        Log.d(TAG, "unlockActiveVideo");

        locked = false;

        statusText.setVisibility(GONE);
    }

    @Override
    public void onRenderViewAttached(ViewGroup renderView) {
        Log.d(TAG, "onRenderViewAttached");
        frameView.setSurfaceFrameColor(Color.WHITE);
    }

    @Override
    public void onRenderViewDetached() {
        Log.d(TAG, "onRenderViewDeattched");
    }

    @Override
    public void onLayout(boolean bChanged, int l, int t, int r, int b) {
        // Fits the video inside the view at the smaller of the two scales and centers it. For a
        // 1000x600 view and a 640x360 video, the scales are 1.5625 and 1.667, so the frame is
        // 1000x562 at (0, 19). With no known size, the view's own size gives a scale of 1 and the
        // frame fills the view.
        int ww = videoWidth;
        int wh = videoHeight;

        int width = getWidth();
        int height = getHeight();
        if (videoWidth == 0 || videoHeight == 0) {
            ww = width;
            wh = height;
        }

        float scale1 = width*1.0f / ww;
        float scale2 = height*1.0f / wh;

        float scale = scale1 > scale2 ? scale2 : scale1;

        int validWidth = (int)(ww * scale);
        int validHeight = (int)(wh * scale);

        int validX = (width - validWidth)/2;
        int validY = (height - validHeight)/2;

        frameView.layout(validX, validY, validX+validWidth, validY + validHeight);

        statusText.layout(0 , 0 , statusText.getMeasuredWidth(), statusText.getMeasuredHeight());
        actionButton.layout(0, 0, actionButton.getMeasuredWidth(), actionButton.getMeasuredHeight());
    }

    public void set1On1Mode(boolean is1On1) {
        oneOnOneMode = is1On1;

        if (is1On1) {
            statusText.setVisibility(GONE);
        } else {
            if (locked) {
                statusText.setText(StringRes.locked_video_status);
                statusText.setVisibility(VISIBLE);
            }
        }
    }

    public void setActiveRoster(VideoParticipant roster) {
        // Only the active roster is marked muted, so the previous one is unmuted before the
        // switch.
        if (activeRoster != null) {
            activeRoster.setMuted(false);
        }
        // This must run before activeRoster is replaced, so that the old window mode can still be
        // compared; roster must not be null because it is dereferenced below.
        updateVideoSize(activeRoster, roster);

        activeRoster = roster;
        activeRoster.setMuted(true);

        if(frameView != null) {
            frameView.setSurfaceFrameColor(Color.DKGRAY);

            MXVideoSurfaceContainerView surfaceContainer = getSurfaceContainer();
            surfaceContainer.setRosterAvatar(roster, true);
        }

        if (rosterNameView != null) {
            // The name strip appears only once the participant's video has started.
            if (roster.isVideoStarted()) {
                rosterNameView.setVisibility(View.VISIBLE);
                rosterNameView.setName(roster.getName(), roster.isPresenter());
            } else {
                rosterNameView.setVisibility(View.GONE);
            }
        }
    }

    public boolean isActive() {
        return active;
    }

    public VideoParticipant getActiveRoster() {
        return activeRoster;
    }

    public MXVideoSurfaceContainerView getSurfaceContainer() {
        return frameView.getSurfaceContainer();
    }

    public void setSwitchBackToActiveSpeakerListener(SwitchBackListener listener) {
        this.switchBackListener = listener;
    }

    /**
     * Callbacks for status-text taps: onUnlocked after a lock is released, and
     * onSwitchBackRequested when a host taps the active view.
     */
    public interface SwitchBackListener {
        void onSwitchBackRequested();

        void onUnlocked();
    }

}
