/*
 * Declares the presenter side of a team list screen that is bound to TeamListView and has no model
 * state. It covers visibility, busy and refresh flags, errors, member and email display, contact
 * search and fetch by ContactScope, and action toggles.
 */
package app.contacts;

import java.util.List;

import app.ui.base.Presenter;

import app.model.UserProfile;

public interface TeamListContract extends Presenter<TeamListView, Void> {

    void setVisible(boolean visible);

    void setBusy(boolean busy);

    void showError(String text, boolean exit);

    <T extends UserProfile> void showMembers(List<T> users);

    void search(String name, boolean isPublic, boolean notify, ContactScope callback, boolean confirmed);

    void setEditable(boolean editable);

    void setFavorite(boolean favorite);

    void setRefreshing(boolean refreshing);

    void showEmpty();

    void fetchContacts(ContactScope scope, boolean confirmed, boolean notify);

    /**
     * The state type is Void, so initialize receives no usable state.
     */
    void initialize(Void state);

    void showEmails(List<String> emails);

    void showActions(boolean visible, boolean silent, boolean pinned);

}
