package app.binder.views;

import app.ui.base.BaseView;

import app.meet3.PresenceInteractor;

/**
 * View that shows presence data.
 */
public interface PresenceView extends BaseView {

    void showPresence(PresenceInteractor.PresenceData data);
}
