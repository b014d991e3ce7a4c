/*
 * A LinearLayoutManager built with a null context, whose layout pass catches
 * IndexOutOfBoundsException and only logs it, so that pass ends early instead of throwing.
 */
package com.belrazo.binder.ui.freemium.selectmembers

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.util.Log

class FreemiumReassignLinearLayoutManager : LinearLayoutManager {
    constructor() : super(null)

    override fun onLayoutChildren(recyclerView: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recyclerView, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e("FreemiumReassignMemberFragment", "IndexOutOfBoundsException")
        }
    }
}
