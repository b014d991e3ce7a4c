package app.model;

/**
 * A file sent for signature, read through the Document2 getters.
 */
public class SignatureFile extends Document2 {

    public String getSignatureFileId() {
        return getId();
    }
}
