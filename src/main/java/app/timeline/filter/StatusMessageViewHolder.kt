package app.timeline.filter

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talmelor.pestdaily.R

/**
 * Holds the status row views: a title, a subtitle and the clear button.
 */
class StatusMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleView: TextView = itemView.findViewById(R.id.tv_title)
    val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
    val clearButton: Button = itemView.findViewById(R.id.btn_clear)
}
