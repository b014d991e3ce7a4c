/*
 * Holds the state for a screen of archived chats and publishes it through LiveData. A local list
 * from the board repository can be filtered by name, and a server search for archived boards runs
 * by title first and then by member, filling the paged results in searchUntil. Auto-archived chats
 * are loaded separately, page by page, with a cursor. The search calls share criteria, offset and
 * the two exhausted flags, so a load-more carries on from where the last keyword search stopped.
 * Listeners registered in init are removed in onCleared.
 */
package com.belrazo.mepsdk.timeline

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belrazo.util.Log
import app.timeline.filter.SearchResults
import app.meet3.BinderInteractorImpl
import app.meet3.GlobalSearchInteractor
import app.meet3.ItemSearchService
import app.meet3.ResultListener
import app.sync.PagedChangeListener
import java.util.UUID

class ArchivedSearchViewModel : ViewModel() {

    companion object {
        private val TAG = ArchivedSearchViewModel::class.java.simpleName
    }

    /**
     * Rebuilt for each new keyword in searchArchived. It is lateinit, so any read before a first
     * search would throw; load-more avoids that only because both exhausted flags start true.
     */
    private lateinit var criteria: ItemSearchService.SearchCriteria
    /**
     * Page number sent with criteria, shared by the title and member phases. It grows by each
     * page's totalCount and goes back to 0 when a category runs out, so the next category starts
     * from its first page.
     */
    private var offset = 0
    // Both start exhausted: until a first search is made there is no next page to ask for.
    private var titleExhausted = true
    private var usersExhausted = true

    /**
     * Last keyword accepted by searchArchived. Pending callbacks compare their own keyword against
     * it to drop stale results.
     */
    var keyword: String = ""
        private set

    val searchResult = MutableLiveData<SearchResults>()

    private val adapter: ArchivedChatManager

    val loadingFirstPage = MutableLiveData<Boolean>()
    val loadingMore = MutableLiveData<Boolean>()

    /**
     * Id of the running server search; it is cancelled before a new keyword gets a fresh id.
     */
    private var searchId = ""
    private val boardRepository = BinderEventRegistry
    private val chatRepository = ListenerRegistry

    private val searchHelper = GlobalSearchInteractor()
    private val chatsLoader = BinderInteractorImpl()
    /**
     * Auto-archived paging state: an empty cursor together with hasMore true means no page has
     * been loaded yet.
     */
    private var cursor = ""
    private var hasMore = true

    /**
     * Registered on boardRepository in init. Removals are dropped from archivedItems and the list
     * is republished; updates are passed to the adapter as unarchived chats.
     */
    private val searchCallback = object : PagedChangeListener<ChatWrapper> {

        override fun onItemsRemoved(objects: Collection<ChatWrapper>) {
            archivedItems.removeAll(objects.toSet())
            filteredItems.value = archivedItems
        }

        override fun onItemsLoaded(objects: Collection<ChatWrapper>) {
            // Do nothing
        }

        override fun onItemsAdded(objects: Collection<ChatWrapper>) {
            // Do nothing
        }

        override fun onItemsUpdated(objects: Collection<ChatWrapper>) {
            adapter.onChatsUnarchived(objects)
        }
    }

    /**
     * The list that filterByTitle searches and notifyFilteredItems republishes;
     * refreshArchivedItems replaces it.
     */
    private var archivedItems = ArrayList<ChatWrapper>()
    val filteredItems = MutableLiveData<ArrayList<ChatWrapper>>(ArrayList())

    // 0 idle, 1 running, 2 done, negative values for failures
    val actionState = MutableLiveData<Int>(0)
    // Apply action to items: unarchive

    private val itemActions = BinderInteractorImpl()

    /**
     * The cursor is still empty and hasMore is true here, so the load below takes the first-page
     * path and sets loadingFirstPage.
     */
    init {
        adapter = ArchivedChatManager(chatRepository, searchResult)

        chatRepository.addListener(adapter)
        boardRepository.addListener(searchCallback)

        loadAutoArchivedChats(true)
    }

