/*
 * Converts between RepeatEntity and iCalendar RRULE text using the com.google.ical RRule classes.
 * serialize builds an RRule from the entity's frequency type (1 daily, 2 weekly, 3 monthly), its
 * selected days and its end, then drops the RRULE: prefix. Type 0 means no repeat and yields an
 * empty string. deserialize restores the prefix when absent and maps the parsed rule back onto a
 * new entity. Weekdays are exchanged as the strings AndroidUtils.getWeekdayName returns, and the
 * end instant is shifted by the default zone's raw offset in opposite directions on the two paths.
 */
package calendar.recurrence;

import android.text.TextUtils;

import app.kit.RepeatConverter;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import com.google.ical.values.DateTimeValue;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

public class RepeatRuleConverter implements RepeatConverter {
    /**
     * serialize strips this text from toIcal output; deserialize adds it back when it is missing.
     */
    private final String rulePrefix = "RRULE:";

    private RRule buildRule(RepeatEntity repeatEntity) {
        RRule rule = new RRule();

        // The week start is fixed at Sunday.
        rule.setWkSt(Weekday.SU);
        if (repeatEntity.getFreqType() == 1) {
            rule.setFreq(Frequency.DAILY);
            rule.setInterval(repeatEntity.getInterval());
        } else if (repeatEntity.getFreqType() == 2) {
            rule.setFreq(Frequency.WEEKLY);
            rule.setInterval(repeatEntity.getInterval());
            rule.setByDay(parseWeekDays(repeatEntity.getSelectDays()));
        } else if (repeatEntity.getFreqType() == 3) {
            // Monthly rules carry only month days; no interval is written, and deserialize reads
            // none back for them.
            rule.setFreq(Frequency.MONTHLY);
            rule.setByMonthDay(parseMonthDays(repeatEntity.getSelectDays()));
        }

        // End type 5 means an until value; every other end type writes none.
        if (repeatEntity.getEndType() == 5) {
            Calendar cal = new GregorianCalendar();
            // 获取rule中的End Date为选择的End Date减去时区的差值，也就是：当地时区 = UTC + 差值
            cal.setTimeInMillis(repeatEntity.getEndDate().getTime() - TimeZone.getDefault().getRawOffset());
            // Calendar months count from 0 and iCalendar months from 1, hence the +1. Example:
            // with a raw offset of +2 h, an end of 18:00 local gives fields reading 16:00.
            rule.setUntil(new DateTimeValueImpl(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DATE),
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND)));
        } else {
            rule.setUntil(null);
        }

        return rule;
    }

    @Override
    public String serialize(RepeatEntity repeatEntity) {
        if(repeatEntity !=null){
            // Type 0 returns an empty string, which deserialize reads back as type 0.
            if(repeatEntity.getFreqType()== 0)
                return "";
            String rule = buildRule(repeatEntity).toIcal();
            return rule.replace(rulePrefix, "");
        }else{
            return "";
        }
    }

    private int[] parseMonthDays(List<String> monthDaysList) {
        // Each entry must be a decimal integer such as "15"; anything else throws
        // NumberFormatException out of serialize.
        int[] monthDays = new int[monthDaysList.size()];
        int index = 0;
        for (String each : monthDaysList) {
            monthDays[index++] = Integer.parseInt(each);
        }
        return monthDays;
    }

    private List<WeekdayNum> parseWeekDays(List<String> weekDaysList) {
        List<WeekdayNum> weekDays = new ArrayList<>();
        for (String each : weekDaysList) {
            // Ordinal 0 selects every such weekday in the period, not only, say, the first Monday.
            weekDays.add(new WeekdayNum(0, parseWeekDay(each)));
        }
        return weekDays;
    }

    /**
     * Matches the exact strings getWeekdayName produces; any unmatched name falls back to Sunday.
     */
    private Weekday parseWeekDay(String dayString) {
        if (AndroidUtils.getWeekdayName(Calendar.SUNDAY).equals(dayString)) {
            return Weekday.SU;
        } else if (AndroidUtils.getWeekdayName(Calendar.MONDAY).equals(dayString)) {
            return Weekday.MO;
        } else if (AndroidUtils.getWeekdayName(Calendar.TUESDAY).equals(dayString)) {
            return Weekday.TU;
        } else if (AndroidUtils.getWeekdayName(Calendar.WEDNESDAY).equals(dayString)) {
            return Weekday.WE;
        } else if (AndroidUtils.getWeekdayName(Calendar.THURSDAY).equals(dayString)) {
            return Weekday.TH;
        } else if (AndroidUtils.getWeekdayName(Calendar.FRIDAY).equals(dayString)) {
            return Weekday.FR;
        } else if (AndroidUtils.getWeekdayName(Calendar.SATURDAY).equals(dayString)) {
            return Weekday.SA;
        }
        return Weekday.SU;
    }

    private List<String> formatWeekDays(List<WeekdayNum> dayList) {
        List<String> weekdays = new ArrayList<>();
        if (dayList == null) {
            return weekdays;
        }
        for (WeekdayNum day : dayList) {
            // Null entries are skipped; a weekday outside the seven handled ones falls back to
            // Sunday's name.
            if (day == null) {
              continue;
            }
            if (Weekday.SU == day.wday) {
                weekdays.add(AndroidUtils.getWeekdayName(Calendar.SUNDAY));
            } else if (Weekday.MO == day.wday) {
                weekdays.add(AndroidUtils.getWeekdayName(Calendar.MONDAY));
            } else if (Weekday.TU == day.wday) {
                weekdays.add(AndroidUtils.getWeekdayName(Calendar.TUESDAY));
            } else if (Weekday.WE == day.wday) {
                weekdays.add(AndroidUtils.getWeekdayName(Calendar.WEDNESDAY));
            } else if (Weekday.TH == day.wday) {
                weekdays.add(AndroidUtils.getWeekdayName(Calendar.THURSDAY));
            } else if (Weekday.FR == day.wday) {
                weekdays.add(AndroidUtils.getWeekdayName(Calendar.FRIDAY));
            } else if (Weekday.SA == day.wday) {
                weekdays.add(AndroidUtils.getWeekdayName(Calendar.SATURDAY));
            } else {
                weekdays.add(AndroidUtils.getWeekdayName(Calendar.SUNDAY));
            }
        }
        return weekdays;
    }

    private List<String> formatMonthDays(int[] daysList) {
        List<String> monthDays = new ArrayList<String>();
        // A rule without month days yields an empty list rather than null.
        if (daysList == null) {
            return monthDays;
        }
        for (int i = 0; i < daysList.length; i++) {
            monthDays.add(String.valueOf(daysList[i]));
        }
        return monthDays;
    }

    @Override
    public RepeatEntity deserialize(String rrule) {
        RepeatEntity repeatEntity = new RepeatEntity(0, 4);
        if (TextUtils.isEmpty(rrule)) {
            repeatEntity.setFreqType(0);
        } else {
            try {
                // Adds back the prefix serialize strips, so text that serialize produced parses
                // here.
                if (!rrule.contains("RRULE:")) {
                    rrule = "RRULE:" + rrule;
                }
                RRule rule = new RRule(rrule);
                // Days are cleared first so a daily rule carries none.
                repeatEntity.setSelectDays(null);
                Frequency freq = rule.getFreq();
                if (freq == Frequency.DAILY) {
                    repeatEntity.setFreqType(1);
                    repeatEntity.setInterval(rule.getInterval());
                } else if (freq == Frequency.WEEKLY) {
                    repeatEntity.setFreqType(2);
                    repeatEntity.setSelectDays(formatWeekDays(rule.getByDay()));
                    repeatEntity.setInterval(rule.getInterval());
                } else if (freq == Frequency.MONTHLY) {
                    repeatEntity.setFreqType(3);
                    repeatEntity.setSelectDays(formatMonthDays(rule.getByMonthDay()));
                }

                // The end value may be date-only; its time of day is then taken as midnight.
                DateValue until = rule.getUntil();
                if (until != null) {
                    repeatEntity.setEndType(5);
                    // The calendar starts at the current time, so every field down to milliseconds
                    // is overwritten to leave nothing of now.
                    Calendar end = new GregorianCalendar();
                    end.set(Calendar.YEAR, until.year());
                    end.set(Calendar.MONTH, until.month() - 1);
                    end.set(Calendar.DATE, until.day());
                    end.set(Calendar.HOUR_OF_DAY, until instanceof DateTimeValue ? ((DateTimeValue) until).hour() : 0);
                    end.set(Calendar.MINUTE, until instanceof DateTimeValue ? ((DateTimeValue) until).minute() : 0);
                    end.set(Calendar.SECOND, until instanceof DateTimeValue ? ((DateTimeValue) until).second() : 0);
                    end.set(Calendar.MILLISECOND, 0);
                    // Reverses serialize's shift: fields reading 16:00 with a +2 h raw offset give
                    // 18:00 local.
                    repeatEntity.setEndDate(new Date(end.getTimeInMillis() + TimeZone.getDefault().getRawOffset()));
                } else {
                    // No until value maps to end type 4.
                    repeatEntity.setEndType(4);
                }
            } catch (ParseException e) {
                // If parsing throws, the freshly built entity from the start of the method is
                // returned after the stack trace is printed.
                e.printStackTrace();
            }
        }
        return repeatEntity;
    }
}
