/*
 * Binds a row whose icon, title and subtitle all come from resource ids, with an optional click
 * action on the whole row.
 */
package app.sharing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talmelor.pestdaily.R

/**
 * Icon, title & subtitle Item.
 *
 */
internal class IconTitleViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
  LayoutInflater.from(parent.context).inflate(R.layout.item_share_icon_title, parent, false)
) {
  private val iconView: ImageView = itemView.findViewById(R.id.iv_icon)
  private val titleView: TextView = itemView.findViewById(R.id.tv_title)
  private val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)

  /**
   * setOnClickListener also makes the row clickable. The null branch therefore decides whether the
   * row reacts to touches.
   */
  fun bind(iconId: Int, titleId: Int, subtitleId: Int, clickListener: View.OnClickListener?) {
    iconView.setImageResource(iconId)
    titleView.setText(titleId)
    subtitleView.setText(subtitleId)
    if (clickListener != null) {
      itemView.setOnClickListener(clickListener)
    } else {
      itemView.isClickable = false
    }
  }
}