    /**
     * Publishes and returns the same list object it stores, not a copy.
     */
    fun refreshArchivedItems(): ArrayList<ChatWrapper> {
        archivedItems = boardRepository.getChatList()
        filteredItems.value = archivedItems
        return archivedItems
    }

    fun search(keyword: String, isLoadMore: Boolean) {
        if (isLoadMore) {
            searchArchivedMore(keyword)
        } else {
            searchArchived(keyword)
        }
    }

    /**
     * Case-insensitive substring match on name, so "team" matches "My Team Chat". An empty keyword
     * keeps every item, because contains("") is true.
     */
    fun filterByTitle(keyword: String) {
        val filteredList = ArrayList<ChatWrapper>()
        for (item in archivedItems) {
            if (item.name.lowercase().contains(keyword.lowercase())) {
                filteredList.add(item)
            }
        }
        filteredItems.value = ArrayList(filteredList)
    }

    /**
     * A repeated keyword is ignored. An empty one shows all chats through the adapter and clears
     * both loading flags without calling the server.
     */
    private fun searchArchived(newKeyword: String) {
        if (keyword == newKeyword) {
            return
        }
        keyword = newKeyword
        if (keyword.isEmpty()) {
            adapter.showAllChats()
            loadingFirstPage.value = false
            loadingMore.value = false
            return
        }
        Log.d(TAG, "searchArchived, keyword=$keyword")
        // Both categories are opened again and paging restarts at title page 0 for the new
        // keyword.
        titleExhausted = false
        usersExhausted = false
        offset = 0
        if (searchId.isNotEmpty()) {
            searchHelper.cancelSearch(searchId)
        }
        searchId = UUID.randomUUID().toString()

        criteria = ItemSearchService.SearchCriteria(searchId)
        criteria.withKeyword(keyword)
            .withDataSource("archived_boards")

        // Always search local
        adapter.searchByTitle(keyword)

        // Captures newKeyword and compares it with the keyword field when a callback runs, so
        // results are dropped once a later search has changed the keyword.
        val isKeywordChanged = {
            newKeyword != keyword
        }
        val callback = object : ResultListener<Pair<List<ChatWrapper>, List<ChatWrapper>>> {
            override fun onSuccess(serverSearched: Pair<List<ChatWrapper>, List<ChatWrapper>>) {
                if (!isKeywordChanged()) {
                    Log.d(TAG, "searchArchived, server searched: title - ${serverSearched.first.size}, users - ${serverSearched.second.size}")
                    loadingFirstPage.value = false
                    // isFullUpdate true marks a first page that replaces earlier results;
                    // load-more sends false.
                    searchResult.value = SearchResults(keyword = newKeyword, titleMatchedChats = serverSearched.first, memberMatchedChats = serverSearched.second, isFullUpdate = true)
                }
            }

            override fun onError2(code: Int, msg: String?) {
                loadingFirstPage.value = false
            }
        }

        // Search server
        Log.d(TAG, "searchArchived, server search...")
        loadingFirstPage.value = true

        // Aims for 20 matches on the first page.
        searchUntil(20, isKeywordChanged, callback)
    }

    /**
     * Reuses the criteria, offset and exhausted flags left by the previous call, so it only makes
     * sense after searchArchived with the same keyword.
     */
    private fun searchArchivedMore(searchKeyword: String) {
        if (titleExhausted && usersExhausted) {
            Log.w(TAG, "searchArchivedMore canceled: both title and users are already searched to the end")
            return
        }
        val isKeywordChanged = {
            searchKeyword != keyword
        }
        // Cleared in both callbacks, also when the keyword has moved on and the page is dropped.
        loadingMore.value = true

        val callback = object : ResultListener<Pair<List<ChatWrapper>, List<ChatWrapper>>> {
            override fun onSuccess(serverSearched: Pair<List<ChatWrapper>, List<ChatWrapper>>) {
                loadingMore.value = false
                if (!isKeywordChanged()) {
                    Log.d(TAG, "searchArchivedMore, server searched: title - ${serverSearched.first.size}, users - ${serverSearched.second.size}")

                    searchResult.value = SearchResults(keyword = searchKeyword, titleMatchedChats = serverSearched.first, memberMatchedChats = serverSearched.second, isFullUpdate = false)
                }
            }

            override fun onError2(code: Int, msg: String?) {
                loadingMore.value = false
            }
        }

        Log.d(TAG, "searchArchivedMore, server search...")
        searchUntil(20, isKeywordChanged, callback)
    }

