/*
 * A compound view that shows one chosen day on a button, with previous and next arrow buttons, and
 * a calendar that the day button shows or hides. The public calendar field holds the chosen date.
 * The arrows and resetToToday change it and then call notifyDateChange, which syncs the embedded
 * picker, refreshes the button text and tells mListener. Days picked in the embedded picker come
 * back through onDateSet, which also hands the listener a copy. The picker exists only after
 * attachToFragmentManager; before that, syncing the picker and setSelectableDates do nothing.
 */
package com.belrazo.binder.ui.freemium.meets

import android.content.Context
import android.content.res.ColorStateList
import android.text.format.DateUtils
import android.text.format.DateUtils.FORMAT_ABBREV_ALL
import android.text.format.DateUtils.FORMAT_ABBREV_MONTH
import android.text.format.DateUtils.FORMAT_SHOW_DATE
import android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY
import android.text.format.DateUtils.FORMAT_SHOW_YEAR
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.ui.util.AndroidUtils
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import app.res.ColorRes
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.util4.DateFormatter
import theme.ThemeUtils
import java.util.Calendar

class DatePickerView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), DatePickerDialog.OnDateSetListener {
    private val calendarLayout: ViewGroup
    private val dayButton: MaterialButton
    private val nextButton: Button
    private val prevButton: Button
    private val dayGroup: Group
    /**
     * This is the single date every method reads and changes in place with add and set, so code
     * outside the view that holds this reference sees each change.
     */
    val calendar: Calendar = Calendar.getInstance()

    var mListener: DatePickerListener? = null
    /**
     * Stays null until attachToFragmentManager runs, and every use goes through a safe call.
     */
    private var datePickerFragment: DatePickerDialog? = null
    /**
     * Saved in init, before any tint change, so that closing the calendar can restore the button's
     * original background.
     */
    private val defaultTintList: ColorStateList?

    init {
        val view = LayoutInflater.from(context).inflate(LayoutRes.date_picker_view, this)
        dayButton = view.findViewById(IdRes.btn_day)
        prevButton = view.findViewById(IdRes.btn_prev)
        nextButton = view.findViewById(IdRes.btn_next)
        calendarLayout = view.findViewById(IdRes.calendar_layout)
        dayGroup = view.findViewById(IdRes.day_group)
        // The calendar starts hidden, and isCalendarVisible reports false until the day button is
        // tapped.
        dayGroup.visibility = View.GONE
        defaultTintList = dayButton.backgroundTintList
    }

    /**
     * 显示后一天的日期
     */
    private fun nextDay() {
        // add rolls over month and year boundaries, so 31 Jan becomes 1 Feb and 31 Dec becomes 1
        // Jan of the next year.
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        notifyDateChange()
    }

    private fun notifyDateChange() {
        Log.d(TAG, "notifyDateChange: calendar=$calendar")
        // Calendar.MONTH is zero-based, so March goes across as 2, the same form that onDateSet
        // receives back.
        datePickerFragment?.onDayOfMonthSelected(calendar[Calendar.YEAR], calendar[Calendar.MONTH],
                calendar[Calendar.DAY_OF_MONTH])
        updateDayText()
        mListener?.onDateChanged()
    }

    private fun onDayButtonClick(view: View) {
        // Opening runs notifyDateChange so the picker shows the same day as the button, tints the
        // button and disables both arrows while the calendar is open. Closing undoes the tint and
        // enables the arrows again.
        if (dayGroup.visibility == View.GONE) {
            dayGroup.visibility = View.VISIBLE
            mListener?.onPickerVisibilityChanged(true)
            notifyDateChange()
            val color = ThemeUtils.getColor(view, ColorRes.day_button_active)
            dayButton.backgroundTintList = ColorStateList.valueOf(color)
            setNavigationEnabled(false, false)
        } else {
            dayGroup.visibility = View.GONE
            mListener?.onPickerVisibilityChanged(false)
            dayButton.backgroundTintList = defaultTintList
            setNavigationEnabled(true, true)
        }
    }

    private fun onPrevButtonClick(view: View) {
        previousDay()
    }

    private fun onNextButtonClick(view: View) {
        nextDay()
    }

    /**
     * 显示前一天的日期
     */
    private fun previousDay() {
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        notifyDateChange()
    }

