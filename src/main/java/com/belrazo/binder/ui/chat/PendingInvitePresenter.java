/*
 * Backs a pending-invite list with a DocumentService. bindModel creates the service for the
 * binder's board, registers for document changes and joins the default EventBus; attachView then
 * loads the recent documents into the view. Approve and deny send one asynchronous status change
 * per feed, and their results are only logged. Live additions and removals reach the view while
 * one is attached, and destroy closes the service and leaves the EventBus.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.meetings.model.BusEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.meet3.BinderFeedsInteractor;
import app.meet3.DocumentService;
import app.meet3.ResultListener;
import app.model.Board;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.UserBinder;

public class PendingInvitePresenter implements PendingInviteContract, DocumentService.DocumentListener {
    private static final String TAG = "c0";

    private PendingInviteView view;
    private Board routingStatus;
    /**
     * Null until bindModel and after destroy. Every service call checks it and does nothing when
     * it is null.
     */
    private DocumentService pendingInviteService;

    @Override
    public void onComplete() {

    }

    /**
     * Needs bindModel to have run, or no load starts. The load is asynchronous; the result is
     * dropped if the view was detached meanwhile or the collection is null, and the view receives
     * a copy in an ArrayList.
     */
    @Override
    public void attachView(PendingInviteView v) {
        view = v;
        if (pendingInviteService != null) {
            pendingInviteService.listRecentDocuments(new ResultListener<Collection<Feed>>() {
                @Override
                public void onSuccess(Collection<Feed> invites) {
                    Log.i(TAG, "subscribePendingInvites(), completed");
                    if (view != null && invites != null) {
                        view.setListItems(new ArrayList<>(invites));
                    }
                }

                @Override
                public void onError2(int errCode, String msg) {
                    Log.e(TAG, "subscribePendingInvites(), errorCode={}, message={}", errCode, msg);
                }
            });
        }
    }

    @Override
    public void approveRequest(Feed inviteRequest) {
        if (pendingInviteService != null) {
            // Approval sends status 20 and denial sends 30. Neither result reaches the view; the
            // presenter updates the view only from the document listener callbacks.
            pendingInviteService.setDocumentStatus(inviteRequest, 20, new ResultListener<Void>() {

                @Override
                public void onSuccess(final Void result) {
                    Log.i(TAG, "approveInviteRequest(), completed.");
                }

                @Override
                public void onError2(int errCode, String msg) {
                    Log.i(TAG, "approveInviteRequest(), errorCode={}, message={}", errCode, msg);
                }
            });
        }
    }

    @Override
    public void approveAllRequests2(List<Feed> inviteRequests) {
        Log.i(TAG, "approveAllRequests()");
        if (inviteRequests != null) {
            for (Feed inviteRequest : inviteRequests) {
                approveRequest(inviteRequest);
            }
        }
    }

    @Override
    public void denyRequest(Feed inviteRequest) {
        if (pendingInviteService != null) {
            pendingInviteService.setDocumentStatus(inviteRequest, 30, new ResultListener<Void>() {

                @Override
                public void onSuccess(final Void result) {
                    Log.i(TAG, "denyInviteRequest(), completed.");
                }

                @Override
                public void onError2(int errCode, String msg) {
                    Log.i(TAG, "denyInviteRequest(), errorCode={}, message={}", errCode, msg);
                }
            });
        }
    }

    @Override
    public void denyAllRequests2(List<Feed> inviteRequests) {
        Log.i(TAG, "denyAllRequests()");
        if (inviteRequests != null) {
            for (Feed document : inviteRequests) {
                denyRequest(document);
            }
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void destroy() {
        Log.i(TAG, "cleanup()");
        if (pendingInviteService != null) {
            pendingInviteService.close();
            pendingInviteService = null;
        }
        // Pairs with the register call in bindModel.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Event 153 closes the view when its membership is present, not an owner delegate and not
     * expired; other events are ignored.
     */
    @Subscribe
    public void subscribeEvents(BusEvent event) {
        switch (event.getCode()) {
            case 153: {
                GroupMembership groupMembership = (GroupMembership) event.getData();
                if (groupMembership != null && !groupMembership.isOwnerDelegate() && !groupMembership.isExpired()) {
                    if (view != null) {
                        view.close();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void bindModel(UserBinderVO model) {
        // Creates a fresh interactor on each bind. A Board carrying only the binder's board id
        // keys the document updates and is what getRoutingStatus returns.
        pendingInviteService = new BinderFeedsInteractor();
        UserBinder binder = model.toUserBinder();
        routingStatus = new Board();
        routingStatus.setBoardId(binder.getBoardId());
        pendingInviteService.addDocumentListener(routingStatus, this);
        EventBus.getDefault().register(this);
    }


    @Override
    public void onDocumentsAdded(List<Feed> documents) {
        if (view != null) {
            view.addRequests(documents);
        }
    }

    @Override
    public void onDocumentsRemoved(List<Feed> documents) {
        if (view != null) {
            view.removeRequests(documents);
        }
    }

    /**
     * Changed documents are ignored; only additions and removals reach the view.
     */
    @Override
    public void onDocumentsChanged(List<Feed> documents) {
    }

    @Override
    public Board getRoutingStatus() {
        // Null until bindModel has run.
        return routingStatus;
    }

}
