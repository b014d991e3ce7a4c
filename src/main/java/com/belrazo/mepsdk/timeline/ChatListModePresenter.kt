package com.belrazo.mepsdk.timeline

import app.sync.PagedChangeListener
import app.timeline.filter.FilterData
import app.timeline.filter.FilterModeListener
import app.timeline.filter.UpdateBy
import java.util.TreeSet

/**
 * Base of the timeline's list modes: takes the chats and searches from the provider and shows
 * those that pass the filter.
 */
abstract class ChatListModePresenter(
    protected var listener: FilterModeListener?,
    protected val provider: ChatWrapperProvider,
    var filterData: FilterData
) : PagedChangeListener<ChatWrapper> {
    protected val updater = UpdateBy()

    protected val searchState: ChatWrapperProvider
        get() = provider

    open fun onSearched(keyword: String, memberMatched: List<ChatWrapper>, isNewSearch: Boolean) {}

    open fun onSearchStopped() {}

    open fun applyFilter(filter: FilterData) {
        filterData = filter
    }

    open fun getPageSize(): Int = 20

    fun detachListener() {
        listener = null
    }

    protected fun matchesKeyword(chat: ChatWrapper, keyword: String): Boolean = chat.name.lowercase().contains(keyword)

    protected fun matches(chat: ChatWrapper, filter: FilterData): Boolean = matchesFilter(chat, filter)

    companion object {
        /**
         * Unread: only chats with unread feeds. Member type: chats with client members need
         * clients checked, the others internal. Conversation type: flow chats, direct (two
         * members) and group chats each need their box checked.
         */
        @JvmStatic
        fun matchesFilter(chat: ChatWrapper, filter: FilterData): Boolean {
            if (filter.isUnreadChecked && chat.unreadCount <= 0) {
                return false
            }
            if (filter.isMemberTypeEnabled
                && !(if (chat.clientMembers.isNotEmpty()) filter.isClientChecked else filter.isInternalChecked)) {
                return false
            }
            return !filter.isConversationTypeEnabled || when {
                chat.isActive -> filter.isFlowChecked
                chat.members.size == 2 -> filter.isDirectChecked
                else -> filter.isGroupChecked
            }
        }

        @JvmStatic
        fun addToGroup(map: MutableMap<String, TreeSet<ChatWrapper>>, key: String, chat: ChatWrapper) {
            map.getOrPut(key) { TreeSet(ChatListManager.chatOrder) }.add(chat)
        }

        @JvmName("addToGroupOf")
        fun MutableMap<String, TreeSet<ChatWrapper>>.addToGroup(key: String, chat: ChatWrapper) =
            addToGroup(this, key, chat)
    }
}
