package app.meet3;

import java.util.List;

import app.model.Binder4;
import app.model.Document2;

/**
 * Exposes the signature files of one attached document, with change events delivered through the
 * listener.
 */
public interface SignatureFileController {

    void attach(Document2 document, SignatureFileListener listener);

    void release();

    void loadSignatureFiles(ResultListener<List<Binder4>> callback);

    /**
     * Each event carries only the entities that changed in that batch.
     */
    public interface SignatureFileListener {
        void onSignatureFilesAdded(List<Binder4> entities);

        void onSignatureFilesUpdated(List<Binder4> entities);

        void onSignatureFilesDeleted(List<Binder4> entities);
    }
}
