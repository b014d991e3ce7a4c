package app.model;

/**
 * The pages of a signature file, as a folder: the file's id is the item its pages are listed under.
 */
public class SignFolder extends Folder {

    public SignFolder(Document2 file) {
        setObjectId(file.getObjectId());
        setId(file.getId());
    }
}
