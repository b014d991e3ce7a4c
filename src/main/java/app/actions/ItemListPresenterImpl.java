/*
 * Feeds an ItemListView with UserBoard entries from an ItemSubscription, each linked to matching
 * UserBinder objects from the session's contact cache. bindModel must run first: it creates the
 * subscription and registers the cache listener, and updateItems does nothing while the
 * subscription is null. attachView stores the view and loads items at once. Subscription changes
 * are forwarded through the ListListener methods, and cache updates run the matching again. Every
 * view call checks for null, so nothing is delivered between detachView and the next attachView.
 */
package app.actions;

import java.util.Collection;
import java.util.List;

import app.data.ItemSubscription;
import app.model.UserBoard;
import app.model.UserBinder;
import app.sync.ItemChangeListener;
import app.sync.SessionManager;
import app.ui.listener.ListListener;
import app.util4.TextValidator;

public class ItemListPresenterImpl implements ItemListPresenter, ListListener<UserBoard> {
    private ItemListView view;

    private ItemSubscription subscription;

    private void updateItems() {
        if(subscription != null){
            List<UserBinder> list =  SessionManager.getInstance().getContactCache().retrieve();
            List<UserBoard> items = subscription.getItems();
            // Each board receives every cached binder whose board id matches, compared
            // null-safely; when several match, the last one in cache order remains set.
            if(list != null && items.size() > 0){
                for(UserBinder binder : list) {
                    for (UserBoard item : items) {
                        if (TextValidator.equalsNullSafe(binder.getBoardId(), item.getBoardId())) {
                            item.setBinder(binder);
                        }
                    }
                }
            }
            if(view != null) {
                view.onItemsLoaded(items);
            }
        }
    }

    @Override
    public void bindModel(Void model) {
        subscription = new ItemSubscription();
        subscription.subscribe(this);
        SessionManager.getInstance().getContactCache().addListener(listener);
    }

    /**
     * Added and removed binders only ask the view to refresh, passing null instead of a list;
     * updated binders rerun the full matching.
     */
    ItemChangeListener<UserBinder> listener = new ItemChangeListener<UserBinder>() {
        @Override
        public void onItemsAdded(Collection<UserBinder> items) {
            if(view != null){
                view.onItemsChanged(null);
            }

        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> items) {
            updateItems();
        }

        @Override
        public void onItemsRemoved(Collection<UserBinder> items) {
            if(view != null){
                view.onItemsChanged(null);
            }
        }
    };

    @Override
    public void attachView(ItemListView view) {
        this.view = view;
        updateItems();
    }

    @Override
    public void destroy() {
        // Releases the subscription and the cache listener; the view reference is dropped only by
        // detachView.
        if(subscription != null) {
            subscription.unsubscribe();
        }
        SessionManager.getInstance().getContactCache().removeListener(listener);
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void onItemsInserted(List<UserBoard> list) {
        if(view != null){
            view.onItemsInserted(list);
        }
    }

    @Override
    public void onItemsRemoved(List<UserBoard> list) {
        if(view != null){
            view.onItemsRemoved(list);
        }
    }

    @Override
    public void onItemsChanged(List<UserBoard> list) {
        if(view != null){
            view.onItemsChanged(list);
        }
    }
}
