package com.belrazo.mepsdk.timeline

import app.meet3.ItemSearchService
import app.model.UserBinder
import app.sync.PagedChangeListener
import session.ServiceLocator

/**
 * The timeline's chats and its current member search: chat changes from the chat list and the
 * search results are handed to the presenter of the list mode.
 */
class ChatWrapperProvider(private val chatList: ChatListManager) : PagedChangeListener<ChatWrapper> {
    private var listener: ChatListModePresenter? = null

    var keyword: String = ""
        private set

    val isSearching: Boolean
        get() = keyword.isNotEmpty()

    val chats: List<ChatWrapper>
        get() = chatList.getChatList()

    fun setListener(listener: ChatListModePresenter?) {
        this.listener = listener
        listener?.onItemsLoaded(chats)
    }

    /** A page of member-search results; a new search replaces the earlier pages. */
    fun search(keyword: String, items: List<ItemSearchService.BoardItem>?, isNewSearch: Boolean) {
        this.keyword = keyword
        val matched = items.orEmpty().map { item ->
            val binder = UserBinder(ServiceLocator.get().userId, item.userBoardId)
            ChatWrapper.from(binder, false).apply {
                selectedConversations = binder.board.members
            }
        }
        listener?.onSearched(keyword, matched, isNewSearch)
    }

    fun clearSearch() {
        keyword = ""
        listener?.onSearchStopped()
    }

    override fun onItemsLoaded(loadedItems: Collection<ChatWrapper>) {
        listener?.onItemsLoaded(loadedItems)
    }

    override fun onItemsAdded(addedItems: Collection<ChatWrapper>) {
        listener?.onItemsAdded(addedItems)
    }

    override fun onItemsUpdated(updatedItems: Collection<ChatWrapper>) {
        listener?.onItemsUpdated(updatedItems)
    }

    override fun onItemsRemoved(removedItems: Collection<ChatWrapper>) {
        listener?.onItemsRemoved(removedItems)
    }
}
