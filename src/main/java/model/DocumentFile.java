package model;

import app.model.BinderFile;

/**
 * A binder file that stands for a document: its size and original file name are read from the
 * store like a SignDocument's.
 */
public class DocumentFile extends BinderFile {

    public long getFileSize() {
        return super.getLong("file_size");
    }

    public String getOriginalName() {
        return super.getString("original_file_name");
    }
}
