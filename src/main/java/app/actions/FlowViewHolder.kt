package app.actions

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.IdRes
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView
import com.belrazo.mepsdk.widget.MXCoverView

/**
 * Row of a flow found through its members: cover, title, unread badge and the matching members.
 */
class FlowViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
    val cover: MXCoverView = itemView.findViewById(IdRes.If)
    val title: TextView = itemView.findViewById(IdRes.cB)
    val subtitle: TextView = itemView.findViewById(IdRes.aB)
    val unreadBadge: ExUnreadBadgeTextView = itemView.findViewById(IdRes.dB)
}
