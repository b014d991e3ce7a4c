/*
 * Shows the meeting's video in a frame view by handing that view to the MeetManager video provider
 * as its owner, and forwards taps to a listener supplied by the host activity or parent fragment.
 * A flag set before view creation decides whether the video is attached in onViewCreated.
 * refreshOwnerView can attach it later, and onDestroyView detaches it again.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.base.BaseViewFragment;
import app.res.IdRes;
import app.res.LayoutRes;
import app.meet.video.VideoWindowMode;

public class MeetVideoFragment extends BaseViewFragment implements MXVideoFrame.ClickListener {

    public interface OnVideoActionListener {
        void onVideoTapped();
    }

    /**
     * Non-null only between onViewCreated and onDestroyView, which is why refreshOwnerView checks
     * it.
     */
    private MXVideoFrame videoFrame;
    private OnVideoActionListener videoActionListener;
    /**
     * Read only in onViewCreated, so setShouldAttachVideo has an effect only when called before
     * the view is created.
     */
    private boolean shouldAttachVideo = false;

    @Override
    public void onFrameClicked(MXVideoFrame videoFrame) {
        if (this.videoActionListener != null) {
            this.videoActionListener.onVideoTapped();
        }
    }

    /**
     * Attaches only while a video session is active, a provider exists and the view is present;
     * otherwise it does nothing.
     */
    public void refreshOwnerView() {
        if (MeetManager.getInstance().isVideoSessionActive() && MeetManager.getInstance().getVideoProvider() != null && this.videoFrame != null) {
            MeetManager.getInstance().getVideoProvider().setOwnerView(this.videoFrame);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is checked before the parent fragment. If neither implements the interface,
        // attaching fails at once with an exception.
        if (activity instanceof OnVideoActionListener) {
            videoActionListener = (OnVideoActionListener) activity;
        } else if (getParentFragment() instanceof OnVideoActionListener) {
            videoActionListener = (OnVideoActionListener) getParentFragment();
        } else {
            throw new IllegalStateException("The container of video fragment must implement <OnVideoFragmentActionListener> interface!!");
        }
    }

    @Override
    public void onDestroyView() {
        // Detach the video from this frame before the view goes away.
        if (this.videoFrame.getChildCount() != 0 && MeetManager.getInstance().getVideoProvider() != null) {
            MeetManager.getInstance().getVideoProvider().setOwnerView(null);
        }
        // Clearing the field makes refreshOwnerView do nothing until the next onViewCreated.
        this.videoFrame = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        videoActionListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoFrame = (MXVideoFrame) view.findViewById(IdRes.video_frame);
        // Taps reach onFrameClicked, which passes them to the listener.
        videoFrame.setOnEventListener(this);
        if (shouldAttachVideo) {
            if (MeetManager.getInstance().isVideoSessionActive() && MeetManager.getInstance().getVideoProvider() != null) {
                MeetManager.getInstance().getVideoProvider().setOwnerView(videoFrame);
                // Attaching at view creation also puts the provider's video window back into
                // normal mode.
                MeetManager.getInstance().getVideoProvider().setVideoWindowMode(VideoWindowMode.kAVVideoWindowModeNormal);
            }
        }
    }

    public void setShouldAttachVideo(boolean shouldAttach) {
        this.shouldAttachVideo = shouldAttach;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.meet_video_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
