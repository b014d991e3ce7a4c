/*
 * Chooses how a page's content reaches the WebPageView and drives its progress layer. attach
 * stores the page and binds a new PageManager loader to it. bindView stores the view and runs
 * loadPageContent, which the loader's onCancelled callback also reruns. For page type 20, an
 * original resource means showWebEmail; without one, the vector file is fetched first, with
 * progress shown. Page type 60 loads the page URL as an external link. release drops the loader
 * and the view, so download callbacks that arrive later find no view and do nothing.
 */
package com.belrazo.binder.ui.page.web;

import java.util.List;

import app.model.BinderEntity;
import app.model.Page;
import app.model.Element;
import app.model.PositionComment;
import app.model.Resource;

import app.meet3.BoardInteractor;
import app.meet3.PageManager;

public class WebPagePresenterImpl implements WebPagePresenter, BoardInteractor.BoardListener {
    /**
     * The page set by attach; loadPageContent does nothing while it is null.
     */
    private Page item;
    private BoardInteractor loader;
    /**
     * Null until bindView and again after release; the download callbacks check it before use.
     */
    private WebPageView view;

    private void loadPageContent() {
        if (this.item == null) {
            return;
        }

        // Page types other than 20 and 60 load nothing.
        switch (this.item.getPageType()) {
            case 20:
                Resource resource = this.item.getOriginalResource();
                if (resource != null) {
                    // The second argument is true only for a message/rfc822 resource, compared
                    // ignoring case.
                    this.view.showWebEmail(this.item.getVectorUrl(), "message/rfc822".equalsIgnoreCase(
                            resource.getContentType()));
                } else {
                    // The action layer stays visible as a progress display until the download
                    // reports a path or ends.
                    if (this.view != null) {
                        this.view.showActions();
                    }
                    // Download the page content first, then show it as a web document
                    this.item.ensureVectorPath(new BinderEntity.AssigneeListener() {
                        @Override
                        public void onStringProperty(String fileId, String fileUrl) {
                            if (WebPagePresenterImpl.this.view != null) {
                                WebPagePresenterImpl.this.view.hideActions();
                                // fileUrl is passed on as the file path that loadWebDoc reads.
                                WebPagePresenterImpl.this.view.loadWebDoc(fileUrl);
                            }
                        }

                        @Override
                        public void onLongProperty(String fileId, long loaded, long total) {
                            if (WebPagePresenterImpl.this.view != null) {
                                // Byte counts are cast to int for the progress layer.
                                WebPagePresenterImpl.this.view.updateProgress((int) loaded, (int) total);
                            }
                        }

                        @Override
                        public void onIntProperty(String fileId, int reason, String message) {
                            if (WebPagePresenterImpl.this.view != null) {
                                WebPagePresenterImpl.this.view.hideActions();
                            }
                        }
                    });
                }
                break;
            case 60:
                this.view.loadContent(this.item.getUrl(), true);
                break;
        }

    }

    @Override
    public void release() {
        if (this.loader != null) {
            // The loader is released before being dropped, and clearing view stops the download
            // callbacks from touching it.
            this.loader.release();
            this.loader = null;
        }
        this.view = null;
    }

    @Override
    public void attach(Page page) {
        this.item = page;
        // Each attach binds a new PageManager to the page, with this presenter as its listener.
        this.loader = new PageManager();
        this.loader.bindListener(this.item, this);
        this.loader.clearBoards();
    }

    @Override
    public void bindView(WebPageView viewImpl) {
        this.view = viewImpl;
        // Content loads only once both page and view are set; this is the usual trigger.
        loadPageContent();
    }

    /**
     * Only onCancelled reacts among the BoardListener callbacks; the rest are left empty.
     */
    @Override
    public void onBoardsLoaded(List<Element> list) {
    }

    @Override
    public void onItemsChanged(List<Element> list) {
    }

    @Override
    public void onListLoaded(List<PositionComment> list) {
    }

    @Override
    public void onBoardListLoaded(List<PositionComment> list) {
    }

    @Override
    public void onCancelled() {
        // Reruns the content load for the current page and view.
        loadPageContent();
    }

    @Override
    public void onUpdated(List<PositionComment> list) {
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onUsersLoaded(List<Element> list) {
    }

    @Override
    public void onSynced() {
    }
}
