/*
 * Final stage of the mode-4 signature creation. On success it shows the created element's file
 * info against the element id given to createRemote. It shows the title only when a file name and
 * path were sent, then completes the caller's listener. All its state is read through the
 * SignElementCallback and CreateSignatureCallback it is chained to.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.util.Log;

import app.meet3.ResultListener;

class SignElementOfflineCallback implements ResultListener<Void> {
    SignElementOfflineCallback(final SignElementCallback callback) {
        this.signElementCallback = callback;
    }

    final SignElementCallback signElementCallback;


    @Override
    public void onSuccess(Void response) {
        Log.i(PageImagePresenter.TAG, "signElementOffline - onCompleted() called with: response = {}", response);
        //signature scenario
        if (signElementCallback.createCallback.presenter.view != null) {
            // createCallback.elementId is the id passed to createRemote, while element is the
            // element that the creation request returned.
            signElementCallback.createCallback.presenter.view.showFileInfo(signElementCallback.createCallback.elementId, signElementCallback.element.getId());
        }

        // When no file was sent, name and path are both null, so the title is skipped but the
        // listener is still completed.
        if (signElementCallback.createCallback.presenter.view != null && signElementCallback.name != null && signElementCallback.path != null) {
            signElementCallback.createCallback.presenter.view.showTitle(signElementCallback.elementId);
        }
        if (signElementCallback.createCallback.listener != null) {
            signElementCallback.createCallback.listener.onSuccess(null);
        }
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.e(PageImagePresenter.TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
        signElementCallback.createCallback.presenter.handleError(errorCode, errorMessage, signElementCallback.createCallback.listener);
    }
}
