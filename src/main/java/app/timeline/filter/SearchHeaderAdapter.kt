/*
 * Supplies exactly one row, the inflated search header, and binds nothing to it, so the header
 * always looks as laid out.
 */
package app.timeline.filter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.talmelor.pestdaily.R

class SearchHeaderAdapter : RecyclerView.Adapter<PlaceholderViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PlaceholderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_header, parent, false))

    override fun onBindViewHolder(holder: PlaceholderViewHolder, position: Int) {}

    override fun getItemCount() = 1
}
