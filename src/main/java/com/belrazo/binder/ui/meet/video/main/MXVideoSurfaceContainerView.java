/*
 * Holds one participant's video area: either an attached render view group or an avatar label in
 * its place, plus a centered progress spinner. setRenderView and removeRenderView switch between
 * the two, toggle the avatar's visibility and notify the listener, and onLayout sizes whichever
 * one is present to fill the container. setZOrderOnTop reaches into the render view for its
 * surface views.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.util.Log;

import app.meet.video.VideoParticipant;
import app.res.IdRes;
import app.res.LayoutRes;

public class MXVideoSurfaceContainerView extends androidx.constraintlayout.widget.ConstraintLayout {

    private static final String TAG = MXVideoSurfaceContainerView.class.getSimpleName();


    private MXAvatarImageView avatarView;
    private RenderViewGroup renderView;
    private ProgressBar progressBar;

    private boolean horizontalFlip;

    private SurfaceContainerListener listener;


    public MXVideoSurfaceContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(LayoutRes.video_surface_container_view, this);

        avatarView = super.findViewById(IdRes.avatar_image);
        // Both start hidden; the avatar appears only when a render view is removed or when
        // setRosterAvatar decides to show it.
        avatarView.setVisibility(GONE);

        progressBar = super.findViewById(IdRes.progress_bar);
        progressBar.setVisibility(GONE);
    }

    public void setRenderView(RenderViewGroup renderView) {
        // Replaces any earlier render view so the container never holds two; the new one fills the
        // container and hides the avatar before the listener hears of it.
        if (this.renderView != null) {
            removeView(this.renderView);
        }

        addView(renderView);

        this.renderView = renderView;

        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.renderView.setLayoutParams(lp);

        avatarView.setVisibility(GONE);

        if (listener != null) {
            listener.onRenderViewAttached(renderView);
        }
    }

    public void layoutRenderView() {
        if (renderView != null) {
            renderView.layout(0, 0, getWidth(), getHeight());
        }
    }

    public void removeRenderView() {
        // Does nothing without a render view, so the listener is not told of a detach twice.
        if (renderView == null) {
            return;
        }

        removeView(renderView);
        this.renderView = null;

        avatarView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.onRenderViewDetached();
        }
    }

    public void setRosterAvatar(VideoParticipant participant, boolean availableOnly) {
        avatarView.setRoster(participant);

        // Parsed as !availableOnly || !isHost || (!videoOn && !videoJoining). The avatar is shown
        // unless available-only mode is on, the participant is a host and meeting video is on or
        // joining. This method never hides the avatar.
        if (!availableOnly || !participant.isHost() ||
                !MeetManager.getInstance().isVideoOn() && !MeetManager.getInstance().isVideoJoining()) {
            avatarView.setVisibility(VISIBLE);
        }
    }

    public void showProgressingBar(boolean bShow) {
        Log.d(TAG, "showProgressingBar bShow="+bShow);
        progressBar.setVisibility(bShow?VISIBLE:GONE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        Log.d(TAG, "onLayout myWidth=" + width);

        // The avatar gets the full area only when no render view is attached.
        if (renderView != null) {
            renderView.layout(0, 0, width, height);
        } else {
            avatarView.layout(0, 0, width, height);
        }

        // The spinner is a square a quarter of the height, capped at 120 px, and centered; a 400
        // px high container gets a 100 px spinner.
        int radius = height / 4;
        if (radius > 120) {
            radius = 120;
        }

        int x1 = (width - radius) / 2;
        int y1 = (height - radius) / 2;
        progressBar.layout(x1, y1, x1 + radius, y1 + radius);
    }

    public void setHorizontalFlip(boolean b) {
        Log.d(TAG, "Flip={}", b);
        horizontalFlip = b;
    }

    public void setZOrderOnTop(boolean b) {
        Log.d(TAG, "bTop=" + b + " childs=" + getChildCount());

        if (renderView == null) {
            return;
        }

        // Only direct SurfaceView children are changed, and both their z-order and media-overlay
        // flags get the same value.
        if (renderView.getChildCount() > 0) {
            for (int i = 0; i < renderView.getChildCount(); i++) {
                View view = renderView.getChildAt(i);
                if (view instanceof SurfaceView) {
                    SurfaceView surfaceView = (SurfaceView) view;
                    surfaceView.setZOrderOnTop(b);
                    surfaceView.setZOrderMediaOverlay(b);
                }
            }
        }
    }

    public RenderViewGroup getRenderView() {
        return renderView;
    }

    public void setOnSurfaceContainerViewListener(SurfaceContainerListener listener) {
        this.listener = listener;
    }

    public interface SurfaceContainerListener {
        void onRenderViewAttached(ViewGroup renderView);

        void onRenderViewDetached();
    }

}
