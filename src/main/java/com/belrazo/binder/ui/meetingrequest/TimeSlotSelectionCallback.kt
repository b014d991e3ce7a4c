package com.belrazo.binder.ui.meetingrequest

import androidx.recyclerview.selection.SelectionTracker
import java.text.SimpleDateFormat
import java.util.TimeZone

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
            // The slot and its day are in the zone the slots were offered in, as the slot shows.
            val day = view.timeSlotAdapter.slotData ?: return
            val timeInMillis = SimpleDateFormat("yyyyMMddHHmmss").apply {
                timeZone = TimeZone.getTimeZone(day.timezone)
            }.parse(day.date + data)!!.time
            view.mListener?.onTimeSelected(timeInMillis)
        } else {
            // Zero means no slot is selected.
            view.mListener?.onTimeSelected(0L)
        }
    }
}
