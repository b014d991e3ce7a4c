package app.binder.views;

import app.ui.base.Presenter;

/**
 * Presenter that loads and refreshes one user's presence.
 */
public interface PresencePresenter extends Presenter<PresenceView, Void> {

    void refreshPresence();
}
