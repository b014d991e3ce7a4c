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

import mc.b_2;
import mc.c_2;
import mc.f_2;
import mc.l_2;
import mc.p_2;
import mc.q_2;

public class RepeatRuleConverter implements RepeatConverter {
    /**
     * The serialized form leaves this prefix out; deserialize adds it back when absent.
     */
    private final String rulePrefix = "RRULE:";

    private l_2 buildRule(RepeatEntity repeatEntity) {
        l_2 rule = new l_2();

        // Weeks start on Sunday, which moves where weekly instances with an interval above 1 fall.
        rule.G(p_2.SU);
        if (repeatEntity.getFreqType() == 1) {
            rule.D(f_2.DAILY);
            rule.E(repeatEntity.getInterval());
        } else if (repeatEntity.getFreqType() == 2) {
            rule.D(f_2.WEEKLY);
            rule.E(repeatEntity.getInterval());
            rule.t(parseWeekDays(repeatEntity.getSelectDays()));
        } else if (repeatEntity.getFreqType() == 3) {
            rule.D(f_2.MONTHLY);
            rule.x(parseMonthDays(repeatEntity.getSelectDays()));
        }

        // End type 5 means an end date; anything else leaves the rule with no end.
        if (repeatEntity.getEndType() == 5) {
            Calendar cal = new GregorianCalendar();
            // 获取rule中的End Date为选择的End Date减去时区的差值，也就是：当地时区 = UTC + 差值
            cal.setTimeInMillis(repeatEntity.getEndDate().getTime() - TimeZone.getDefault().getRawOffset());
            rule.F(new c_2(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DATE),
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND)));
        } else {
            rule.F(null);
        }

        return rule;
    }

    @Override
    public String serialize(RepeatEntity repeatEntity) {
        if(repeatEntity !=null){
            // Type 0 means no repeat and gives an empty rule string.
            if(repeatEntity.getFreqType()== 0)
                return "";
            String rule = buildRule(repeatEntity).b();
            return rule.replace(rulePrefix, "");
        }else{
            return "";
        }
    }

    /**
     * Each entry must be an integer string, or parseInt throws.
     */
    private int[] parseMonthDays(List<String> monthDaysList) {
        int[] monthDays = new int[monthDaysList.size()];
        int index = 0;
        for (String each : monthDaysList) {
            monthDays[index++] = Integer.parseInt(each);
        }
        return monthDays;
    }

    private List<q_2> parseWeekDays(List<String> weekDaysList) {
        List<q_2> weekDays = new ArrayList<>();
        for (String each : weekDaysList) {
            weekDays.add(new q_2(0, parseWeekDay(each)));
        }
        return weekDays;
    }

    /**
     * Compares against localized weekday names, so input must match the device locale; unknown
     * names become Sunday.
     */
    private p_2 parseWeekDay(String dayString) {
        if (AndroidUtils.getWeekdayName(Calendar.SUNDAY).equals(dayString)) {
            return p_2.SU;
        } else if (AndroidUtils.getWeekdayName(Calendar.MONDAY).equals(dayString)) {
            return p_2.MO;
        } else if (AndroidUtils.getWeekdayName(Calendar.TUESDAY).equals(dayString)) {
            return p_2.TU;
        } else if (AndroidUtils.getWeekdayName(Calendar.WEDNESDAY).equals(dayString)) {
            return p_2.WE;
        } else if (AndroidUtils.getWeekdayName(Calendar.THURSDAY).equals(dayString)) {
            return p_2.TH;
        } else if (AndroidUtils.getWeekdayName(Calendar.FRIDAY).equals(dayString)) {
            return p_2.FR;
        } else if (AndroidUtils.getWeekdayName(Calendar.SATURDAY).equals(dayString)) {
            return p_2.SA;
        }
        return p_2.SU;
    }

    private List<String> formatWeekDays(List<q_2> dayList) {
        List<String> weekdays = new ArrayList<>();
        if (dayList == null) {
            return weekdays;
        }
        for (q_2 day : dayList) {
            if (day == null) {
              continue;
            }
            // Values outside the seven days fall back to Sunday, matching parseWeekDay.
            if (p_2.SU == day.b) {
                weekdays.add(AndroidUtils.getWeekdayName(Calendar.SUNDAY));
            } else if (p_2.MO == day.b) {
                weekdays.add(AndroidUtils.getWeekdayName(Calendar.MONDAY));
            } else if (p_2.TU == day.b) {
                weekdays.add(AndroidUtils.getWeekdayName(Calendar.TUESDAY));
            } else if (p_2.WE == day.b) {
                weekdays.add(AndroidUtils.getWeekdayName(Calendar.WEDNESDAY));
            } else if (p_2.TH == day.b) {
                weekdays.add(AndroidUtils.getWeekdayName(Calendar.THURSDAY));
            } else if (p_2.FR == day.b) {
                weekdays.add(AndroidUtils.getWeekdayName(Calendar.FRIDAY));
            } else if (p_2.SA == day.b) {
                weekdays.add(AndroidUtils.getWeekdayName(Calendar.SATURDAY));
            } else {
                weekdays.add(AndroidUtils.getWeekdayName(Calendar.SUNDAY));
            }
        }
        return weekdays;
    }

    private List<String> formatMonthDays(int[] daysList) {
        List<String> monthDays = new ArrayList<String>();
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
        // Starts as type 0 with end type 4, so an empty string or a rule that fails to parse
        // returns no repeat and no end. A frequency other than daily, weekly or monthly still gets
        // its end settings.
        RepeatEntity repeatEntity = new RepeatEntity(0, 4);
        if (TextUtils.isEmpty(rrule)) {
            repeatEntity.setFreqType(0);
        } else {
            try {
                if (!rrule.contains("RRULE:")) {
                    rrule = "RRULE:" + rrule;
                }
                l_2 rule = new l_2(rrule);
                repeatEntity.setSelectDays(null);
                f_2 freq = rule.p();
                if (freq == f_2.DAILY) {
                    repeatEntity.setFreqType(1);
                    repeatEntity.setInterval(rule.q());
                } else if (freq == f_2.WEEKLY) {
                    repeatEntity.setFreqType(2);
                    repeatEntity.setSelectDays(formatWeekDays(rule.f()));
                    repeatEntity.setInterval(rule.q());
                } else if (freq == f_2.MONTHLY) {
                    repeatEntity.setFreqType(3);
                    repeatEntity.setSelectDays(formatMonthDays(rule.j()));
                }

                // Assumes the end value is of type b_2; a date-only end would fail this cast at
                // run time.
                b_2 until = (b_2) rule.r();
                if (until != null) {
                    repeatEntity.setEndType(5);
                    Calendar end = new GregorianCalendar();
                    end.set(Calendar.YEAR, until.C());
                    end.set(Calendar.MONTH, until.p() - 1);
                    end.set(Calendar.DATE, until.z());
                    end.set(Calendar.HOUR_OF_DAY, until.n());
                    end.set(Calendar.MINUTE, until.j());
                    end.set(Calendar.SECOND, until.l());
                    end.set(Calendar.MILLISECOND, 0);
                    // Adds the raw offset back, undoing the shift in buildRule, so the same local
                    // end time comes back.
                    repeatEntity.setEndDate(new Date(end.getTimeInMillis() + TimeZone.getDefault().getRawOffset()));
                } else {
                    repeatEntity.setEndType(4);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return repeatEntity;
    }
}
