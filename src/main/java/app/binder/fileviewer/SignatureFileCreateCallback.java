/*
 * Last step of creating a signature document. It stores the new document on the presenter. With
 * signImmediately it continues in finishSignatureCreation; otherwise it hides progress and calls
 * showSignError with the document and the source file's name. An error hides progress and
 * dismisses the view.
 */
package app.binder.fileviewer;

import com.belrazo.util.Log;

import app.meet3.ResultListener;
import app.model.SignDocument;

class SignatureFileCreateCallback implements ResultListener<SignDocument> {
    final SignatureFileNameCallback parent;

    @Override
    public void onSuccess(SignDocument signatureFile) {
        Log.i("PagerPresenter", "createSignatureFile() - onCompleted() called with: response = {}", signatureFile);
        // The presenter's signatureFile is replaced before either branch, so later sign calls use
        // the new document.
        parent.presenter.signatureFile = signatureFile;
        if (parent.signImmediately) {
            parent.presenter.finishSignatureCreation(signatureFile);
        } else if (parent.presenter.view != null) {
            parent.presenter.view.hideProgress();
            parent.presenter.view.showSignError(parent.presenter.signatureFile, parent.file.getName());
        }
    }

    @Override
    public void onError2(int errCode, String message) {
        Log.e("PagerPresenter", "createSignatureFile() - onError() called with: errorCode = {}, message = {}", Integer.valueOf(errCode), message);
        if (parent.presenter.view != null) {
            parent.presenter.view.hideProgress();
            parent.presenter.view.dismiss();
        }
    }

    SignatureFileCreateCallback(SignatureFileNameCallback parent) {
        this.parent = parent;
    }
}
