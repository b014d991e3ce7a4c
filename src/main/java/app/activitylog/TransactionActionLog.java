package app.activitylog;

/**
 * The detail of an ACTED_ON_TRANSACTION activity event: the transaction and its actors, comma-joined.
 */
public class TransactionActionLog {
    private String title;
    private String subTitle;
    private String actors;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setActors(String actors) {
        this.actors = actors;
    }
}
