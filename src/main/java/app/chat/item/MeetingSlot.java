/*
 * Groups a date, a label and a UserBinder for one meeting entry; the date and label can be changed
 * later, but the meeting is fixed at construction.
 */
package app.chat.item;

import java.util.Date;

import app.model.UserBinder;

public class MeetingSlot {
    private Date date;

    private String label;
    private UserBinder meeting;


    public MeetingSlot(Date date, String label, UserBinder meeting) {
        this.date = date;
        this.label = label;
        this.meeting = meeting;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public UserBinder getMeeting() {
        return meeting;
    }

}
