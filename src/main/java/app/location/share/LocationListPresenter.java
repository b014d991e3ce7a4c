/*
 * Presenter contract for the entry picker; it takes no model, hence Void.
 */
package app.location.share;

import app.ui.base.Presenter;

public interface LocationListPresenter extends Presenter<LocationListView, Void> {
}
