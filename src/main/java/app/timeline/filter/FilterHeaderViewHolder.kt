/*
 * Caches a header row's text view, looked up once when the holder is built, so binding can set the
 * header text.
 */
package app.timeline.filter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talmelor.pestdaily.R

class FilterHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val headerText: TextView = itemView.findViewById(R.id.timeline_search_result_header)
}
