package app.binder.views;

import app.ui.base.BaseView;

import search.PresenceInteractor;

/**
 * View that shows presence data.
 */
public interface PresenceView extends BaseView {

    void showPresence(PresenceInteractor.PresenceData data);
}
