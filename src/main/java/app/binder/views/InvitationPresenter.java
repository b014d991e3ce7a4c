/*
 * Presenter contract for the invitation message screen, adding a save call.
 */
package app.binder.views;

import app.ui.base.Presenter;

interface InvitationPresenter extends Presenter<InvitationView, Void> {

    void saveInvitationMessage(String text);
}
