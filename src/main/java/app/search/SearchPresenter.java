/*
 * The presenter hears changes only while attached: attachView registers it with the relation
 * source and refreshes at once, detachView unregisters it, and destroy detaches and also releases
 * the callback.
 */
package app.search;

import java.util.Collection;
import java.util.List;

import app.model.UserRelation;
import app.sync.ContactManager;
import app.sync.PagedChangeListener;
import app.sync.SessionManager;
import app.ui.base.Presenter;

/**
 * Keeps the count of the contacts that contact search lists (the relation source's users) and
 * reports it through the bound PositionCallback on attach and whenever they change. An attached
 * view is also given the contacts.
 */
public class SearchPresenter implements Presenter<ContactSearchView, PositionCallback>, PagedChangeListener<UserRelation> {

    /**
     * Read once when the presenter is built, so the session's conference manager must exist by
     * then.
     */
    private final ContactManager relationSource = SessionManager.getInstance().getConferenceManager();
    private PositionCallback callback;
    private ContactSearchView view;

    @Override
    public void bindModel(PositionCallback model) {
        this.callback = model;
    }

    @Override
    public void attachView(ContactSearchView view) {
        this.view = view;
        relationSource.addUserObserver(this);
        refresh();
    }

    @Override
    public void detachView() {
        relationSource.removeUserObserver(this);
        view = null;
    }

    @Override
    public void destroy() {
        detachView();
        callback = null;
    }

    /**
     * Every change kind ignores the delta and recounts the full list; with 12 contacts after an
     * add, onPosition gets 12.
     */
    @Override
    public void onItemsLoaded(Collection<UserRelation> loadedItems) {
        refresh();
    }

    @Override
    public void onItemsAdded(Collection<UserRelation> items) {
        refresh();
    }

    @Override
    public void onItemsUpdated(Collection<UserRelation> items) {
        refresh();
    }

    @Override
    public void onItemsRemoved(Collection<UserRelation> items) {
        refresh();
    }

    private void refresh() {
        List<UserRelation> contacts = relationSource.getUsers();
        // Either target may be absent: before bindModel no count is sent, and after detachView no
        // list is shown.
        if (callback != null) {
            callback.onPosition(contacts.size());
        }
        if (view != null) {
            view.showContacts(contacts);
        }
    }
}
