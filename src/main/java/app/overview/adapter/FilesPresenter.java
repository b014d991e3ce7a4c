/*
 * Presenter contract for an item list view that can be switched active or inactive.
 */
package app.overview.adapter;

import app.ui.base.Presenter;

public interface FilesPresenter extends Presenter<ItemListView, Void> {
    void setActive(boolean active);
}
