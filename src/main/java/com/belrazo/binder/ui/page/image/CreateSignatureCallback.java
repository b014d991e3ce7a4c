/*
 * Handles the reply to the request that creates a signature element and picks the next step from
 * the global AnnotationState mode. In mode 1, for a shape AnnotationState does not yet know, it
 * updates the element's session options for the assignee and continues in AssignSignatureCallback.
 * In mode 4 it updates the session options and continues in SignElementCallback, which hands off
 * to SignElementOfflineCallback. The later stages read presenter, svgTag, names, paths and the
 * caller's listener from this object, so it holds the shared state of the whole chain.
 */
package com.belrazo.binder.ui.page.image;

import app.annotation.AnnotationState;

import com.belrazo.util.Log;

import java.util.List;

import app.model.Element;
import app.model.SignatureElement;
import app.model.SignatureRequest;

import app.meet3.ResultListener;

import app.util2.StringUtil;

/**
 *
 * Handles the result of creating a signature element.
 */
class CreateSignatureCallback implements ResultListener<Element> {
    CreateSignatureCallback(PageImagePresenter presenter, String elementId, SignatureRequest assignee, List fileIds, String svgTag, List snapshots, ResultListener listener) {
        this.presenter = presenter;
        this.elementId = elementId;
        this.assignee = assignee;
        this.names = fileIds;
        this.svgTag = svgTag;
        this.paths = snapshots;
        this.listener = listener;
    }

    final PageImagePresenter presenter;
    final String elementId;
    final SignatureRequest assignee;
    /**
     * names holds the file ids and paths the snapshots given to createRemote; both are raw Lists
     * and each entry is cast to String where it is read.
     */
    final List names;
    final String svgTag;
    final List paths;
    final ResultListener listener;

    @Override
    public void onSuccess(Element response) {
        Log.i(PageImagePresenter.TAG, "createSignatureElement() - onCompleted called with: response = {}", response);

        // File info is shown now unless the mode is 4 and the svg tag type is 60 or 70; on the
        // mode-4 path SignElementOfflineCallback calls showFileInfo again once the chain succeeds.
        if (!(AnnotationState.getInstance().getMode() == 4 &&
                (response.getSvgTagType() == 60 || response.getSvgTagType() == 70))) {
            if (presenter.view != null) {
                presenter.view.showFileInfo(elementId, response.getId());
            }
        }
        String currentId = response.getId();

        final SignatureElement signature = response.getElementRef();
        // The first branch needs mode 1 and a shape that AnnotationState cannot yet find for the
        // new id. Any other mode besides 4 ends the chain here.
        if (AnnotationState.getInstance().getMode() == 1 && AnnotationState.getInstance().findShape(currentId) == null) {

            AnnotationState.getInstance().setEnabled(true);
            // Without an assignee id the chain stops after the log line, and the listener receives
            // no callback.
            if (assignee != null && !StringUtil.isEmpty(assignee.getId())) {
                presenter.elementManager.updateSessionOptions(response, assignee, new AssignSignatureCallback(this, response, signature));
            } else {
                Log.e(PageImagePresenter.TAG, "Assignee should not be null");
            }
        } else if (AnnotationState.getInstance().getMode() == 4) {
            // A detached view is treated as not loading.
            if (presenter.view == null || !presenter.view.isLoading()) {
                presenter.handleError(3000, null, listener);
                return;
            }
            String name = null;
            String path = null;
            if (names != null && names.size() > 0) {
                name = (String) names.get(0);
            }
            if (paths != null && paths.size() > 0) {
                path = (String) paths.get(0);
            }
            final Element finalElement = response;
            SignatureElement finalSignature = response.getElementRef();
            // The locally signed flag is looked up by the elementId the caller passed, not by the
            // id in the response.
            boolean newValue = AnnotationState.getInstance().getFlag(elementId);
            finalSignature.setSignedLocally(newValue);
            presenter.elementManager.updateSessionOptions(finalSignature, assignee, new SignElementCallback(this, finalSignature, name, path, finalElement, currentId));

        }
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.e(PageImagePresenter.TAG, "createSignatureElement() - onError called with: errorCode = {}, message = {}",
                errorCode, errorMessage);
        presenter.handleError(errorCode, errorMessage, listener);
    }
}
