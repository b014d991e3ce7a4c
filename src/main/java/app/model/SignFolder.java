package app.model;

/**
 * The pages of a signature file, as a folder: the file's id is the item its pages are listed under.
 * The (legacy) virtual folder of all signature files is made from an id and the latest date.
 */
public class SignFolder extends Folder {
    private long lastSignedDate;

    public SignFolder(SignDocument file) {
        setObjectId(file.getObjectId());
        setId(file.getId());
    }

    public SignFolder(String id, long lastSignedDate) {
        setId(id);
        this.lastSignedDate = lastSignedDate;
    }

    public void setLastSignedDate(long lastSignedDate) {
        this.lastSignedDate = lastSignedDate;
    }

    @Override
    public int getFolderType() {
        return FOLDER_TYPE_ESIGN;
    }

    @Override
    public long getUpdatedTime() {
        return lastSignedDate > 0 ? lastSignedDate : super.getUpdatedTime();
    }
}
