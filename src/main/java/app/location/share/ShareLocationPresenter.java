/*
 * Presenter contract for the call-in screen; its model is the saved selection array.
 */
package app.location.share;

import app.ui.base.Presenter;

public interface ShareLocationPresenter extends Presenter<ShareLocationView, String[]> {
    void sendContact(String number);
}
