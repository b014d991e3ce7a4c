/*
 * Page view for a media page: a background image with a progress layer and a play button, driven
 * by a MediaPagePresenterImpl it creates once. On attach it takes the page from its tag, hands it
 * to the presenter and then attaches itself, so the presenter can load the thumbnail; a play tap
 * asks the presenter to open the media. Links and files are not opened here but posted on the
 * default EventBus as MessageBusEvents, and video sync updates reach the presenter only for a
 * meet.
 */
package com.belrazo.binder.ui.page.media;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.belrazo.binder.ui.page.PageView;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer2;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.res.IdResources;
import app.resources.ids.LayoutIds;
import app.meetings.model.MessageBusEvent;
import app.model.BinderItem;
import app.model.Page;

public class MediaPageContainer extends PageView implements MediaPageView, View.OnClickListener {

    private static final String TAG = "MediaPageContainer";
    private BackgroundLayer2 backgroundLayer;
    private ActionLayer actionLayer;
    private ImageButton playButton;
    private MediaPagePresenter presenter;

    public MediaPageContainer(Context context){
        super(context);
        initView();
    }

    /**
     * The presenter made here is kept for the life of this view and reused on every attach.
     */
    protected void initView() {
        this.backgroundLayer = (BackgroundLayer2)super.findViewById(IdResources.background_layer);
        this.actionLayer = (ActionLayer)super.findViewById(IdResources.action_layer);
        this.playButton = (ImageButton)super.findViewById(IdResources.play_button);
        playButton.setOnClickListener(this);
        presenter = new MediaPagePresenterImpl();
    }

    @Override
    public void onVideoStatusUpdate(Page page, int status, long millis) {
        if (page != null && currentElement != null && presenter != null) {
            // A null pageControl lets the update through; only a control that is not a meet blocks
            // it.
            if (pageControl != null && !pageControl.isMeet()) {
                Log.w(TAG, "onVideoStatusUpdate: video sync playing is only available for meet!");
                return;
            }
            // Matching by id as well as by identity accepts a different Page object for the same
            // page.
            if (page == currentElement || TextUtils.equals(page.getId(), currentElement.getId())) {
                presenter.onVideoStatusUpdate(page, status, millis);
            }
        }
    }

    @Override
    public void showActions() {
        if (actionLayer != null) {
            actionLayer.show();
        }
    }

    @Override
    public void hideActions() {
        if (actionLayer != null) {
            actionLayer.hide();
        }
    }

    @Override
    public void showImage(String url) {
        if (backgroundLayer != null) {
            backgroundLayer.setImageURI(Uri.parse(url));
        }
    }

    @Override
    public void openLink(String url) {
        MessageBusEvent busEvent = MessageBusEvent.obtainWithObject(this, 503, url);
        org.greenrobot.eventbus.EventBus.getDefault().post(busEvent);
    }

    @Override
    public void updateProgress(int position, int total) {
        if (actionLayer != null) {
            actionLayer.setProgress(position, total);
        }
    }

    @Override
    public void openFile(String id, String name) {
        // The id is sent under the url key, together with the file name, for the subscriber to
        // open.
        Map<String, String> map = new HashMap();
        map.put("url", id);
        map.put("fileName", name);
        MessageBusEvent busEvent = MessageBusEvent.obtainWithObject(this, 502, map);
        org.greenrobot.eventbus.EventBus.getDefault().post(busEvent);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tag can hold a Page or a BinderItem. For a BinderItem its first page is used; a binder
        // with no pages leaves the presenter without a page.
        Object o = super.getTag();
        if (o instanceof Page) {
            currentElement = (Page)o;
            presenter.setPage((Page)o);
        } else if (o instanceof BinderItem) {
            BinderItem binder = (BinderItem)o;
            Page pageInfo = binder.getFirstPage();
            if (pageInfo != null) {
                currentElement = pageInfo;
                presenter.setPage(pageInfo);
            }
        }
        // This must follow setPage: attachView throws IllegalStateException when no page was set,
        // which happens when the tag is neither a Page nor a BinderItem with a first page.
        presenter.attachView(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdResources.play_button && presenter != null) {
            presenter.openMedia();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Status 0 with the current time makes the presenter clear its playing flag and post a
        // stop event; the presenter ignores it while currentElement or its own page is null.
        if (!isVisibleToUser && pageControl != null && pageControl.isMeet()) {
            // if it is not visible, notify stop for video sync.
            presenter.onVideoStatusUpdate(currentElement, 0, System.currentTimeMillis());
        }
    }

    protected int getLayoutRes() {
        return LayoutIds.page_media;
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }



}
