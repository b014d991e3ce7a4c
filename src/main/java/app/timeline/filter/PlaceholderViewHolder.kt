/*
 * A bare holder for rows whose views need no binding.
 */
package app.timeline.filter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PlaceholderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
