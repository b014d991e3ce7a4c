/*
 * Sends the contact form through the FileApi fetched in attachView and reports progress to the
 * attached ContactUsView. sendContactUs shows the sending state, passes the four values to
 * createFolder, and on either outcome reports success or error before calling hideSending. Because
 * the reply is asynchronous, every view call is guarded against a null view.
 */
package app.contactus;

import app.core.TermsManager;
import app.meet3.FileApi;
import app.meet3.ResultListener;
import app.ui.base.BasePresenter;

public class ContactUsPresenterImpl extends BasePresenter<ContactUsView, Void> implements ContactUsPresenter {

    private FileApi contactUsService;

    @Override
    public void sendContactUs(String prefix, String email, String name, String message) {
        if (view != null) {
            view.showSending();
        }
        contactUsService.createFolder(prefix, email, name, message, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.onSendSuccess();
                    view.hideSending();
                }
            }

            @Override
            public void onError2(int i, String s) {
                if (view != null) {
                    view.showSendError();
                    view.hideSending();
                }
            }
        });
    }

    @Override
    public void attachView(ContactUsView contactUsView) {
        super.attachView(contactUsView);
        // The service is obtained only here, so attachView must run before sendContactUs or
        // contactUsService is still null.
        contactUsService = TermsManager.getInstance().getTermsLoader();
    }

    @Override
    public void detachView() {
        super.detachView();
    }
}
