/*
 * Describes a repeat rule: how often something repeats, when the repetition ends, an optional end
 * date, the interval between repeats and a list of selected days as strings. Frequency types take
 * values 0 to 3 and end types 4 and 5, so the two sets of constants never share a value. Both
 * constructors start with an empty day list, and getSelectDays recreates one if it was set to
 * null, so callers of that getter never get null.
 */
package com.belrazo.binder.ui.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.parceler.Parcel;

@Parcel
public class RepeatEntity {

    public static final String NAME = "RepeatEntity";

    public final static int FREQUENCY_TYPE_NEVER = 0;
    public final static int FREQUENCY_TYPE_DAILY = 1;
    public final static int FREQUENCY_TYPE_WEEKLY = 2;
    public final static int FREQUENCY_TYPE_MONTHLY = 3;

    public final static int END_TYPE_NEVER = 4;
    public final static int END_TYPE_ON_DATE = 5;
    private Date endDate;
    private int freqType;
    private int endType;
    private int interval;

    private List<String> selectDays;

    public void clear() {
        // Resets the interval and empties the day list in place, but frequency type, end type and
        // end date keep their values.
        interval = 1;
        if (selectDays != null) {
            selectDays.clear();
        }
    }

    public List<String> getSelectDays() {
        if (selectDays == null)
            selectDays = new ArrayList<String>();
        return selectDays;
    }

    public RepeatEntity() {
        // freqType starts at 0, which equals FREQUENCY_TYPE_NEVER, and interval starts at 0, which
        // getInterval reports as 1.
        selectDays = new ArrayList<String>();
    }

    public RepeatEntity(int freqType, int endType) {
        this.freqType = freqType;
        this.endType = endType;
        selectDays = new ArrayList<String>();
    }



    public Date getEndDate() {
        return endDate;
    }

    public int getEndType() {
        return endType;
    }

    public int getFreqType() {
        return freqType;
    }

    public int getInterval() {
        // The stored value is kept as set, but readers always see at least 1: 0 or -2 reads as 1,
        // 3 reads as 3.
        return interval <= 0 ? 1 : interval;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setEndType(int endType) {
        this.endType = endType;
    }

    public void setFreqType(int freqType) {
        this.freqType = freqType;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setSelectDays(List<String> selectDays) {
        // Stores the given list itself, which may be null; getSelectDays replaces a null with a
        // new empty list on next access.
        this.selectDays = selectDays;
    }
}
