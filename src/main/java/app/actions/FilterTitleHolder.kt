package app.actions

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.IdRes

/**
 * Section title row of the flow search results.
 */
class FilterTitleHolder(parent: View) : RecyclerView.ViewHolder(parent) {
    val title: TextView = itemView.findViewById(IdRes.tv_title)
}
