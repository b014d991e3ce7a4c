/*
 * Presents one media page: attachView needs a page from setPage, then shows a cached local
 * background or downloads one, retrying every second while a view stays attached. openMedia opens
 * files or links by page type through the view, and video sync status updates toggle a playing
 * flag and are reposted on the default EventBus.
 */
package com.belrazo.binder.ui.page.media;

import android.os.Handler;
import android.text.TextUtils;

import util.StringUtils;

import app.model.BinderEntity;
import app.model.Page;

import app.meetings.model.MessageBusEvent;

public class MediaPagePresenterImpl implements MediaPagePresenter {

    private Page page;
    private String localPath;
    private MediaPageView view;
    /**
     * Keeps repeated start updates from opening the media more than once until a stop arrives.
     */
    private boolean playing = false;

    @Override
    public void onVideoStatusUpdate(Page page, int action, long time) {
        if (page == null || this.page == null) {
            return;
        }
        if (page == this.page || TextUtils.equals(page.getId(), this.page.getId())) {
            // Trace: a first 10 sets playing and opens the media without posting; a second 10
            // posts as usual; 0 clears playing and posts; any other action only posts.
            if (action == 10) {
                if (!playing) {
                    playing = true;
                    openMedia();
                    return;
                }
            } else if (action == 0) {
                playing = false;
            }
            MessageBusEvent busEvent = MessageBusEvent.obtainWithArgs(time, 505, action, 0);
            org.greenrobot.eventbus.EventBus.getDefault().post(busEvent);
        }
    }

    @Override
    public void attachView(MediaPageView view) {
        if (this.page == null){
            throw new IllegalStateException();
        }

        this.view = view;

        // A path cached by an earlier load is shown at once, so a re-attach does not download
        // again.
        if (StringUtils.isEmpty(localPath)){
            loadThumbnail();
        } else {
            this.view.showImage(localPath);
        }

    }

    private void loadThumbnail() {
        this.view.showActions();
        page.ensureBackgroundPath(new BinderEntity.AssigneeListener() {
            @Override
            public void onStringProperty(String originPath, String tempPath) {
                // An empty temp path means the background is not ready; it retries every second
                // while a view is attached.
                if (TextUtils.isEmpty(tempPath)) {
                    // The background is not available yet, retry after a delay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // detachView nulls the view, which ends the retry chain.
                            if (view != null) {
                                loadThumbnail();
                            }
                        }
                    }, 1000);
                } else {
                    localPath = tempPath;
                    if (view != null) {
                        view.hideActions();
                        view.showImage(tempPath);
                    }
                }
            }

            @Override
            public void onLongProperty(String id, long current, long total) {
                if (view != null) {
                    view.updateProgress((int)current, (int) total);
                }
            }

            @Override
            public void onIntProperty(String id, int errorCode, String errorMessage) {
                // On error the progress is hidden and no retry or image follows.
                if (view != null) {
                    view.hideActions();
                }
            }
        });
    }

    @Override
    public void openMedia() {
        if (page != null) {
            String url = page.getVectorUrl();
            // Types 30 and 70 open as a file named by the vector resource name, 40 as a link; any
            // other type does nothing.
            switch (this.page.getPageType()) {
                case 30:
                case 70:
                    view.openFile(url, page.getVectorResourceName());
                    break;
                case 40:
                    view.openLink(url);
                    break;
            }
        }
    }

    @Override
    public void setPage(Page page) {
        this.page = page;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void release() {
    }
}
