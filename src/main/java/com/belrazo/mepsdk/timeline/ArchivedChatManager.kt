/*
 * Keeps the archived chat list in two insertion-ordered maps: manually archived chats, fed in
 * through the paged change callbacks, and auto-archived chats, built from board items. Each add,
 * update or remove callback changes the maps. Unless a keyword is set, it then publishes the
 * manual chats followed by the auto-archived ones to the shared LiveData. While the keyword is
 * non-empty, two further maps hold the title and member search hits. Unarchiving removes a chat
 * from all four maps and republishes whichever view is active. LiveData.setValue must run on the
 * main thread, so every publishing method here must be called there.
 */
package com.belrazo.mepsdk.timeline

import androidx.lifecycle.MutableLiveData
import app.meet3.ItemSearchService.BoardItem
import app.sync.PagedChangeListener
import app.timeline.filter.SearchResults
import com.belrazo.util.Log
import app.model.UserBinder
import session.ServiceLocator
import java.util.LinkedHashMap

class ArchivedChatManager(
    private val manualArchivedRepository: ChatListManager,
    private val archivedData: MutableLiveData<SearchResults>
) : PagedChangeListener<ChatWrapper> {

    companion object {
        private val TAG = ArchivedChatManager::class.java.simpleName
    }

    /**
     * Keyed by chat id; the insertion order is the order in which chats are published.
     */
    private val manualArchivedChatMap: LinkedHashMap<String, ChatWrapper> = LinkedHashMap()
    /**
     * Filled in addAutoArchived under each board item's boardId; cleared on every full load.
     */
    private val autoArchivedChatMap: LinkedHashMap<String, ChatWrapper> = LinkedHashMap()

    /**
     * An empty string means no search is active; isSearching() tests only this.
     */
    private var keyword: String = ""
    private val titleMatchedMap: LinkedHashMap<String, ChatWrapper> = LinkedHashMap()
    private val memberMatchedMap: LinkedHashMap<String, ChatWrapper> = LinkedHashMap()

    /**
     * Skips items whose boardId is already a title match, reuses the manual archived wrapper when
     * one exists, and otherwise builds a new one. It then sets the wrapper's selectedConversations
     * to the board's members plus teams. A reused manual wrapper is changed in place.
     */
    fun resolveMemberMatches(items: List<BoardItem>): List<ChatWrapper> {
        // Chats already matched by title are skipped
        val notExistItems = items.filter { !titleMatchedMap.containsKey(it.boardId) }

        return notExistItems.map { item ->
            val binder = UserBinder(ServiceLocator.get().userId, item.userBoardId)
            val chat = manualArchivedChatMap[item.boardId] ?: ChatWrapper.from(binder, false)
            chat.selectedConversations = binder.board.members + binder.board.teams
            return@map chat
        }.also {
            it.forEach { memberMatchedMap[it.id] = it }
        }
    }

    /**
     * Each returned chat is recorded as a title match, so calling again with the same items
     * returns nothing. For example, passing board b1 twice yields [chat] and then [].
     */
    fun resolveTitleMatches(items: List<BoardItem>): List<ChatWrapper> {
        val notExistItems = items.filter { !titleMatchedMap.containsKey(it.boardId) }

        return notExistItems.map { item ->
            val binder = UserBinder(ServiceLocator.get().userId, item.userBoardId)
            val chat = manualArchivedChatMap[item.boardId] ?: ChatWrapper.from(binder, false)
            return@map chat
        }.also {
            it.forEach { titleMatchedMap[it.id] = it }
        }
    }

    /**
     * A full reload replaces the manual map and also empties the auto map; it publishes nothing
     * itself.
     */
    override fun onItemsLoaded(chatWrappers: Collection<ChatWrapper>) {
        Log.d(TAG, "manual archived init, size=${chatWrappers.size}")

        manualArchivedChatMap.clear()
        autoArchivedChatMap.clear()

        chatWrappers.forEach {
            manualArchivedChatMap[it.id] = it
        }
    }

    /**
     * Upserts by id: an existing id keeps its place in the LinkedHashMap, and a new id is appended
     * at the end.
     */
    override fun onItemsAdded(chatWrappers: Collection<ChatWrapper>) {
        Log.d(TAG, "manual archived updated, size=${chatWrappers.size}")

        chatWrappers.forEach {
            manualArchivedChatMap[it.id] = it
        }

        if (isSearching()) return

        val result = listOf(
            manualArchivedChatMap.values,
            autoArchivedChatMap.values
        ).asSequence().flatten().toList()
        archivedData.setValue(
            SearchResults(
                result
            )
        )
    }

    /**
     * Removing the id from the auto map keeps a chat from being listed twice once it is manually
     * archived.
     */
    override fun onItemsUpdated(chatWrappers: Collection<ChatWrapper>) {
        Log.d(TAG, "manual archived created, size=${chatWrappers.size}")

        chatWrappers.forEach {
            manualArchivedChatMap[it.id] = it
            autoArchivedChatMap.remove(it.id)
        }
        if (isSearching()) return

        val result = listOf(
            manualArchivedChatMap.values,
            autoArchivedChatMap.values
        ).asSequence().flatten().toList()
        archivedData.setValue(
            SearchResults(
                result
            )
        )
    }

    override fun onItemsRemoved(chatWrappers: Collection<ChatWrapper>) {
        Log.d(TAG, "manual archived deleted, size=${chatWrappers.size}")

        chatWrappers.forEach {
            manualArchivedChatMap.remove(it.id)
        }

        if (isSearching()) return

        val result = listOf(
            manualArchivedChatMap.values,
            autoArchivedChatMap.values
        ).asSequence().flatten().toList()
        archivedData.setValue(
            SearchResults(
                result
            )
        )
    }

    /**
     * Items already manually archived are skipped; each remaining item is wrapped and stored in
     * the auto map.
     */
    fun addAutoArchived(items: List<BoardItem>, isSearching: Boolean) {
        val result = items.filter {
            !manualArchivedChatMap.containsKey(it.boardId)
        }.map {
            ChatWrapper.from(
                UserBinder(ServiceLocator.get().userId, it.userBoardId),
                false
            ).also { chat ->
                autoArchivedChatMap[it.boardId] = chat
            }
        }
        // When the flag is true, the whole combined list is published; otherwise only the new
        // wrappers are published, marked as a partial update so the observer can add them.
        val module = if (isSearching) {
            val list = listOf(
                manualArchivedChatMap.values,
                autoArchivedChatMap.values
            )
            SearchResults(
                list.asSequence().flatten().toList()
            )
        } else {
            SearchResults(
                result,
                isFullUpdate = false
            )
        }
        archivedData.setValue(module)
    }

    /**
     * Stores the keyword and clears both match maps, so the returned list is empty. The maps are
     * filled afterwards by resolveTitleMatches and resolveMemberMatches.
     */
    fun searchByTitle(keyword: String): List<ChatWrapper> {
        titleMatchedMap.clear()
        memberMatchedMap.clear()

        this.keyword = keyword

        return titleMatchedMap.values.toList()

    }

    fun showAllChats() {
        keyword = ""
        titleMatchedMap.clear()
        memberMatchedMap.clear()

        // The manual part comes from the repository's getChatList(), not from
        // manualArchivedChatMap.
        val result = listOf(
            manualArchivedRepository.getChatList(),
            autoArchivedChatMap.values
        ).flatten()
        archivedData.setValue(
            SearchResults(
                result,
                isFullUpdate = true
            )
        )
    }

    /**
     * Publishes only if something visible changed. If an id is not held in any map, nothing is
     * emitted.
     */
    fun onChatsUnarchived(chatWrappers: Collection<ChatWrapper>) {
        Log.d(TAG, "onUnarchivedCreated, size=${chatWrappers.size}")

        var isChatsChanged = false
        var isSearchedChatsChanged = false

        chatWrappers.forEach {
            val id = it.id
            if (manualArchivedChatMap.remove(id) != null) {
                isChatsChanged = true
            }
            if (autoArchivedChatMap.remove(id) != null) {
                isChatsChanged = true
            }
            val titleMatchRemoved = titleMatchedMap.remove(id) != null
            val memberMatchRemoved = memberMatchedMap.remove(id) != null
            isSearchedChatsChanged =
                isSearchedChatsChanged || titleMatchRemoved || memberMatchRemoved
        }

        // While searching, a change to the archive maps alone does not publish; only the loss of a
        // title or member match does.
        if (isSearching()) {
            if (isSearchedChatsChanged) {
                val module = SearchResults(
                    keyword = keyword,
                    titleMatchedChats = titleMatchedMap.values.toList(),
                    memberMatchedChats = memberMatchedMap.values.toList(),
                    isFullUpdate = true
                )
                archivedData.setValue(module)
            }
        } else {
            if (isChatsChanged) {
                val chats = listOf(
                    manualArchivedChatMap.values,
                    autoArchivedChatMap.values
                ).asSequence().flatten().toList()
                archivedData.setValue(
                    SearchResults(
                        chats,
                        isFullUpdate = true
                    )
                )
            }
        }
    }

    private fun isSearching() = keyword.isNotEmpty()
}
