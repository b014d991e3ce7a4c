/*
 * A RecyclerView adapter over its own list of chat wrappers. It binds each row with the current
 * keyword, the click and menu listeners, and whether the row is the highlighted chat. submitChats
 * and appendChats change the list without notifying the adapter. setHighlightedChat refreshes only
 * the rows of the old and new highlight.
 */
package com.belrazo.mepsdk.timeline

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.LayoutRes
import app.timeline.filter.ChatActionListener
import app.timeline.filter.ChatItemViewHolder
import app.timeline.filter.ChatSelectListener

class ChatListAdapter(
    private val onChatClickListener: ChatSelectListener,
    private val onMenuItemClickedListener: ChatActionListener?
) : RecyclerView.Adapter<ChatItemViewHolder>() {
    private var keyword: String? = null
    private var highlightedBinderId: String? = null

    private val chats = mutableListOf<ChatWrapper>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(LayoutRes.item_mode_chat, parent, false)

        return ChatItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChatItemViewHolder, position: Int) {
        val chat = chats[position]

        holder.chatView.bind(
            chat,
            keyword,
            onChatClickListener,
            onMenuItemClickedListener,
            chat.id == highlightedBinderId
        )
    }

    /**
     * Replaces the list and keyword but calls no notify method, so the caller must refresh the
     * adapter afterwards.
     */
    fun submitChats(chats: List<ChatWrapper>, keyword: String?) {
        this.keyword = keyword

        this.chats.clear()
        this.chats.addAll(chats)
    }

    /**
     * Like submitChats, this triggers no notification and leaves the keyword unchanged.
     */
    fun appendChats(chats: List<ChatWrapper>) {
        this.chats.addAll(chats)
    }

    /**
     * The old row is looked up before the field is overwritten, otherwise it would keep its
     * highlight. An id that is not in the list, or is null or empty, refreshes no row.
     */
    fun setHighlightedChat(binderId: String?) {
        if (!highlightedBinderId.isNullOrEmpty()) {
            val oldHighlightedChatIndex = chats.indexOfFirst { it.id == highlightedBinderId }
            if (oldHighlightedChatIndex >= 0) {
                notifyItemChanged(oldHighlightedChatIndex)
            }
        }

        if (!binderId.isNullOrEmpty()) {
            val newHighlightedChatIndex = chats.indexOfFirst { it.id == binderId }
            if (newHighlightedChatIndex >= 0) {
                notifyItemChanged(newHighlightedChatIndex)
            }
        }

        highlightedBinderId = binderId
    }

    override fun getItemCount() = chats.size
}
