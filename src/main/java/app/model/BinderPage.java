package app.model;

/**
 * A page of a binder file, read through the Page getters.
 */
public class BinderPage extends Page {

    /**
     * The page's file read as the signature file it belongs to, under the same "file" id as
     * getFile; null when the page has no file.
     */
    public SignatureFile getSignatureFile() {
        String file = super.getString("file");
        if (util.StringUtils.isNotEmpty(file)) {
            SignatureFile f = new SignatureFile();
            f.setId(file);
            f.setObjectId(objectId);
            return f;
        }
        return null;
    }
}
