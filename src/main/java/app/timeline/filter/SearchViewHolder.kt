package app.timeline.filter

import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.talmelor.pestdaily.R

/**
 * Row holder for the search bar. It looks up the layout, the search view, the filter icon and the
 * filter button once, when the holder is created, so binding code can use them without calling
 * findViewById again.
 */
class SearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val layout: View = itemView.findViewById(R.id.timeline_search_layout)
    val searchView: SearchView = itemView.findViewById(R.id.timeline_search_view)
    val filterIcon: ImageView = itemView.findViewById(R.id.timeline_search_filter_icon)
    val filterButton: MaterialButton = itemView.findViewById(R.id.timeline_search_filter_button)
}
