package com.belrazo.mepsdk.timeline

import app.timeline.filter.ExpandableSection
import app.timeline.filter.FilterData
import app.timeline.filter.FilterModeListener
import java.util.Comparator

internal abstract class BaseChatListPresenter(
        listener: FilterModeListener?,
        provider: ChatWrapperProvider,
        filterData: FilterData) : ChatListModePresenter(listener, provider, filterData) {
    /**
     * Store all loaded chats that pass [hasClientMembers]
     */
    protected val allChats = mutableMapOf<String, ChatWrapper>()

    /**
     * Store all chats that matched search keyword.
     * use LinkedHashMap to keep insertion order.
     */
    protected val matchedChats = mutableMapOf<String, ChatWrapper>()
    /**
     * Store chats matched by member that are not in [matchedChats].
     * use LinkedHashMap to keep insertion order.
     */
    protected val unmatchedChats = mutableMapOf<String, ChatWrapper>()

    abstract fun hasClientMembers(chat:ChatWrapper):Boolean

    abstract fun rebuildChatList()

    override fun onSearched(
            keyword: String,
            memberMatched: List<ChatWrapper>,
            completed: Boolean
    ) {
        super.onSearched(keyword, memberMatched, completed)
        this.matchedChats.clear()
        this.unmatchedChats.clear()

        // Lowercased once here so matchesKeyword receives the same form for every chat.
        val keyword = keyword.lowercase()
        // get chats that match the keyword
        val matchedChat =
                allChats.filterValues { chat -> matchesKeyword(chat, keyword) }
        this.matchedChats.putAll(matchedChat)

        // get member-matched chats that are not matched above.
        val unmatchedChat = memberMatched.filterNot { this.matchedChats.containsKey(it.binderId) }
        unmatchedChat.associateByTo(this.unmatchedChats) { it.binderId }
        rebuildChatList()
    }

    override fun onSearchStopped() {
        super.onSearchStopped()
        matchedChats.clear()
        unmatchedChats.clear()
        rebuildChatList()
    }

    override fun onItemsAdded(chatWrappers: Collection<ChatWrapper>) {
        chatWrappers.forEach { chat ->
            if (hasClientMembers(chat)) {
                allChats[chat.binderId] = chat
            } else {
                allChats.remove(chat.binderId)
            }
        }
        // While searching, the data is stored but the list is not rebuilt; the next search result
        // or onSearchStopped rebuilds it.
        if (searchState.isSearching) {
            return
        }
        updater.updateCount = 8
        rebuildChatList()
    }

    override fun onItemsLoaded(chatWrappers: Collection<ChatWrapper>) {
        allChats.clear()
        chatWrappers.filter(this::hasClientMembers)
                .associateByTo(allChats) { it.binderId }
        // A full reload resets the updater flags instead of merging with update flags from earlier
        // add, update or remove calls.
        updater.updateType = 0
        rebuildChatList()
    }

    override fun onItemsUpdated(chatWrappers: Collection<ChatWrapper>) {
        val updatedChatList =
                chatWrappers
                        .filter(this::hasClientMembers)
        val removedChatList = chatWrappers
                .filterNot(this::hasClientMembers)
                .filter { allChats.remove(it.binderId) != null }

        // Stops early when nothing changed visibly, so chats without client members that were not
        // listed never trigger a rebuild.
        if (updatedChatList.isEmpty() && removedChatList.isEmpty()) {
            return
        }
        updatedChatList.associateByTo(allChats) { it.binderId }
        if (searchState.isSearching) {
            return
        }

        // Are any of these chats matching the filter?
        if (removedChatList.isEmpty() && updatedChatList.none { matchesFilter(it, filterData) }) {
            return
        }
        updater.updateCount = 4
        rebuildChatList()
    }

    override fun onItemsRemoved(chatWrappers: Collection<ChatWrapper>) {
        // Only chats actually present in allChats count as removed; unknown ids are ignored.
        val removedChatList = chatWrappers.filter { allChats.remove(it.binderId) != null }
        if (removedChatList.isEmpty()) {
            return
        }
        updater.updateCount = 12
        rebuildChatList()
    }

    override fun applyFilter(filter: FilterData) {
        super.applyFilter(filter)
        rebuildChatList()
    }

    companion object {
        /**
         * Assumes every section has at least one chat; an empty chats list would throw here.
         */
        private val SECTION_COMPARATOR = Comparator<ExpandableSection> { u, u1 ->
            val chat1 = u.chats[0]
            val chat2 = u1.chats[0]
            if (chat1.binderId != chat2.binderId) {
                // Different first chats: use the chat order.
                ChatListManager.chatOrder.compare(chat1, chat2)
            } else if (u.name != u1.name) {
                // Same first chat: order by section name.
                u.name.compareTo(u1.name, true)
            } else {
                -1
            }
        }

        val comparator: Comparator<ExpandableSection>
            get() = SECTION_COMPARATOR
    }
}
