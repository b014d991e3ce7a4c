/*
 * Watches a page's board activity and forwards added and removed feed items to the attached
 * PageListListener. bindEntity must run before attachView, since it builds the board from the
 * entity's binder id and the API client that attachView uses. attachView fetches the page as a
 * Task and, on success, subscribes a new flow service to it. detachView only drops the listener,
 * and release disconnects the client and releases the flow service.
 */
package com.belrazo.binder.ui.page;

import java.util.List;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.BoardFlowManager;
import app.meet3.BoardFlowService;
import app.meet3.ResultListener;
import app.ui.listener.ResultCallback;
import app.model.BinderEntity;
import app.model.Board;
import app.model.Feed;
import app.model.Task;

public class PagePresenterImpl implements PagePresenter,
        BoardFlowService.FlowEventListener,
        BoardFlowService.ActivityListener {
    private ApiClient apiClient;
    private BinderEntity entity;
    private BoardFlowService flowService;
    private PageListListener listener;
    private Board board;
    private String title;

    /**
     * The title the page was opened with; the board made in bindEntity is named after it.
     */
    public PagePresenterImpl(String title) {
        this.title = title;
    }

    /**
     * Releases any earlier subscription first, so repeated attaches keep one live flow service.
     * Added and deleted items reach the view through onActivitiesAdded and onActivitiesDeleted.
     */
    private void subscribeFlow(Task task) {
        if (flowService != null) {
            flowService.release();
            flowService = null;
        }
        flowService = new BoardFlowManager();
        flowService.subscribe(task, this, this);
        flowService.loadActivities(new ResultListener<List<Feed>>() {
            @Override
            public void onSuccess(List<Feed> result) {

            }

            @Override
            public void onError2(int errorCode, String errorMessage) {

            }
        });
    }

    @Override
    public void attachView(PageListListener listener) {
        // The listener is set before the fetch, so events from the new subscription find it.
        this.listener = listener;
        if (apiClient != null) {
            apiClient.fetchPage(entity, new ResultCallback<Task>() {
                @Override
                public void onSuccess(Task result) {
                    // A null task or an error leaves no subscription, and the view then hears no
                    // element changes.
                    if (result != null) {
                        subscribeFlow(result);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {

                }
            });
        }
    }

    @Override
    public void detachView() {
        // The client and flow service stay alive. Callbacks that arrive now are dropped by the
        // listener null checks.
        this.listener = null;
    }

    @Override
    public void bindEntity(BinderEntity entity) {
        this.entity = entity;
        // The board takes the binder id from the entity and the title given at construction as its
        // name.
        board = new Board(entity.getBinderId());
        board.setName(title);
        apiClient = new BinderActionsFactory(board);
    }

    @Override
    public void onActivitiesUpdated(List<Feed> items) {

    }

    @Override
    public void onActivitiesAdded(List<Feed> items) {
        if (listener != null) {
            listener.onElementsAdded(items);
        }
    }

    @Override
    public void onActivitiesDeleted(List<Feed> items) {
        if (listener != null) {
            listener.onElementsRemoved(items);
        }
    }

    @Override
    public void onFlowAdded() {

    }

    @Override
    public void onFlowUpdated() {

    }

    @Override
    public void onFlowDeleted() {

    }

    @Override
    public void release() {
        // Both fields are nulled after release, so a second call does nothing.
        if (apiClient != null) {
            apiClient.disconnect();
            apiClient = null;
        }
        if (flowService != null) {
            flowService.release();
            flowService = null;
        }
    }
}
