/*
 * Binds a row with an optional title, subtitle and action label, hiding each view whose argument
 * is null so one layout fits any mix of them.
 */
package app.sharing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.talmelor.pestdaily.R
import app.model.Board
import app.util4.BoardMeetUtil

/**
 * Action Item.
 *
 */
internal class ActionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
  LayoutInflater.from(parent.context).inflate(R.layout.item_share_action, parent, false)
) {

  private val titleView: TextView = itemView.findViewById(R.id.tv_title)
  private val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
  val actionView: TextView = itemView.findViewById(R.id.tv_action)

  fun bind(title: String? = null,
    @StringRes subtitle: Int? = null,
    actionText: String? = null,
    onClickListener: View.OnClickListener? = null,
    binderObject: Board? = null
  ) {
    if (title == null) {
      titleView.visibility = View.GONE
    } else {
      titleView.visibility = View.VISIBLE
      titleView.text = title
    }
    if (subtitle == null) {
      subtitleView.visibility = View.GONE
    } else {
      subtitleView.visibility = View.VISIBLE
      subtitleView.setText(subtitle)
    }
    // The action stays hidden if there is no label, or if a board is given and BoardMeetUtil
    // reports its conversation blocked. The click listener is attached only when the action is
    // shown.
    if (actionText == null || (binderObject != null && BoardMeetUtil.isConversationBlocked(binderObject))) {
      actionView.visibility = View.GONE
    } else {
      actionView.visibility = View.VISIBLE
      actionView.text = actionText
      actionView.setOnClickListener(onClickListener)
    }
  }
}
