/*
 * Presenter contract for the action-items screen, attached to a TimelineView. It covers
 * refreshing, changes to items, opening items and meets, listening, and showing empty or syncing
 * states.
 */
package app.actions;

import app.ui.base.Presenter;

import app.model.UserBinder;
import app.model.UserRelation;

public interface ActionItemsView extends Presenter<TimelineView, Void> {
    void refresh();
    void finishRefresh();
    void deleteItem(UserBinder item);
    void selectItem(UserBinder item);
    void updateItemStatus(UserBinder item, UserRelation state);
    void openItem(UserBinder item);
    void showSyncing();
    void showEmptyView();
    void showNoItems();
    void dismissDialog();

    /**
     * The argument is Void, matching the Presenter's second type argument, so callers pass null.
     */
    void initialize(Void args);

    void startListening();

    void stopListening();

    void stopRefresh();

    void retryTransactions();

    void openMeet(UserBinder binder);

    void viewMeet(UserBinder binder);

    /** Takes the user off their teams. */
    void leaveTeam();
}
