/*
 * RecyclerView adapter that always shows exactly one header row.
 */
package app.timeline.filter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.talmelor.pestdaily.R

class HeaderAdapter(@StringRes private val headerText: Int) : RecyclerView.Adapter<FilterHeaderViewHolder>() {
    /**
     * The row is inflated from filter_header_item and is not attached to the parent right away,
     * which is what RecyclerView expects here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterHeaderViewHolder {
        return FilterHeaderViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.filter_header_item, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return 1
    }

    /**
     * The item count is fixed at one, so position is always 0 and is not used; the text comes from
     * the string resource passed in.
     */
    override fun onBindViewHolder(holder: FilterHeaderViewHolder, position: Int) {
        holder.headerText.setText(headerText)
    }
}
