package com.belrazo.binder.ui.meetingrequest

import androidx.recyclerview.selection.SelectionTracker
import app.availability.parseTimeToCalendar
import java.util.Calendar

internal class TimeSlotSelectionCallback(private val view: MrDatePickerView) :
        SelectionTracker.SelectionObserver<String>() {
    /**
     * Only the slot's time comes from the string, and the date is taken from the shown day.
     */
    override fun onItemStateChanged(identifier: String, selected: Boolean) {
        if (selected) {
            // selected
            // Find in list
            val data = view.timeSlotAdapter.differ.currentList.find {
                it == identifier
            } ?: return // Not found
            val timeInMillis = parseTimeToCalendar(data).apply {
                set(Calendar.YEAR, view.calendar[Calendar.YEAR])
                set(Calendar.MONTH, view.calendar[Calendar.MONTH])
                set(Calendar.DAY_OF_MONTH, view.calendar[Calendar.DAY_OF_MONTH])
            }.timeInMillis
            view.mListener?.onTimeSelected(timeInMillis)
        } else {
            // Zero means no slot is selected.
            view.mListener?.onTimeSelected(0L)
        }
    }
}
