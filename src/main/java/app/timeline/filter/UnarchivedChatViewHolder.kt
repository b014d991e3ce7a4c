package app.timeline.filter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.checkbox.MaterialCheckBox
import com.belrazo.mepsdk.widget.MXCoverView
import com.talmelor.pestdaily.R

/**
 * Row holder for a chat with a checkbox. It looks up two cover views, the title and subtitle text,
 * the checkbox and the divider once, when the holder is created. Binding code can then show or
 * fill these views on each bind without calling findViewById again.
 */
class UnarchivedChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val chatCover: MXCoverView = itemView.findViewById(R.id.unarchived_chat_cover)
    val flowChatCover: MXCoverView = itemView.findViewById(R.id.unarchived_flow_chat_cover)
    val titleView: TextView = itemView.findViewById(R.id.unarchived_chat_title)
    val subtitleView: TextView = itemView.findViewById(R.id.unarchived_chat_subtitle)
    val checkBox: MaterialCheckBox = itemView.findViewById(R.id.unarchived_chat_check)
    val divider: View = itemView.findViewById(R.id.unarchived_divider)
}
