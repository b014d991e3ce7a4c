/*
 * Finds a header row's title, subtitle and clear button once, when the holder is built, so binding
 * code reuses these fields instead of searching again.
 */
package app.timeline.filter

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.IdRes

class ClearableFilterHeaderViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    val titleView: TextView =
        itemView.findViewById(IdRes.tv_title)

    val subtitleView: TextView =
        itemView.findViewById(IdRes.tv_subtitle)

    val clearButton: Button =
        itemView.findViewById(IdRes.btn_clear)
}
