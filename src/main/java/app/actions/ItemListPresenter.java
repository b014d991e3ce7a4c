/*
 * Presenter contract that binds an ItemListView and takes no model (Void).
 */
package app.actions;

import app.ui.base.Presenter;

public interface ItemListPresenter extends Presenter<ItemListView, Void> {
}
