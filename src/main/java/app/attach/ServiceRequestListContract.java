/*
 * Declares the presenter contract that pairs an ItemListView with a UserBinder model, and adds no
 * members of its own.
 */
package app.attach;

import app.actions.ItemListView;
import app.model.UserBinder;
import app.ui.base.Presenter;

public interface ServiceRequestListContract extends Presenter<ItemListView, UserBinder> {
}
