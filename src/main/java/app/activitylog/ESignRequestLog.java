package app.activitylog;

/**
 * The detail of an ESIGN_REQUEST_CREATED activity event: the file, its binder and its signers, comma-joined.
 */
public class ESignRequestLog {
    private String name;
    private long sequence;
    private String binderId;
    private String signers;

    public void setName(String name) {
        this.name = name;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    public void setSigners(String signers) {
        this.signers = signers;
    }
}
