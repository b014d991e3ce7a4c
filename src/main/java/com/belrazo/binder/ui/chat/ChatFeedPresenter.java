/*
 * Loads the item records of one feed through an ApiClient built from the bound Board and hands
 * them to a ChatFeedView. Calls must go in the order bindModel, attachView, loadFeed. attachView
 * creates the repository, registers for its events and fetches details, and loadFeed does nothing
 * until a repository exists. Of the event callbacks only onItemChanged acts, forwarding the record
 * to the view; destroy disconnects and drops the repository.
 */
package com.belrazo.binder.ui.chat;

import androidx.annotation.Nullable;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.ResultListener;
import app.model.Board;
import app.model.Feed;
import app.model.GroupMembership;

import java.util.Iterator;
import java.util.List;

public class ChatFeedPresenter implements ChatFeedContract, ApiClient.EventListener2 {

    private ChatFeedView view;

    private Board binder;

    private ApiClient feedRepository;

    @Override
    public void bindModel(Board model) {
        this.binder = model;
    }

    @Override
    public void attachView(ChatFeedView view) {
        this.view = view;
        // A new repository is created on each attach, and binder must already be set because its
        // id is read next.
        this.feedRepository = new BinderActionsFactory(binder);
        feedRepository.setEventListener(this);
        feedRepository.fetchDetails(binder.getId(), null);
    }

    @Override
    public void loadFeed(Feed binderFeed) {
        if (view != null) {
            view.showProgress();
        }
        if (feedRepository != null) {
            feedRepository.loadItems(binderFeed, new ResultListener<List<ApiClient.ItemRecord>>() {
                @Override
                public void onSuccess(@Nullable List<ApiClient.ItemRecord> response) {
                    // If the response is null or the view was detached before the reply arrived,
                    // the result goes unused.
                    if (response != null && view != null) {
                        // The current user's own record is removed in place
                        // before display.
                        Iterator iterator = response.iterator();
                        while (iterator.hasNext()) {
                            ApiClient.ItemRecord record = (ApiClient.ItemRecord) iterator.next();
                            if(record.item.isSelf()){
                                iterator.remove();
                            }
                        }

                        view.hideProgress();
                        view.showFeeds(response);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * The callbacks from here to onProgress take no action; only onItemChanged below reacts to
     * repository events.
     */
    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onOnlineChanged(boolean isOnline) {

    }

    @Override
    public void onFailure(int ns, String errMsg) {

    }

    @Override
    public void onStatus(int status) {

    }

    @Override
    public void onErrorCode(int code, String msg) {

    }

    @Override
    public void onWarning(int code, String msg) {

    }

    @Override
    public void onItemsLoaded(List<GroupMembership> itemList) {

    }

    @Override
    public void onItemsUpdated(List<GroupMembership> itemList) {

    }

    @Override
    public void onItemsRemoved(List<GroupMembership> itemList) {

    }

    @Override
    public void onItemChanged(ApiClient.ItemRecord itemRecord) {
        if (view != null) {
            view.onItemClick(itemRecord);
        }
    }

    @Override
    public void onProgress(GroupMembership item, long progress) {

    }

    @Override
    public void detachView() {
        // Only the view reference is dropped; the repository keeps running until destroy.
        this.view = null;
    }

    @Override
    public void destroy() {
        // Nulling the repository after disconnect makes later loadFeed calls skip the request.
        if (feedRepository != null) {
            feedRepository.disconnect();
            feedRepository = null;
        }
    }
}
