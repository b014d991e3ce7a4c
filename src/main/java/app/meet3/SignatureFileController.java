package app.meet3;

import java.util.List;

import app.model.ReferenceEntry;
import app.model.SignDocument;

/**
 * Exposes the signature files of one attached document, with change events delivered through the
 * listener.
 */
public interface SignatureFileController {

    void attach(SignDocument document, SignatureFileListener listener);

    void release();

    void loadSignatureFiles(ResultListener<List<ReferenceEntry>> callback);

    /**
     * Each event carries only the entities that changed in that batch.
     */
    public interface SignatureFileListener {
        void onSignatureFilesAdded(List<ReferenceEntry> entities);

        void onSignatureFilesUpdated(List<ReferenceEntry> entities);

        void onSignatureFilesDeleted(List<ReferenceEntry> entities);
    }
}
