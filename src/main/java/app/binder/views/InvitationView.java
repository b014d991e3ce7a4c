/*
 * View contract that receives the stored invitation message text to display.
 */
package app.binder.views;

import app.ui.base.BaseView;

interface InvitationView extends BaseView {

    void showInvitationMessage(String message);
}
