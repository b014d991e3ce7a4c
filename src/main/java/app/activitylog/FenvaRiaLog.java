/*
 * Holds one event's detail, filled only through setters; the class has no getters, and each field
 * stays null, or 0 for sequence, until its setter runs.
 */
package app.activitylog;

/**
 * The detail of a MEET_REQUEST_BOOKED activity event: the request and its assignees, comma-joined.
 */
public class FenvaRiaLog {
    private String title;
    private String subTitle;
    private String displayId;
    private long sequence;
    /**
     * Several assignees kept in one string as the caller joined them; nothing here splits or
     * checks it.
     */
    private String assignees;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setDisplayId(String displayId) {
        this.displayId = displayId;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public void setAssignees(String assignees) {
        this.assignees = assignees;
    }
}
