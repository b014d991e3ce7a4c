/*
 * Shows one expandable section of the timeline's chat list as a RecyclerView list. Position 0 is
 * always the section header, and positions 1 to n are the section's chats, but only while the
 * section is expanded. The header shows a team cover or a section icon, an unread badge, the name
 * with the search keyword highlighted, and the chat count. Tapping the header flips
 * itemData.isExpanded, which getItemCount reads, and then notifies the RecyclerView of the rows
 * that appeared or disappeared.
 */
package com.belrazo.mepsdk.timeline

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.binder.ui.widget.HighlightBuilder
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView
import app.timeline.filter.ChatActionListener
import app.timeline.filter.ChatItemViewHolder
import app.timeline.filter.ChatSelectListener
import app.timeline.filter.ClientSection
import app.timeline.filter.ExpandableSection
import app.timeline.filter.TeamSection
import app.timeline.filter.TemplateChatSection
import com.talmelor.pestdaily.R
import theme.ThemeUtils

class ChatSectionAdapter internal constructor(
        val itemData: ExpandableSection,
        private val keyword: String,
        private val onChatClickListener: ChatSelectListener?,
        private val onChatMenuItemClickListener: ChatActionListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private fun bindHeader(holder: HeaderViewHolder) {
        // This counts all of the section's chats, expanded or not; it feeds both the count label
        // and the row range the header click adds or removes.
        val size = itemData.chats.size
        // A team section shows its team cover from teamId. Every other section shows the plain
        // icon view, and only client and template sections set an image on it here.
        if (itemData is TeamSection) {
            holder.iconView.visibility = View.GONE
            holder.teamIconView.visibility = View.VISIBLE
            CoverImageHelper.setUrlCover(holder.teamIconView, itemData.teamId)
        } else {
            holder.iconView.visibility = View.VISIBLE
            holder.teamIconView.visibility = View.GONE
            if (itemData is ClientSection) {
                holder.iconView.setImageResource(R.drawable.ic_client_section)
            } else if (itemData is TemplateChatSection) {
                holder.iconView.setImageResource(R.drawable.ic_template_chat_section)
            }
        }
        val unreadBadgeView = holder.unreadBadgeView
        // The badge shows when any chat in the section has unread feeds, even while the section is
        // collapsed.
        unreadBadgeView.visibility =
                if (itemData.chats.any { it.unreadCount > 0 }) View.VISIBLE else View.GONE

        // With a keyword, the matched part of the name takes the theme's search highlight color on
        // a transparent background.
        if (keyword.isEmpty()) {
            holder.titleView.text = itemData.name
        } else {
            val builder = HighlightBuilder()
            val textSelectedColor = ThemeUtils.getColor(holder.titleView, R.attr.searchHighlightColor)
            builder.setBackgroundColor(Color.TRANSPARENT).setTextColor(textSelectedColor)
            builder.highlight(itemData.name, keyword)
                    .into(holder.titleView)
        }
        holder.countView.text = "($size)"
        holder.arrowView.rotation = if (itemData.isExpanded) 0f else 270f
        // The click listener captures the size from this bind.
        holder.itemView.setOnClickListener { onHeaderClick(this, size, it) }
    }

    private fun onHeaderClick(adapter: ChatSectionAdapter, i: Int, view: View) {
        // The flag flips before the notify calls, so getItemCount already reports the new row
        // count when the RecyclerView reacts. For example, a collapsed section with 3 chats has 1
        // row; a tap inserts rows 1 to 3, giving 4 rows.
        itemData.isExpanded = !itemData.isExpanded
        if (i > 0) {
            if (itemData.isExpanded) {
                adapter.notifyItemRangeInserted(1, i)
            } else {
                adapter.notifyItemRangeRemoved(1, i)
            }
        }
        // Rebinding the header turns the arrow and sets a click listener with a fresh size.
        adapter.notifyItemChanged(0)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            bindHeader(holder)
        } else if (holder is ChatItemViewHolder) {
            // The header takes position 0, so position 1 binds chats[0].
            bindChatItem(holder, itemData.chats[position - 1])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_TYPE_HEADER) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.filter_mode_header, parent, false)
            HeaderViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.filter_mode_chat, parent, false)
            ChatItemViewHolder(itemView)
        }
    }

    private fun bindChatItem(holder: ChatItemViewHolder, chat: ChatWrapper) {
        holder.chatView.bind(
                chat,
                keyword,
                onChatClickListener,
                onChatMenuItemClickListener
        )
    }

    override fun getItemCount(): Int {
        return 1 + if (itemData.isExpanded) itemData.chats.size else 0
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) ITEM_TYPE_HEADER else ITEM_TYPE_CHAT
    }

    private inner class HeaderViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(R.id.iv_icon)
        val teamIconView: MXCoverView = itemView.findViewById(R.id.iv_team_icon)
        val unreadBadgeView: View = itemView.findViewById(R.id.iv_unread_badge)
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val countView: TextView = itemView.findViewById(R.id.tv_count)
        val arrowView: ImageView = itemView.findViewById(R.id.iv_arrow)
    }

    companion object {
        private const val ITEM_TYPE_HEADER = 100
        private const val ITEM_TYPE_CHAT = 200
    }

}
