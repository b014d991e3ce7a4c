/*
 * Presenter contract for contact search, typed with ContactSearchView and PositionCallback, plus a
 * call for when a contact is picked.
 */
package app.search;

import app.ui.base.Presenter;
import app.model.UserRelation;

public interface ContactSearchPresenter extends Presenter<ContactSearchView, PositionCallback> {
    void onContactSelected(UserRelation contact);
}
