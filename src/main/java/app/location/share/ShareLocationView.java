/*
 * Setters the presenter uses to fill the call-in screen, plus dialNumber to hand off the built
 * dial string.
 */
package app.location.share;

import app.ui.base.BaseView;

public interface ShareLocationView extends BaseView {
    void setMessage(String message);
    void setContact(String contact, String number);
    void setCode(String code);
    void setNote(String note);

    void dialNumber(String number);
}
