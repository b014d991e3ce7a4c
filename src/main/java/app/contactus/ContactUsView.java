/*
 * Callbacks the contact presenter uses to drive the contact form screen.
 */
package app.contactus;

import app.ui.base.BaseView;

public interface ContactUsView extends BaseView {
    void onSendSuccess();

    void showSendError();

    void showSending();

    void hideSending();
}
