/*
 * View contract that receives the sorted contacts, or null when loading failed.
 */
package app.contacts.mvp;

import java.util.List;

import app.model.UserBinder;
import app.ui.base.BaseView;

public interface ContactListView extends BaseView {

    void showContacts(List<UserBinder> contacts);
}
