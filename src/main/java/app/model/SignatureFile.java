package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A file sent for signature, read through the SignDocument getters.
 */
public class SignatureFile extends SignDocument {

    public String getSignatureFileId() {
        return getId();
    }

    public boolean isReadonly() {
        return getBoolean("readonly");
    }

    public List<BinderEntity> getFiles() {
        return new ArrayList<>(getPages());
    }
}
