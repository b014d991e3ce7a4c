/*
 * Second stage of the mode-4 signature creation. Once session options are updated, it sends the
 * first file id and snapshot, either of which may be null, through removeMember and continues in
 * SignElementOfflineCallback. Failures go to the presenter's handleError with the listener of the
 * creating call.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.util.Log;

import app.model.Element;
import app.model.SignatureElement;

import app.meet3.ResultListener;

class SignElementCallback implements ResultListener<Void> {
    /**
     * name and path are the first entries of the creating call's lists, or null when those lists
     * are empty. elementId is the created element's id, which the next stage uses for showTitle.
     */
    SignElementCallback(final CreateSignatureCallback callback, final SignatureElement signature, String name, String path, Element element, String elementId) {
        this.createCallback = callback;
        this.signature = signature;
        this.name = name;
        this.path = path;
        this.element = element;
        this.elementId = elementId;
    }

    final CreateSignatureCallback createCallback;
    final SignatureElement signature;
    final String name;
    final String path;
    final Element element;
    final String elementId;

    @Override
    public void onSuccess(Void response) {
        Log.i(PageImagePresenter.TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", response);

        createCallback.presenter.elementManager.removeMember(signature, createCallback.svgTag, name, path, new SignElementOfflineCallback(this));
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.e(PageImagePresenter.TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
        createCallback.presenter.handleError(errorCode, errorMessage, createCallback.listener);
    }

}
