/*
 * Presenter contract for a contact list view, told which entity's contacts to load.
 */
package app.contacts.mvp;

import app.model.BinderEntity;
import app.ui.base.Presenter;

public interface ContactListPresenter extends Presenter<ContactListView, Void> {

    void loadContact(BinderEntity target);
}
