/*
 * Presenter tied to a FilterView, adding no methods of its own.
 */
package ui.filter;

import app.ui.base.Presenter;

public interface FilterPresenter extends Presenter<FilterView, Void> {

}
