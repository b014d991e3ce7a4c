package util;

import app.util4.DateTimeUtils;

/** Due-date tests shared by the chat's action markers. */
public class DueDateUtils {
    /** A set due date that falls today or earlier. */
    public static boolean isDueSoon(long dueDate) {
        return dueDate > 0 && DateTimeUtils.isBeforeEndOfToday(dueDate);
    }
}
