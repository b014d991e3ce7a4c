/*
 * Holds the due-date choices as durations in milliseconds, with sentinels: 0 means zero days, -1
 * means no due date and -2 means custom. getValuesWithCustom returns the presets plus an optional
 * custom duration, sorted with no-due last. getDisplayNames turns such a list into labels.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import com.belrazo.util.Log
import app.res.StringRes
import app.util4.DateTimeUtils

class DueDateOptions {
    companion object {
        private const val TAG = "NewActionFragment"

        private const val ZERO_VALUE = 0L
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L
        private const val NO_DUE_VALUE = -1L
        /**
         * The choice that opens the custom due-date screen instead of being stored.
         */
        private const val CUSTOM_VALUE = -2L

        /**
         * 72 hours is three days, or 259,200,000 ms.
         */
        private const val THREE_DAYS_MILLIS = 72 * 60 * 60 * 1000L
        private const val FIVE_DAYS_MILLIS = 120 * 60 * 60 * 1000L
        private const val WEEK_MILLIS = 7 * DAY_MILLIS
        private const val TWO_WEEKS_MILLIS = 2 * WEEK_MILLIS

        /**
         * Listed in ascending order, with the no-due sentinel at the end.
         */
        private val presetValues = listOf(
            ZERO_VALUE,
            THREE_DAYS_MILLIS,
            FIVE_DAYS_MILLIS,
            WEEK_MILLIS,
            TWO_WEEKS_MILLIS,
            NO_DUE_VALUE
        )

        private val valueComparator =
            Comparator { lhs: Long, rhs: Long -> compareDueDates(lhs, rhs) }

        val noDueValue: Long
            get() = NO_DUE_VALUE

        val zeroValue: Long
            get() = ZERO_VALUE

        val dayMillis: Long
            get() = DAY_MILLIS

        fun getCustomValue(): Long = CUSTOM_VALUE

        // "No due" always sorts last
        private fun compareDueDates(lhs: Long, rhs: Long): Int {
            if (lhs == NO_DUE_VALUE) {
                return 1
            } else if (rhs == NO_DUE_VALUE) {
                return -1
            }
            return lhs.compareTo(rhs)
        }

        fun getDisplayNames(context: Context, itemIds: List<Long>): Array<String?> {
            val count = itemIds.size
            val names = arrayOfNulls<String>(count)
            for (i in 0 until count) {
                // Zero and no-due get fixed labels; any other value, custom ones included, is
                // formatted as a duration.
                names[i] = if (itemIds[i] == zeroValue) {
                    context.getString(StringRes.Zero_days)
                } else if (itemIds[i] == noDueValue) {
                    context.getString(StringRes.No_due_date)
                } else {
                    context.getString(
                        StringRes.Duration_format, DateTimeUtils.formatDuration(context, itemIds[i])
                    )
                }
            }
            return names
        }

        fun getValuesWithCustom(custom: Long): MutableList<Long> {
            val values = presetValues.toMutableList()
            // Only a positive value that is not already a preset is added; 0, -1 and -2 are
            // ignored. For example, 10 days (864,000,000 ms) sorts between one week (604,800,000)
            // and two weeks (1,209,600,000), before no-due.
            if (custom > 0) {
                if (values.indexOf(custom) == -1) {
                    Log.d(TAG, "toValues: $custom is added")
                    values.add(custom)
                }
            }
            values.sortWith(valueComparator)
            return values
        }
    }
}
