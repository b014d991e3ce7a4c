/*
 * Finds the row under a touch point and returns its selection details, or null when no child is
 * there; every row must be a ClientGroupsAdapter.ViewHolder or the cast throws.
 */
package app.clientgroup.widget

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

/**
 * 根据触摸点的x，y，获取对应条目的详情，key -> teamId
 */
internal class GroupKeyProvider(private val recyclerView: RecyclerView) : ItemDetailsLookup<String>() {
    override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<String>? {
        val view = recyclerView.findChildViewUnder(e.x, e.y)
        return view?.let {
            (recyclerView.getChildViewHolder(it) as ClientGroupsAdapter.ViewHolder).itemDetails()
        }
    }
}
