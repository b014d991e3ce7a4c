/*
 * Presenter contract for ItemListView, adding binder access, an active check, logout and error
 * display.
 */
package app.binder.views;

import app.ui.base.Presenter;

import app.model.Member;

public interface ItemPresenter extends Presenter<ItemListView, Void> {

    Member getBinder();

    boolean isActive();

    void logout();

    void showError();
}
