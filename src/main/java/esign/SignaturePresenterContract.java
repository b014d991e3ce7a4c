package esign;

import app.ui.base.Presenter;

import app.model.Board;
import app.model.Document2;

/**
 * Presenter operations for the signature screen; results come back through SignatureView
 * callbacks.
 */
public interface SignaturePresenterContract extends Presenter<SignatureView, Document2> {
    String getDisplayName();

    void setDisplayName(String name);

    void initSignatureFiles(Board board);

    String getSignatureId();

    void saveSignature(String fontName, int font, boolean isDraw);

    void getSignaturePath();

    void syncSignature();
}