    /**
     * Keeps requesting pages until there are at least count title matches, or count title and
     * member matches combined, or both categories run out. Each path ends in another request or
     * one call to callback.onSuccess. Errors and aborts also report the partial totals through
     * onSuccess, so onError2 of the callback is never reached from here. If both flags are already
     * set, no request is sent and the callback is never called.
     */
    private fun searchUntil(count: Int,
                            isKeywordChanged: () -> Boolean,
                            callback: ResultListener<Pair<List<ChatWrapper>, List<ChatWrapper>>>) {
        val total1 = ArrayList<ChatWrapper>()
        val total2 = ArrayList<ChatWrapper>()

        // Asks for twice the shortfall, never less than 20: count 20 gives 40.
        var pageSize = 20.coerceAtLeast(count * 2)

        val usersListener = object : ResultListener<ItemSearchService.SearchResult> {
            override fun onSuccess(result: ItemSearchService.SearchResult) {
                if (!isKeywordChanged()) {
                    val resolved = adapter.resolveMemberMatches(result.items)
                    Log.d(TAG, "searchUntil, users searched: $pageSize requested, ${result.totalCount} searched, ${resolved.size} new added")
                    total2.addAll(resolved)
                    // A page shorter than requested is the last one: if 40 are requested and 25
                    // come back, users are exhausted and offset is reset.
                    if (result.totalCount < pageSize) {
                        usersExhausted = true
                        offset = 0
                    } else {
                        offset += result.totalCount
                    }

                    // The shortfall counts both lists. With 5 title and 8 member matches, (20 -
                    // 13) * 2 = 14, which the floor raises to 20.
                    if (!usersExhausted && (total1.size + total2.size) < count) {
                        // Keep searching users
                        pageSize = 20.coerceAtLeast((count - total1.size - total2.size) * 2)
                        criteria.withPageNumber(offset).withPageSize(pageSize)
                        searchHelper.searchItems(criteria, this)
                    } else {
                        callback.onSuccess(Pair(total1, total2))
                    }
                } else {
                    Log.d(TAG, "searchUntil, searching users aborted")
                    callback.onSuccess(Pair(total1, total2))
                }
            }

            override fun onError2(code: Int, msg: String?) {
                Log.d(TAG, "searchUntil, searching users error: code=$code, msg=$msg")
                callback.onSuccess(Pair(total1, total2))
            }
        }

        val titleListener = object : ResultListener<ItemSearchService.SearchResult> {
            override fun onSuccess(result: ItemSearchService.SearchResult) {
                if (!isKeywordChanged()) {
                    val resolved = adapter.resolveTitleMatches(result.items)
                    Log.d(TAG, "searchUntil, title searched: $pageSize requested, ${result.totalCount} searched, ${resolved.size} new added")
                    total1.addAll(resolved)
                    // Same end-of-data rule as the member listener, applied to title pages.
                    if (result.totalCount < pageSize) {
                        titleExhausted = true
                        offset = 0
                    } else {
                        offset += result.totalCount
                    }
                    // Only title matches are counted here. Once count is reached the member phase
                    // is not started in this call, and a later load-more goes on with titles while
                    // titleExhausted is false.
                    if (total1.size < count) {
                        pageSize = 20.coerceAtLeast((count - total1.size) * 2)
                        criteria.withPageNumber(offset).withPageSize(pageSize)
                        if (!titleExhausted) {
                            // Keep searching title
                            searchHelper.searchItems(criteria, this)
                        } else {
                            // Search users instead
                            criteria.withCategory("member")
                            searchHelper.searchItems(criteria, usersListener)
                        }
                    } else {
                        callback.onSuccess(Pair(total1, total2))
                    }
                } else {
                    Log.d(TAG, "searchUntil, searching title aborted")
                    callback.onSuccess(Pair(total1, total2))
                }
            }

            override fun onError2(code: Int, msg: String?) {
                Log.d(TAG, "searchUntil, searching title error: code=$code, msg=$msg")
                callback.onSuccess(Pair(total1, total2))
            }
        }

        // The first request goes to titles unless they are exhausted, else to members; the
        // category is set on the shared criteria.
        criteria.withPageNumber(offset).withPageSize(pageSize)
        if (!titleExhausted) {
            criteria.withCategory("board_name")
            Log.d(TAG, "searchUntil, searching title...")
            searchHelper.searchItems(criteria, titleListener)
        } else if (!usersExhausted) {
            criteria.withCategory("member")
            Log.d(TAG, "searchUntil, searching users...")
            searchHelper.searchItems(criteria, usersListener)
        }
    }

