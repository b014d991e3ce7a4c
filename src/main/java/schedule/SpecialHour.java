/*
 * Stores a date, a closed flag and start and end times as given, without parsing them. Fields left
 * unset stay null, and closed stays false until setClosed is called.
 */
package schedule;

/**
 * A dated exception to an org's office hours.
 */
public class SpecialHour {
    private String date;
    private boolean closed;
    private String startTime;
    private String endTime;

    public void setDate(String date) {
        this.date = date;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
