package app.sharing

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.talmelor.pestdaily.R

/**
 * Empty Item.
 *
 */
internal class EmptyViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
  LayoutInflater.from(parent.context).inflate(R.layout.item_share_empty, parent, false)
)