    override fun onCleared() {
        chatRepository.removeListener(adapter)
        boardRepository.removeListener(searchCallback)
    }

    /**
     * A refresh with nothing loaded yet fetches the first page. A refresh after data has loaded
     * only calls the adapter with an empty list and full-update true, without a server call. A
     * non-refresh call fetches the next page only while hasMore is true.
     */
    fun loadAutoArchivedChats(refresh: Boolean) {
        // True only before any successful load, since a success sets the cursor or clears hasMore.
        val isFirstPage = cursor.isEmpty() && hasMore

        if (refresh) {
            if (isFirstPage) {
                Log.d(TAG, "loadAutoArchivedChats, full update with first page")
                loadingFirstPage.value = true
            } else {
                Log.d(TAG, "loadAutoArchivedChats, refresh")
                adapter.addAutoArchived(emptyList(), true)
                return
            }
        } else {
            if (hasMore) {
                Log.d(TAG, "loadAutoArchivedChats, incremental update")
                loadingMore.value = true
            } else {
                Log.d(TAG, "loadAutoArchivedChats canceled, no more data")
                return
            }
        }

        // Requests up to 100 items per page, starting from the current cursor.
        chatsLoader.readAutoArchivedBinders2(cursor, 100, object : ResultListener<ItemSearchService.SearchResult> {

            override fun onSuccess(result: ItemSearchService.SearchResult) {
                Log.d(TAG, "loadAutoArchivedChats success, item size=${result.items.size}")
                if (isFirstPage) {
                    loadingFirstPage.value = false
                } else {
                    loadingMore.value = false
                }
                // A null or empty cursor from the server ends paging; the cursor is stored as
                // empty in that case.
                hasMore = !result.cursor.isNullOrEmpty()
                cursor = result.cursor ?: ""
                adapter.addAutoArchived(result.items, isFirstPage)
            }

            override fun onError2(code: Int, msg: String?) {
                Log.d(TAG, "load auto archived chats error, first=${isFirstPage}, code=$code, msg=$msg")

                if (isFirstPage) {
                    loadingFirstPage.value = false
                } else {
                    loadingMore.value = false
                }
            }
        })
    }

    /**
     * actionState is 1 while running, 2 when every id succeeded, -3 when only some did, -2 for
     * error code 3000 and -1 for any other error.
     */
    fun unarchiveItems(itemIds: List<String>) {
        actionState.value = 1
        itemActions.filterIds(itemIds, false, object : ResultListener<List<String>> {
            override fun onSuccess(successItemIds: List<String>) {
                if (successItemIds.size == itemIds.size) {
                    actionState.value = 2
                } else {
                    // Only some of the items were done
                    actionState.value = -3
                }
            }

            override fun onError2(code: Int, msg: String?) {
                val state = if (code == 3000) {
                    -2
                } else {
                    -1
                }
                actionState.value = state
            }
        })
    }

    /**
     * Returns the state to idle so the next action's result can be seen.
     */
    fun clearActionState() {
        actionState.value = 0
    }

    /**
     * Republishes the whole list, which undoes any filterByTitle result.
     */
    fun notifyFilteredItems() {
        filteredItems.value = archivedItems
    }
}
