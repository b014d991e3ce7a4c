/*
 * Second step of createSignatureFile: it receives the free name from resolveSignatureName and asks
 * dataSource to create the signature document from the file. The annotation flag is read at this
 * point, so setPageState's value applies. SignatureFileCreateCallback handles the outcome.
 */
package app.binder.fileviewer;

import com.belrazo.util.Log;

import app.meet3.ResultListener;
import app.model.BinderItem;

class SignatureFileNameCallback implements ResultListener<String> {
    final PagerPresenter presenter;
    final BinderItem file;
    final boolean signImmediately;

    @Override
    public void onSuccess(String name) {
        presenter.dataSource.downloadFile(file, presenter.isSignWithAnnotation, name, new SignatureFileCreateCallback(this));
    }

    @Override
    public void onError2(int errCode, String message) {
        Log.e("PagerPresenter", "createSignatureFile() - find new name failed: " + "errorCode = {}, message = {}", Integer.valueOf(errCode), message);
        if (presenter.view != null) {
            presenter.view.hideProgress();
            presenter.view.dismiss();
        }
    }

    SignatureFileNameCallback(PagerPresenter presenter, BinderItem file, boolean signImmediately) {
        this.presenter = presenter;
        this.file = file;
        this.signImmediately = signImmediately;
    }
}
