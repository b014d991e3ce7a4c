/*
 * Feeds a TimelineView from three sources: the sync manager's binders, split into service requests
 * and regular boards with their unread total; the user manager's transactions, grouped; and meets
 * from one day back to thirty days ahead through a UserMeetsInteractor. initialize must run before
 * startListening, refresh or deleteItem, since they use the interactor it creates. Each view call
 * checks for a null view, so callbacks arriving after detachView or destroy change nothing on
 * screen. The refreshing flag lets stopRefresh drop the answer of a refresh still pending.
 */
package app.actions;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.binder.ui.meet.MeetManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.UserMeetsInteractor;
import app.meet3.UserTeamsInteractor;
import app.model.UserBoard;
import app.model.Group;
import app.model.Member;
import app.model.UserBinder;
import app.model.UserRelation;
import app.util5.MeetUtil;

/**
 * Drives the dashboard: the meets from yesterday to a month ahead (in progress and upcoming first),
 * joining and viewing a meet, and starting calls.
 */
public class DashboardPresenter implements ActionItemsView {
    private TimelineView view;
    /**
     * Set only by initialize.
     */
    private UserMeetsInteractor meets;
    /**
     * Set by refresh and cleared by stopRefresh and finishRefresh; a refresh answer is shown only
     * while it is still true.
     */
    private boolean refreshing;
    /** The user's service requests change with the timeline's binders. */
    private final app.sync.PagedChangeListener<UserBinder> requests = new app.sync.PagedChangeListener<UserBinder>() {
        @Override
        public void onItemsLoaded(Collection<UserBinder> loadedItems) {
            showRequests();
        }

        @Override
        public void onItemsAdded(Collection<UserBinder> addedItems) {
            showRequests();
        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> updatedItems) {
            showRequests();
        }

        @Override
        public void onItemsRemoved(Collection<UserBinder> removedItems) {
            showRequests();
        }
    };

    /** The user's actions (the dashboard's link to them, settled and not) change with their transaction boards. */
    private final app.sync.ItemChangeListener<app.model.Transaction> actions = new app.sync.ItemChangeListener<app.model.Transaction>() {
        @Override
        public void onItemsAdded(Collection<app.model.Transaction> addedItems) {
            showActions();
        }

        @Override
        public void onItemsUpdated(Collection<app.model.Transaction> updatedItems) {
            showActions();
        }

        @Override
        public void onItemsRemoved(Collection<app.model.Transaction> removedItems) {
            showActions();
        }
    };

    /**
     * The argument is not used.
     */
    public void initialize(Void args) {
        meets = new UserMeetsInteractor();
    }

