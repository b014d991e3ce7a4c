/*
 * View contract the contact search presenter drives, which receives the full contact list and
 * messages to show.
 */
package app.search;

import java.util.List;

import app.ui.base.BaseView;
import app.model.UserRelation;

public interface ContactSearchView extends BaseView {

    void showMessage(String message);

    void showContacts(List<UserRelation> contacts);
}
