package com.belrazo.binder.ui.meetingrequest

import androidx.recyclerview.widget.GridLayoutManager

/**
 * Every time slot takes one cell of the two-column slot grid.
 */
internal class TimeSlotSpanLookup : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        return 1
    }
}
