/*
 * Sorts the synced binders that are service requests into open and closed lists and hands the
 * selected list, with both counts, to the attached view. attachView registers a change listener
 * with the sync manager and loads at once. Any load, add, update or remove event reloads
 * everything, and detachView, which destroy also calls, unregisters it and drops the view.
 * statusTag picks the list shown, and showError replaces it before reloading.
 */
package app.attach;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.model.UserBinder;
import app.sync.PagedChangeListener;
import app.sync.SessionManager;

/**
 * Lists the user's service requests for the tab whose tag showError is given: open ones for
 * "sr_status_open_tag", completed ones (status 30 or 40) otherwise; both counts go with them.
 */
public class ItemStatusPresenter implements ErrorCallback {

    private ItemsLoadView view;
    private String statusTag = "sr_status_open_tag";
    /** A request created, changed or gone reloads the list. */
    private final PagedChangeListener<UserBinder> changes = new PagedChangeListener<UserBinder>() {
        @Override
        public void onItemsLoaded(Collection<UserBinder> loadedItems) {
            load();
        }

        @Override
        public void onItemsAdded(Collection<UserBinder> addedItems) {
            load();
        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> updatedItems) {
            load();
        }

        @Override
        public void onItemsRemoved(Collection<UserBinder> removedItems) {
            load();
        }
    };

    @Override
    public void bindModel(Void model) {
    }

    @Override
    public void attachView(ItemsLoadView view) {
        this.view = view;
        SessionManager.getInstance().getSyncManager().addListener(changes);
        load();
    }

    @Override
    public void showError(String message) {
        statusTag = message;
        load();
    }

    private void load() {
        // Nothing is loaded while no view is attached, as before attachView or after detachView.
        if (view == null) {
            return;
        }
        List<UserBinder> open = new ArrayList<>();
        List<UserBinder> closed = new ArrayList<>();
        for (UserBinder binder : SessionManager.getInstance().getSyncManager().getBinders()) {
            if (!binder.isSr()) {
                continue;
            }
            // Only statuses 40 and 30 count as closed; a request with status 10, for example, goes
            // to the open list.
            if (binder.getAcdSrStatus() == 40 || binder.getAcdSrStatus() == 30) {
                closed.add(binder);
            } else {
                open.add(binder);
            }
        }
        // Any tag other than the open one shows the closed list, and calling equals on the literal
        // keeps a null tag from throwing.
        view.showItems("sr_status_open_tag".equals(statusTag) ? open : closed, open.size(), closed.size());
    }

    @Override
    public void detachView() {
        SessionManager.getInstance().getSyncManager().removeListener(changes);
        view = null;
    }

    @Override
    public void destroy() {
        detachView();
    }
}
