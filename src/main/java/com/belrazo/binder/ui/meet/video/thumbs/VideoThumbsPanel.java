/*
 * Hosts the thumbnail strip, inflated from a layout, along with a maximize and a minimize button.
 * It registers itself as the strip's VideoListViewListener, so the buttons disappear while the
 * user drags and reappear when scrolling stops. Clicks on the two buttons go to a
 * VideoThumbListener set through setOnItemListener, while item click, long-click and attach/detach
 * listeners are handed straight to the strip.
 */
package com.belrazo.binder.ui.meet.video.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.ui.meet.video.main.VideoThumbView;

import app.kit.ApplicationDelegate;

import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;

public class VideoThumbsPanel extends FrameLayout implements MXVideoThumbsListView.VideoListViewListener {

    private ImageView maximizeButton;
    private ImageView minimizeButton;
    private VideoThumbView.VideoThumbListener listener;

    private MXVideoThumbsListView thumbsListView;

    /**
     * Shared by all panels; 0 means the icon width has not been read yet.
     */
    private static int minimizeIconSize = 0;

    public VideoThumbsPanel(Context context) {
        super(context);
        initViews();
    }

    /**
     * The inflated layout must contain the thumbs list, maximize and minimize ids; the list is
     * wired to this panel before the buttons are set up.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(LayoutRes.videoThumbsPanel, this);

        thumbsListView = (MXVideoThumbsListView)super.findViewById(IdRes.thumbsListView);
        thumbsListView.setOnVideoListViewListener(this);
        initMaximizeButton();
        initMinimizeButton();
    }

    /**
     * Loads the minimize drawable once and caches its bitmap width, so the drawable must be a
     * BitmapDrawable.
     */
    private static int getMinimizeIconSize() {
        if (minimizeIconSize == 0) {
            BitmapDrawable drawable = (BitmapDrawable) ApplicationDelegate.getDrawable(DrawableResources.minimizeIcon);
            Bitmap b = drawable.getBitmap();
            minimizeIconSize = b.getWidth();
        }
        return minimizeIconSize;
    }

    private void initMaximizeButton() {
        maximizeButton = (ImageView)super.findViewById(IdRes.maximizeButton);
        maximizeButton.setImageResource(DrawableResources.maximizeIcon);
        maximizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until a listener is set with setOnItemListener.
                if (listener != null)
                    listener.onVideoClick();
            }
        });
    }

    private void initMinimizeButton() {
        minimizeButton = (ImageView)super.findViewById(IdRes.minimizeButton);

        minimizeButton.setImageResource(DrawableResources.minimizeIcon);

        minimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRightIconClick();
                }
            }
        });
    }

    /**
     * GONE rather than INVISIBLE, so the hidden buttons take no space in the layout.
     */
    public void hideButtons() {
        maximizeButton.setVisibility(View.GONE);
        minimizeButton.setVisibility(View.GONE);
    }

    public void showButtons() {
        maximizeButton.setVisibility(View.VISIBLE);
        minimizeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Forces the strip to fill the whole panel, using sizes relative to the panel, whatever
     * position the inflated layout gave it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        thumbsListView.layout(0, 0, right - left, bottom - top);
    }

    /**
     * Ignores the call if the strip was not found in the layout.
     */
    public void setOnItemChangedListener(MXVideoThumbsListView.OnItemChangedListener listener) {
        if (thumbsListView == null)
            return;

        thumbsListView.setOnItemChangedListener(listener);
    }

    @Override
    public void showControls() {
        showButtons();
    }

    @Override
    public void hideControls() {
        hideButtons();
    }

    public MXVideoThumbsListView getThumbsListView() {
        return thumbsListView;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        thumbsListView.setOnItemClickListener(listener);
    }

    public void setOnItemListener(VideoThumbView.VideoThumbListener listener) {
        this.listener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        thumbsListView.setOnItemLongClickListener(listener);
    }
}
