/*
 * A presenter for the chat search mode. When no search is active, each change callback sets an
 * updater value and emits every provider chat that passes the current filter. While a search is
 * active, change callbacks are ignored. A new search recomputes the title matches, and each result
 * page adds member matches that are not already title matches. Both lists are filtered before they
 * are sent to the listener.
 */
package com.belrazo.mepsdk.timeline

import app.timeline.filter.ChatSearchState
import app.timeline.filter.FilterData
import app.timeline.filter.FilterModeListener

class ChatSearchPresenter(
    listener: FilterModeListener?, provider: ChatWrapperProvider
) : ChatListModePresenter(listener, provider, FilterData()) {

    private val titleMatchedChats = mutableListOf<ChatWrapper>()
    private val titleMatchedMap = mutableMapOf<String, ChatWrapper>()
    private val memberOnlyMatches = mutableListOf<ChatWrapper>()

    override fun onSearched(
        keyword: String,
        memberMatched: List<ChatWrapper>,
        isNewSearch: Boolean
    ) {
        super.onSearched(keyword, memberMatched, isNewSearch)
        // Title matches are recomputed only for a new search; later pages reuse them. The match is
        // a case-insensitive substring test, so "Dev" matches "mobile dev team".
        if (isNewSearch) {
            val lowerKeyword = keyword.lowercase()
            titleMatchedChats.clear()
            titleMatchedMap.clear()
            memberOnlyMatches.clear()

            val titleMatched = provider.chats.filter {
                val chatName = it.name.lowercase()
                chatName.contains(lowerKeyword)
            }
            titleMatchedChats.addAll(titleMatched)

            titleMatchedChats.forEach {
                titleMatchedMap[it.id] = it
            }
        }

        // Chats already matched by title are not repeated as member matches
        val members = memberMatched.filter {
            !titleMatchedMap.containsKey(it.id)
        }
        // Member matches accumulate across pages and are cleared only on a new search or on stop,
        // so applyFilter can replay them. emitSearch below receives only this page's matches.
        memberOnlyMatches.addAll(members)

        emitSearch(members, isNewSearch)
    }

    override fun onSearchStopped() {
        super.onSearchStopped()

        titleMatchedChats.clear()
        titleMatchedMap.clear()
        memberOnlyMatches.clear()

        emitAll(false)
    }

    override fun onItemsAdded(chatWrappers: Collection<ChatWrapper>) {
        // Ignored during a search so the search results are not replaced by the full list.
        if (provider.isSearching) return
        updater.updateCount = 8
        emitAll(false)
    }

    override fun onItemsLoaded(chatWrappers: Collection<ChatWrapper>) {
        if (provider.isSearching) return
        updater.updateType = 0
        // A full load is sent as a full update; the add, update and remove callbacks send partial
        // ones.
        emitAll(true)
    }

    override fun onItemsUpdated(chatWrappers: Collection<ChatWrapper>) {
        if (provider.isSearching) return
        updater.updateCount = 4
        emitAll(false)
    }

    override fun onItemsRemoved(chatWrappers: Collection<ChatWrapper>) {
        if (provider.isSearching) return
        updater.updateCount = 12
        emitAll(false)
    }

    override fun applyFilter(filter: FilterData) {
        super.applyFilter(filter)
        if (provider.isSearching) {
            // Replays all accumulated member matches as a new search, so the listener replaces its
            // list rather than appending.
            emitSearch(memberOnlyMatches, true)
        } else {
            emitAll(false)
        }
    }

    /**
     * Fixed page size of 20.
     */
    override fun getPageSize(): Int = 20

    /**
     * Does nothing without a listener; searchKey is empty and member matches are empty.
     */
    private fun emitAll(isFullUpdate: Boolean) {
        val listener = listener ?: return
        val filter = filterData
        val updater = updater

        val chats = provider.chats.filter {
            matches(it, filter)
        }

        listener.onModeDataUpdated(
            ChatSearchState(
                filterData = filter,
                searchKey = "",
                updateBy = updater,
                chats = chats,
                memberMatchedChats = emptyList()
            ),
            isFullUpdate
        )
    }

    private fun emitSearch(members: List<ChatWrapper>, isNewSearch: Boolean) {
        val listener = listener ?: return
        val filter = filterData
        // The keyword comes from the provider, not from the onSearched argument.
        val keyword = provider.keyword
        val updater = updater

        val titleMatchedChats = titleMatchedChats.filter {
            matches(it, filter)
        }

        val memberMatchedChats = members.filter {
            matches(it, filter)
        }

        listener.onModeDataUpdated(
            ChatSearchState(
                filterData = filter,
                chats = titleMatchedChats,
                searchKey = keyword,
                memberMatchedChats = memberMatchedChats,
                updateBy = updater,
                isLoadMore = !isNewSearch
            )
        )
    }
}