    /**
     * The first flag controls the previous button and the second controls the next button.
     */
    private fun setNavigationEnabled(aBoolean: Boolean, aBoolean1: Boolean) {
        prevButton.isEnabled = aBoolean
        nextButton.isEnabled = aBoolean1
    }

    private fun updateDayText() {
        var text: String? = null
        // There are three cases. The current day shows the today string. A time that
        // DateFormatter.isSameYear accepts shows weekday, abbreviated month and day with no year.
        // Any other time adds the year and abbreviates every field.
        text = if (DateUtils.isToday(calendar.timeInMillis)) {
            context.getString(StringRes.today)
        } else if (DateFormatter.isSameYear(calendar.timeInMillis)) {
            DateUtils.formatDateTime(context, calendar.timeInMillis,
                    FORMAT_SHOW_WEEKDAY or FORMAT_ABBREV_MONTH
                            or FORMAT_SHOW_DATE)
        } else {
            DateUtils.formatDateTime(context, calendar.timeInMillis,
                    FORMAT_SHOW_YEAR or FORMAT_ABBREV_ALL
                            or FORMAT_SHOW_DATE)
        }
        dayButton.text = text
    }

    fun attachToFragmentManager(fm: FragmentManager) {
        // A picker already registered under the tag is reused and pointed at this view as its
        // listener. Otherwise a new one, seeded with calendar, is added into calendar_layout. The
        // theme and accent are applied in both cases.
        datePickerFragment = fm.findFragmentByTag(FRAGMENT_DATE_PICKER) as? DatePickerDialog
        if (datePickerFragment == null) {
            datePickerFragment = DatePickerDialog.newInstance(this, calendar)
            fm.beginTransaction().add(IdRes.calendar_layout, datePickerFragment!!, FRAGMENT_DATE_PICKER).commit()
        } else {
            datePickerFragment!!.setOnDateSetListener(this)
        }
        datePickerFragment?.setThemeDark(AndroidUtils.isDarkMode(context))
        datePickerFragment?.setAccentColor(ThemeUtils.getColorOrDefault(context, ColorRes.date_picker_accent, 0))
    }

    fun resetToToday() {
        Log.d(TAG, "resetToToday: ")
        // This sets the current instant, including the time of day, not just the date.
        calendar.timeInMillis = System.currentTimeMillis()
        notifyDateChange()
    }

    fun setSelectableDates(list: List<Calendar>?) {
        // A null list passes null through, and an empty list becomes an empty array.
        datePickerFragment?.setSelectableDays(list?.toTypedArray())
    }

    /**
     * onDateChanged fires for arrow moves, resets and picker picks. onDateSelected fires only for
     * picks made in the picker.
     */
    interface DatePickerListener {
        fun onDateChanged()
        fun onPickerVisibilityChanged(visible: Boolean)
        fun onDateSelected(date: Calendar)
    }

    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        Log.d(TAG, "onDateSet: ")
        // Only year, month and day are set, so the time of day stays as it was. notifyDateChange
        // is not called here, so the picker is not told about the day it just reported.
        calendar[year, monthOfYear] = dayOfMonth
        updateDayText()
        mListener?.onDateChanged()
        // The listener gets a clone, so a later arrow press or reset does not change the date it
        // was handed.
        onDateSelected(view, calendar.clone() as Calendar)
    }

    override fun onAttachedToWindow() {
        // The click handlers are bound on every attach, and the text is refreshed so the button
        // shows the current date before it is first drawn.
        dayButton.setOnClickListener { v -> this.onDayButtonClick(v) }
        prevButton.setOnClickListener { v -> this.onPrevButtonClick(v) }
        nextButton.setOnClickListener { v -> this.onNextButtonClick(v) }
        updateDayText()
        super.onAttachedToWindow()
    }

    private fun onDateSelected(view: DatePickerDialog?, calendar: Calendar?) {
        if (calendar != null) {
            mListener?.onDateSelected(calendar)
        }
    }

    val isCalendarVisible: Boolean
        get() = dayGroup.visibility == View.VISIBLE

    companion object {
        private const val TAG = "DatePickerView"
        private const val FRAGMENT_DATE_PICKER = "fragment_date_picker"
    }
}
