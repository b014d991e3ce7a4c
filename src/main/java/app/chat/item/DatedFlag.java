/*
 * Pairs a date with a changeable active state, or holds a single boolean flag; each constructor
 * sets only its own fields, leaving the others null or false.
 */
package app.chat.item;

import java.util.Date;

public class DatedFlag {
    private Date date;
    private boolean flag = false;
    private boolean active;

    public DatedFlag(Date date, boolean active) {
        this.date = date;
        this.active = active;
    }

    public DatedFlag(boolean flag) {
        this.flag = flag;
    }

    public Date getDate() {
        return date;
    }

    public boolean getFlag() {
        return flag;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

}
