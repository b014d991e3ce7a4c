/*
 * Shows one day of meeting availabilities at a time as a two-column grid of selectable time slots,
 * with previous/next buttons, a day button that opens an embedded date picker, and a message area
 * for loading, empty or offline states. Assigning `availabilities` drives everything: it sorts the
 * days, shows the earliest, and fills the slot adapter. The shared `calendar` holds the day on
 * screen, and the navigation, picker and day-button code all find the current day by matching it
 * with `isSameDay`. Slot choices pass through the selection tracker to its observer, which reports
 * the chosen time to `mListener`. `fragmentManager` must be set before the day button can open the
 * picker.
 */
package com.belrazo.binder.ui.meetingrequest

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import app.fenvaria.GridSpacingItemDecoration
import app.fenvaria.MrAvailability
import app.fenvaria.MrTimeSlotAdapter
import app.fenvaria.SlotKeyProvider
import app.fenvaria.SlotTouchListener
import com.talmelor.pestdaily.R
import theme.ThemeUtils
import java.util.Calendar
import java.util.Date

/**
 * Acts as the date picker's OnDateSetListener, so a day chosen in the embedded picker arrives in
 * onDateSet.
 */
class MrDatePickerView : ConstraintLayout, DatePickerDialog.OnDateSetListener {
    private val dayButton: Button
    private val prevButton: Button
    private val nextButton: Button
    private val showMoreText: TextView
    private val calendarLayout: ViewGroup
    private val timeSlotList: RecyclerView
    internal val timeSlotAdapter: MrTimeSlotAdapter
    private val dayGroup: Group
    private val dayGroupTwo: Group
    private val noSlotsLayout: View
    private val progressBar: ProgressBar
    private val noSlotsText: TextView
    private val selectionCallback: SelectionTracker.SelectionObserver<String>
    private var datePicker: DatePickerDialog? = null
    /**
     * Only a non-null value is passed on to the adapter, so null leaves the adapter's current
     * setting in place.
     */
    private var selectable: Boolean? = null

    /**
     * Holds the day on screen and is kept in step with the picker by setCalendarDate; prev/next
     * find their position in the list by matching this value.
     */
    internal val calendar = Calendar.getInstance()

    var mListener: MrDatePickerListener? = null

    /**
     * When this is null, tapping the day button does nothing.
     */
    var fragmentManager: FragmentManager? = null

