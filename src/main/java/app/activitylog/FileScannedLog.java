package app.activitylog;

/**
 * The detail of a FILE_SCANNED activity event: the scanned file, its resource and the binder it went to.
 */
public class FileScannedLog {
    private String name;
    private String url;
    private String binderId;
    private long sequence;
    private String source;
    private String title;

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
