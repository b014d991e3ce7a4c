/*
 * Lets the selection library find which slot card lies under a touch. It returns that card
 * holder's item details, or null when the touch hits no child view.
 */
package app.fenvaria

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

class SlotTouchListener(private val recyclerView: RecyclerView) : ItemDetailsLookup<String>() {

    override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<String>? {
        val view = recyclerView.findChildViewUnder(e.x, e.y)
        if (view != null) {
            val holder = recyclerView.getChildViewHolder(view)
            // The cast requires every child of this RecyclerView to be a slot holder.
            return (holder as MrTimeSlotAdapter.SlotViewHolder).getItemDetails()
        }
        return null
    }
}
