/*
 * Holds one download event's detail, filled field by field through setters. Strings stay null
 * until set, sequence stays 0 and serverFile stays false. binderId is the only field that can also
 * be read back.
 */
package app.activitylog;

/**
 * The detail of a FILE_DOWNLOADED activity event: the file, its first page type, its resource and binder.
 */
public class FileDownloadedLog {
    private String pageType;
    private String name;
    /**
     * A string here, while the separate sequence field is a long; the two are set independently.
     */
    private String resourceSequence;
    private String binderId;
    private long sequence;
    private String contentType;
    private boolean serverFile;
    private String title;

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResourceSequence(String resourceSequence) {
        this.resourceSequence = resourceSequence;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    /**
     * The one getter in the class, so the binder is the only value other code can read from this
     * object.
     */
    public String getBinderId() {
        return binderId;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setServerFile(boolean serverFile) {
        this.serverFile = serverFile;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
