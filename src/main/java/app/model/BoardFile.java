/*
 * Exposes a board file's readiness, deletion flag and numeric type, each read through the
 * inherited property getters on every call.
 */
package app.model;

public class BoardFile extends BinderEntity {

    public BoardFile(String objectId, String id) {
        super(objectId, id);
    }

    public boolean isReady() {
        return getBoolean("is_ready");
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    public int getFileType() {
        return getInt("file_type");
    }
}
