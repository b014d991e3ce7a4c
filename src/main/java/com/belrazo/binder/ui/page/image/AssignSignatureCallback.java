/*
 * Finishes the mode-1 branch of signature creation once the created element's session options have
 * been updated for the assignee. On success it shows the element's page. If file ids reached the
 * creating call, it records the first id and snapshot against the signature; otherwise it
 * completes the caller's listener at once. Failures go to the presenter's handleError with that
 * same listener.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.util.Log;

import app.model.Element;
import app.model.SignatureElement;

import app.meet3.ResultListener;

class AssignSignatureCallback implements ResultListener<Void> {
    AssignSignatureCallback(final CreateSignatureCallback callback, final Element element, final SignatureElement signature) {
        this.createCallback = callback;
        this.element = element;
        this.signature = signature;
    }

    final CreateSignatureCallback createCallback;
    final Element element;
    final SignatureElement signature;

    @Override
    public void onSuccess(Void response) {
        if (createCallback.presenter.view != null) {
            createCallback.presenter.view.showPage(element);
        }
        Log.i(PageImagePresenter.TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", element);
        // Only index 0 of names and paths is read, so paths must hold at least one entry whenever
        // names does, because it is indexed without its own size check.
        if (createCallback.names != null && !createCallback.names.isEmpty()) {
            // The caller's listener is handed on here, so the outcome of this last request is what
            // the caller receives.
            createCallback.presenter.elementManager.updateMemberRole(signature, createCallback.svgTag, (String) createCallback.names.get(0), (String) createCallback.paths.get(0), false, createCallback.listener);
        } else {
            if (createCallback.listener != null) {
                createCallback.listener.onSuccess(null);
            }
        }
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.e(PageImagePresenter.TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
        createCallback.presenter.handleError(errorCode, errorMessage, createCallback.listener);
    }


}
