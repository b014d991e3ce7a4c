/*
 * Contract for sending a contact message on behalf of a ContactUsView.
 */
package app.contactus;

import app.ui.base.Presenter;

public interface ContactUsPresenter extends Presenter<ContactUsView, Void> {
    void sendContactUs(String prefix, String email, String name, String message);
}
