/*
 * Plain holder filled through its setters and read back through its getters. It stores the day and
 * the start and end times as given, with no parsing or checks.
 */
package schedule;

/**
 * One weekday of an org's office hours.
 */
public class OfficeHour {
    private String dayOfWeek;
    /**
     * Defaults to false, so an entry whose setClosed is never called reads as open; the string
     * fields stay null until set.
     */
    private boolean closed;
    private String startTime;
    private String endTime;

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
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

    public boolean isClosed() {
        return closed;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
