/*
 * Presenter contract bound to a UserProfile model, with a call that saves a name split into parts.
 */
package app.binder.views;

import app.ui.base.Presenter;

import app.model.UserProfile;

public interface UserEditPresenter extends Presenter<UserEditView, UserProfile> {

    void createUser(String name, String firstName, String lastName);
}