    @Override
    public void attachView(TimelineView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void destroy() {
        // Listeners are removed and the meets subscription disconnected before the view is
        // dropped.
        stopListening();
        view = null;
    }

    @Override
    public void bindModel(Void model) {
    }

    public void startListening() {
        app.sync.SessionManager.getInstance().getSyncManager().addListener(requests);
        // Showing the current state right after registering means the view does not wait for the
        // first change.
        showRequests();
        app.sync.SessionManager.getInstance().getUserManager().addListener(actions);
        showActions();
        if (view != null) {
            // The org's quick links (those the dashboard's full list shows too).
            view.showActionLinkGroups(app.util5.QuickLinksUtil.loadQuickLinks(1));
        }
        // The window runs from now minus 86,400,000 ms to now plus 2,592,000,000 ms (30 days);
        // refresh uses the same bounds.
        long now = System.currentTimeMillis();
        meets.subscribeMeets2(now - DateUtils.DAY_IN_MILLIS, now + DateUtils.DAY_IN_MILLIS * 30, new ResultListener<Collection<UserBoard>>() {
            @Override
            public void onSuccess(Collection<UserBoard> result) {
                showMeets(result);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                // An error from the live subscription only ends any refresh indicator.
                finishRefresh();
            }
        });
    }

    public void stopListening() {
        app.sync.SessionManager.getInstance().getSyncManager().removeListener(requests);
        app.sync.SessionManager.getInstance().getUserManager().removeListener(actions);
        // Guarded because stopListening also runs from destroy, which can come before initialize.
        if (meets != null) {
            meets.disconnect();
        }
    }

    @Override
    public void refresh() {
        refreshing = true;
        long now = System.currentTimeMillis();
        // A one-shot fetch, unlike the subscription; if stopRefresh ran before the answer, the
        // result is dropped but the indicator still ends.
        meets.fetchPagesBetween(now - DateUtils.DAY_IN_MILLIS, now + DateUtils.DAY_IN_MILLIS * 30, new ResultListener<Collection<UserBoard>>() {
            @Override
            public void onSuccess(Collection<UserBoard> result) {
                if (refreshing) {
                    showMeets(result);
                }
                finishRefresh();
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                finishRefresh();
            }
        });
    }

    /** A refresh stopped before its answer shows nothing of it. */
    public void stopRefresh() {
        refreshing = false;
    }

    public void retryTransactions() {
        // Reruns the meets fetch; transactions are not fetched here.
        refresh();
    }

    /** The meets list shows those in progress or to come first. */
    private void showMeets(Collection<UserBoard> result) {
        if (view == null) {
            return;
        }
        // Keeps the result's order within each bucket, e.g. [past A, upcoming B, live C] becomes
        // [B, C, A]; boards that are not UserBinder are dropped.
        List<UserBinder> list = new ArrayList<>(), past = new ArrayList<>();
        for (UserBoard b : result) {
            if (b instanceof UserBinder) {
                UserBinder meet = (UserBinder) b;
                (meet.isMeetInProgress() || meet.isUpcoming() ? list : past).add(meet);
            }
        }
        list.addAll(past);
        view.showHistoryItems(list);
    }

    /** The service-request section: shown where the org has them on, with the user's requests; and the recent conversations. */
    private void showRequests() {
        if (view == null) {
            return;
        }
        // A binder that is neither a service request nor a regular board goes in no list, and only
        // regular boards add to unread, e.g. regular boards with 3 and 0 unread plus one request
        // give pending [request], count 2, unread 3.
        List<UserBinder> list = new ArrayList<>(), recents = new ArrayList<>();
        int unread = 0;
        for (UserBinder binder : app.sync.SessionManager.getInstance().getSyncManager().getBinders()) {
            if (binder.isSr()) {
                list.add(binder);
            } else if (binder.isRegularBoard()) {
                recents.add(binder);
                unread += binder.getUnreadCount();
            }
        }
        view.setLoading(true);
        view.showPendingItems(list);
        // The recent conversations, their count and unread messages (the dashboard's link to the conversation search).
        view.showItemsPage(recents, recents.size(), unread);
    }

    private void showActions() {
        if (view != null) {
            view.showItemGroups(app.util5.BinderTransactionUtils.groupTransactions(app.sync.SessionManager.getInstance().getUserManager().retrieve()));
        }
    }

    @Override
    public void finishRefresh() {
        // Cleared first so a later fetch answer is not shown.
        refreshing = false;
        if (view != null) {
            view.hideRefreshing();
        }
    }

    @Override
    public void deleteItem(UserBinder item) {
        meets.deletePage(item, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    // On success only the deleted item is removed from the view; on error the
                    // server's message is shown.
                    view.showRemovedItems(Collections.singletonList(item));
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showMessage(errorMessage);
                }
            }
        });
    }

    /** Starts or joins the audio call of the chat. */
    @Override
    public void selectItem(UserBinder item) {
        if (view != null) {
            view.showItemDetail(item);
        }
    }

    /** Calls the peer of the chat card. */
    @Override
    public void updateItemStatus(UserBinder item, UserRelation state) {
        if (view != null) {
            // The state argument is not used; the view opens the folder of the binder's item.
            view.showFolder(item.getItem());
        }
    }

    @Override
    public void openItem(UserBinder item) {
        // Opens the meet's details rather than joining it, which openMeet does.
        viewMeet(item);
    }

    public void openMeet(UserBinder binder) {
        // Returns without showing progress when a meet is already running or the binder has no
        // session key.
        if (MeetManager.isMeetInProgress() || TextUtils.isEmpty(binder.getMeetSessionKey())) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        // Progress shown above is dismissed on error or once joined; onWaiting leaves it showing.
        MeetManager.getInstance().joinMeetById(binder.getMeetSessionKey(), new MeetManager.JoinListener() {
            @Override
            public void onError(int code, String message) {
                dismissDialog();
                if (view != null) {
                    view.showToast(message);
                }
            }

            @Override
            public void onJoined(String s) {
                MeetManager.getInstance().setMeetFlagsFrom(true, false);
                dismissDialog();
            }

            @Override
            public void onWaiting(MeetManager.JoinState joinState) {
            }
        }, null);
    }

    public void viewMeet(UserBinder binder) {
        // Uses the application context, so it works even with no view attached.
        MeetUtil.openMeetDetails(ApplicationDelegate.getContext(), binder);
    }

    /** Takes the user off each team the user is in. */
    @Override
    public void leaveTeam() {
        if (view != null) {
            view.showProgress();
        }
        // A new interactor per call; each unassign is sent without a callback, so progress is
        // dismissed once the requests are issued, not when they finish, and a null result counts
        // as no teams.
        final UserTeamsInteractor teams = new UserTeamsInteractor();
        teams.retrieveTeams2(new ResultListener<Collection<Group>>() {
            @Override
            public void onSuccess(Collection<Group> result) {
                Member me = MyProfileInteractorImpl.getInstance().getConfig();
                if (result != null) {
                    for (Group team : result) {
                        teams.unassignFromTeam(me, team, null);
                    }
                }
                dismissDialog();
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                dismissDialog();
                if (view != null) {
                    view.showMessage(errorMessage);
                }
            }
        });
    }

    @Override
    public void showSyncing() {
        if (view != null) {
            view.setLoading(true);
        }
    }

    @Override
    public void showEmptyView() {
        if (view != null) {
            view.showEmpty();
        }
    }

    @Override
    public void showNoItems() {
        // Same as showEmptyView.
        showEmptyView();
    }

    @Override
    public void dismissDialog() {
        if (view != null) {
            view.hideProgress();
        }
    }
}
