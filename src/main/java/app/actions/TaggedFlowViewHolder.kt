/*
 * Caches a tagged flow row's cover, title, tag, subtitle and unread badge, each found once in init
 * so binding never searches the view tree again.
 */
package app.actions

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.IdRes
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView
import com.belrazo.mepsdk.widget.FlowTagTextView
import com.belrazo.mepsdk.widget.MXCoverView

class TaggedFlowViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
    val cover: MXCoverView
    val title: TextView
    val subtitle: TextView
    val tag: FlowTagTextView
    val unreadBadge: ExUnreadBadgeTextView

    init {
        cover = itemView.findViewById<MXCoverView>(IdRes.If)
        title = itemView.findViewById<TextView>(IdRes.cB)
        // Only the tag has its own id; the other four use the same ids as FlowViewHolder.
        tag = itemView.findViewById<FlowTagTextView>(IdRes.bB)
        subtitle = itemView.findViewById<TextView>(IdRes.aB)
        unreadBadge = itemView.findViewById<ExUnreadBadgeTextView>(IdRes.dB)
    }
}