    var selectionTracker: SelectionTracker<String>

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.mr_date_picker_view, this)
        dayButton = view.findViewById(R.id.btn_day)
        prevButton = view.findViewById(R.id.btn_prev)
        nextButton = view.findViewById(R.id.btn_next)
        showMoreText = view.findViewById(R.id.tv_show_more)
        calendarLayout = view.findViewById(R.id.calendar_layout)
        timeSlotList = view.findViewById(R.id.rv_time_slots)
        // Lays slots out in two columns, with 16dp spacing added by the decoration below.
        val gridLayoutManager = GridLayoutManager(context, 2)
        gridLayoutManager.spanSizeLookup = TimeSlotSpanLookup()
        timeSlotList.layoutManager = gridLayoutManager

        val itemDecoration = GridSpacingItemDecoration(2,
                UiUtils.dpToPx(context, 16f), false)
        timeSlotList.addItemDecoration(itemDecoration)

        timeSlotAdapter = MrTimeSlotAdapter()
        timeSlotList.adapter = timeSlotAdapter
        dayGroup = view.findViewById(R.id.day_group)
        dayGroupTwo = view.findViewById(R.id.day_group_2)
        noSlotsLayout = view.findViewById(R.id.cl_no_slots)
        progressBar = view.findViewById(R.id.cpi_progress)
        noSlotsText = view.findViewById(R.id.tv_no_slots)

        // Init Selection Tracker
        selectionCallback = TimeSlotSelectionCallback(this)
        // Slot keys are strings, so string storage lets the tracker save and restore the selection
        // by key.
        selectionTracker = SelectionTracker.Builder(
                "time-slot-selection",
                timeSlotList,
                SlotKeyProvider(timeSlotAdapter),
                SlotTouchListener(timeSlotList),
                StorageStrategy.createStringStorage()
        ).withSelectionPredicate(
                SelectionPredicates.createSelectAnything()
        ).build()
        selectionTracker.addObserver(selectionCallback)
        // The adapter gets the tracker so that onDateChanged can clear the selection through it.
        timeSlotAdapter.selectionTracker = selectionTracker
    }

    var availabilities: List<MrAvailability>? = null
        set(value) {
            // A null or empty list shows the no-slots panel and hides the progress bar; the
            // message depends on whether the network is connected.
            if (value.isNullOrEmpty()) {
                dayGroupTwo.visibility = View.GONE
                noSlotsLayout.visibility = View.VISIBLE
                progressBar.visibility = View.GONE

                if (AndroidUtils.isNetworkConnected(context)) {
                    noSlotsText.setText(R.string.No_time_slots_available)
                } else {
                    val text = resources.getString(R.string.Unable_to_load_Retry)
                    val retry = resources.getString(R.string.Retry)
                    // Only the Retry part of the message is clickable. For example, if Retry
                    // starts at index 15 of a 20-character message, the span covers 15 to 20. If
                    // Retry is absent, start equals the length and nothing is clickable.
                    val start = text.indexOf(retry).takeIf { it != -1 } ?: text.length

                    val spannable = SpannableString(text).apply {
                        setSpan(object : ClickableSpan() {
                            // Keeps the link colour from the default drawing but removes the
                            // underline.
                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.isUnderlineText = false
                            }

                            override fun onClick(widget: View) {
                                mListener?.onRetry()
                            }
                        }, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                    noSlotsText.isClickable = true
                    // A ClickableSpan only gets taps when the TextView has a link movement method.
                    noSlotsText.movementMethod = LinkMovementMethod.getInstance()
                    noSlotsText.text = spannable
                }
            } else {
                dayGroupTwo.visibility = View.VISIBLE
                noSlotsLayout.visibility = View.GONE
                // Sorting by date makes list order match date order, which prev/next navigation
                // relies on.
                val sorted = value.sortedWith(DateOrderComparator())
                field = sorted
                // Clearing every day's flag collapses any earlier show-more expansion.
                sorted.forEach {
                    // reset State
                    it.selected = false
                }
                // The calendar is set before onDateChanged because updateDayButton and
                // updateNavigation both read it.
                setCalendarDate(sorted[0].toLocalDate)
                onDateChanged(sorted[0])
                updateNavigation()
            }
        }

    private fun updateNavigation() {
        val avList = availabilities ?: return

        // If no day matches, the index is -1, so both buttons stay enabled. For a list of 3 at
        // index 0, prev is disabled and next is enabled; at index 2, the reverse.
        val current = avList.indexOfFirst { it.isSameDay(calendar) }

        setNavEnabled(current != 0, current != avList.size - 1)
    }

    private fun selectNextDate() {
        val avList = availabilities ?: return

        var current = avList.indexOfFirst { it.isSameDay(calendar) }

        // At the last day, only the button states are refreshed.
        if (current < avList.size - 1) {
            current++
            setCalendarDate(avList[current].toLocalDate)
            onDateChanged(avList[current])
        }

        updateNavigation()
    }

    private fun onDateChanged(availability: MrAvailability?) {
        Log.d(TAG, "notifyDateSet: ")
        // If the picked date has no matching availability, nothing changes except the log line
        // above.
        availability ?: return
        updateDayButton()
        timeSlotAdapter.slotData = availability
        // Clearing here drops a slot picked on the previous day; the tracker then notifies the
        // observer of each key that was deselected.
        timeSlotAdapter.selectionTracker?.clearSelection()
        // With 12 slots the link shows; with 10 or fewer, or once the day is expanded, it stays
        // hidden.
        showMoreText.visibility = if (availability.selected || availability.slots.size <= 10) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    private fun onShowMoreClicked(view: View) {
        val avList = availabilities ?: return

        // Marks every day as expanded, so later days also open expanded until availabilities is
        // set again.
        avList.forEach {
            it.selected = true
        }

        val current = availabilities?.find {
            it.isSameDay(calendar)
        } ?: return

        setCalendarDate(current.toLocalDate)
        onDateChanged(current)
        updateNavigation()
    }

    private fun onDayClicked(view: View) {
        fragmentManager?.let {
            // The picker is looked up by tag first so that an existing fragment is reused instead
            // of added twice.
            datePicker = it.findFragmentByTag(DATE_PICKER_TAG) as? DatePickerDialog
            if (datePicker == null) {
                datePicker = DatePickerDialog.newInstance(this, calendar)
                it.beginTransaction()
                        .add(R.id.calendar_layout, datePicker!!, DATE_PICKER_TAG)
                        .commit()
                // Restricts the picker to the days that have availabilities.
                availabilities?.let { av ->
                    val datesSet = av.map {
                        Calendar.getInstance().apply { time = it.toLocalDate }
                    }
                    datePicker?.setSelectableDays(datesSet.toTypedArray())
                }
                dayGroup.visibility = View.VISIBLE
                // Navigation is disabled while the picker is open, and updateNavigation turns it
                // back on when the picker is hidden.
                setNavEnabled(false, false)
            } else {
                datePicker?.let { dp ->
                    dp.setOnDateSetListener(this)
                    // Later taps toggle the picker: dayGroup visibility shows whether it is open
                    // now.
                    if (dayGroup.visibility == View.GONE) {
                        dayGroup.visibility = View.VISIBLE
                        it.beginTransaction()
                                .show(dp)
                                .commit()
                        setNavEnabled(false, false)
                    } else {
                        dayGroup.visibility = View.GONE
                        it.beginTransaction()
                                .hide(dp)
                                .commit()
                        updateNavigation()
                    }
                }
            }
            // The accent colour is applied after each tap, whether the picker was just created or
            // reused.
            datePicker!!.setAccentColor(ThemeUtils.getColor(context, R.attr.colorAccent, 0))
        }

    }

    private fun selectPreviousDate() {
        val avList = availabilities ?: return
        var current = avList.indexOfFirst { it.isSameDay(calendar) }
        if (current >= 1) {
            current -= 1
            setCalendarDate(avList[current].toLocalDate)
            onDateChanged(avList[current])
        }
        updateNavigation()
    }

    private fun setNavEnabled(prevEnabled: Boolean, nextEnabled: Boolean) {
        prevButton.isEnabled = prevEnabled
        nextButton.isEnabled = nextEnabled
    }


    /**
     * Orders days from earliest to latest by toLocalDate.
     */
    private class DateOrderComparator : Comparator<MrAvailability> {
        override fun compare(o1: MrAvailability, o2: MrAvailability): Int {
            return compareValues(o1.toLocalDate, o2.toLocalDate)
        }
    }

    /**
     * Re-initialising the picker, if it exists, keeps its highlighted day in step with the
     * calendar.
     */
    private fun setCalendarDate(date: Date) {
        calendar.time = date
        datePicker?.initialize(this, calendar)
    }


    private fun updateDayButton() {
        // Shows the Today label for today's date; any other day gets an abbreviated weekday and
        // date.
        val text = if (DateUtils.isToday(calendar.timeInMillis)) {
            context.getString(R.string.Today)
        } else {
            DateUtils.formatDateTime(
                    context, calendar.timeInMillis,
                    DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY
            )
        }

        dayButton.text = text
    }

    fun setSelectable(value: Boolean?) {
        this.selectable = value
        value?.let {
            timeSlotAdapter.isSelectable = it
        }
    }

    /**
     * Only the progress bar and text change here; the no-slots panel keeps whatever visibility it
     * had.
     */
    fun showLoading() {
        progressBar.visibility = View.VISIBLE
        noSlotsText.setText(R.string.Loading)
    }

    override fun onDateSet(
            view: DatePickerDialog,
            year: Int,
            monthOfYear: Int,
            dayOfMonth: Int
    ) {
        Log.d(TAG, "onDateSet: ")
        // Sets year, zero-based month and day through the indexed set operator, keeping the
        // calendar's time of day.
        calendar[year, monthOfYear] = dayOfMonth
        // Find
        val currentData = availabilities?.find {
            it.isSameDay(calendar)
        }

        onDateChanged(currentData)
    }

    fun Ab(view: DatePickerDialog, calendar: Calendar) {
    }

    override fun onAttachedToWindow() {
        // Click handlers are attached on attach, so taps before then have no effect.
        dayButton.setOnClickListener(this@MrDatePickerView::onDayClicked)
        prevButton.setOnClickListener(this@MrDatePickerView::onPrevClicked)
        nextButton.setOnClickListener(this@MrDatePickerView::onNextClicked)
        showMoreText.setOnClickListener(this@MrDatePickerView::onShowMoreClicked)
        super.onAttachedToWindow()
    }

    private fun onNextClicked(view: View) {
        selectNextDate()
    }

    private fun onPrevClicked(view: View) {
        selectPreviousDate()
    }

    /**
     * A later availabilities assignment with no data replaces this text with one of its own
     * messages.
     */
    fun setNoSlotsText(msg: String) {
        noSlotsText.text = msg
    }

    companion object {
        private const val TAG = "MrDatePickerView"
        /**
         * Tag used to find the picker fragment again inside fragmentManager.
         */
        private const val DATE_PICKER_TAG = "fragment_date_picker"
    }

    interface MrDatePickerListener {
        /**
         * Receives the selected slot as epoch milliseconds, or 0 when a slot is deselected.
         */
        fun onTimeSelected(timeInMillis: Long)
        /**
         * Called when the clickable Retry text is tapped in the offline message.
         */
        fun onRetry()
    }
}
