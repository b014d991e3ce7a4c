package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A file sent for signature, read through the Document2 getters.
 */
public class SignatureFile extends Document2 {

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
