/*
 * Presenter contract that drives a ContactView and reports a loaded state.
 */
package app.binder.views;

import app.ui.base.Presenter;

public interface ContactPresenter extends Presenter<ContactView, Void> {

    boolean isLoaded();
}
