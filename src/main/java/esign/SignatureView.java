/*
 * Callbacks through which the signature presenter reports paths, results, errors and document
 * changes to the UI.
 */
package esign;

import app.ui.base.BaseView;

public interface SignatureView extends BaseView {

    void showSignaturePath(String signaturePath);

    void showSignatureUpdated();

    void showRenameResult();

    void showDisplayName(String displayName);

    void showError();

    void showDocumentChanged();

    void showTitle(String documentTitle);

    void showUploadSuccess();
}
