/*
 * Operations a SignatureView uses to save, sync and locate the user's signature, to manage the
 * display name, and to load signature files.
 */
package esign;

import app.ui.base.Presenter;

import app.model.Board;
import app.model.SignDocument;

public interface SignaturePresenterContract extends Presenter<SignatureView, SignDocument> {
    String getDisplayName();

    void setDisplayName(String name);

    void initSignatureFiles(Board board);

    String getSignatureId();

    void saveSignature(String fontName, int font, boolean isDraw);

    void getSignaturePath();

    void syncSignature();
}
