/*
 * Keeps a sorted list of type-100 binders in the current archive mode, in sync with the binder
 * index through a listener, and combines it with paged server search results for the flows view.
 * initManager must run before attach, detachView or destroy, because they use the lateinit
 * manager. Index callbacks add, replace or drop binders, re-sort them newest first and push the
 * list to the view. A search filters local flows by title, then asks the server for member items
 * page by page, dropping boards already matched locally, until enough results are collected; both
 * groups go to the view together.
 */
package app.actions

import app.meet3.GlobalSearchInteractor
import app.meet3.ItemSearchService
import app.meet3.ResultListener
import app.model.UserBinder
import app.sync.PagedChangeListener
import app.sync.SessionManager
import app.sync.UnreadBinderIndex
import app.util4.BoardMeetUtil
import com.belrazo.util.Log
import java.util.UUID
import session.ServiceLocator

class FlowListPresenter : FlowsPresenter {

    private var view: FlowsView? = null

    private lateinit var manager: UnreadBinderIndex

    private val searchApi: GlobalSearchInteractor? = GlobalSearchInteractor()

    /**
     * When true only archived binders are kept and searched, otherwise only non-archived ones;
     * changing it does not re-filter binders already held.
     */
    private var archived = false

    /**
     * Passed to the search as the page number and advanced by each response's totalCount.
     */
    private var offset = 0

    private var criteriaId = ""

    private lateinit var criteria: ItemSearchService.SearchCriteria

    /**
     * Set just before loadFlows calls itself for another page, so that call keeps loadedFlows,
     * offset and criteria instead of starting over.
     */
    private var restartPending = false

    /**
     * Server search results built by toFlowList, shown as the second group next to the local title
     * matches.
     */
    private val loadedFlows: MutableList<UserBinder> = mutableListOf<UserBinder>()
    /**
     * Binders from the index after validity and archive filtering, kept sorted by sortFlows.
     */
    private val flows: MutableList<UserBinder> = mutableListOf<UserBinder>()

    private val conversationListener = FlowListener()

    private fun matchesArchived(flow: UserBinder): Boolean {
        return if (!archived) {
            !flow.isArchive
        } else {
            flow.isArchive
        }
    }

    private fun isValidFlow(binder: UserBinder): Boolean {
        return binder.isBoardType100
    }

    private inner class FlowListener : PagedChangeListener<UserBinder> {
        override fun onItemsAdded(items: MutableCollection<UserBinder>?) {
            if (items == null) return
            // Equal entries are removed before the filtered ones are re-added, so an item that no
            // longer passes the filters drops out and a still-valid one is not listed twice.
            val flowsRemoved = flows.removeAll(items)
            val itemsToAdd = items.filter { isValidFlow(it) && matchesArchived(it) }
            val flowsAdded = flows.addAll(itemsToAdd)
            if (flowsAdded || flowsRemoved) sortFlows()
        }

        override fun onItemsLoaded(items: MutableCollection<UserBinder>?) {
            if (items == null) return
            // A full load replaces the list; if nothing passes the filters, no sort runs and the
            // view is not updated.
            flows.clear()
            val filteredItems = items.filter { isValidFlow(it) && matchesArchived(it) }
            if (flows.addAll(filteredItems)) sortFlows()
        }

        override fun onItemsUpdated(items: MutableCollection<UserBinder>?) {
            if (items == null) return
            val flowsRemoved = flows.removeAll(items)
            val filteredItems = items.filter { isValidFlow(it) && matchesArchived(it) }
            val flowsAdded = flows.addAll(filteredItems)
            if (flowsAdded || flowsRemoved) sortFlows()
        }

        override fun onItemsRemoved(items: MutableCollection<UserBinder>?) {
            if (items == null) return
            if (flows.removeAll(items)) sortFlows()
        }
    }

    /**
     * For each search item whose boardId matches a held flow, builds a new binder holding the
     * item's userBoardId and the current user id; items with no matching flow are dropped. The
     * result is never null, only possibly empty.
     */
    private fun toFlowList(items: List<ItemSearchService.BoardItem>?): MutableList<UserBinder>? {
        val binders: MutableList<UserBinder> = mutableListOf<UserBinder>()
        if (!items.isNullOrEmpty()) {
            for (item in items) {
                for (flow in flows) {
                    if (item.boardId == flow.boardId) {
                        val binder: UserBinder = UserBinder()
                        binder.id = item.userBoardId
                        binder.setOrgId(ServiceLocator.getInstance().userId)
                        binders.add(binder)
                        break
                    }
                }
            }
        }
        return binders
    }

    private class FlowSortComparator : Comparator<UserBinder> {
        override fun compare(o1: UserBinder?, o2: UserBinder?): Int {
            // Arguments are swapped to sort by display time descending: times 5 and 9 put the 9
            // binder first.
            return compareValues(BoardMeetUtil.getDisplayTime(o2), BoardMeetUtil.getDisplayTime(o1))
        }
    }

    /**
     * Case-insensitive substring match on the display title; an empty keyword matches every flow.
     */
    private fun filterFlows(keywords: String): MutableList<UserBinder> {
        val matchedFlows: MutableList<UserBinder> = mutableListOf()
        for (flow in flows) {
            val flowTitle = BoardMeetUtil.getDisplayTitle(flow).lowercase()
            val lowercaseKeywords = keywords.lowercase()
            if(flowTitle.contains(lowercaseKeywords)) {
                matchedFlows.add(flow)
            }
        }
        return matchedFlows
    }

    /**
     * Caching is switched on for each binder only while the comparator runs, then turned off
     * again, and the view always receives the list afterwards.
     */
    private fun sortFlows() {
        for (flow in flows) {
            flow.setCacheEnabled(true)
        }

        if (flows.size > 1) {
            flows.sortWith(FlowSortComparator())
        }

        for (flow in flows) {
            flow.setCacheEnabled(false)
        }

        view?.addFlows(flows)
    }


    /**
     * Re-runs only the local title filter and removes already-loaded search results whose board
     * matches a local hit, so no board shows in both groups; the server is not queried.
     */
    override fun reloadWithQuery(keyWords: String) {
        val matchedFlow = filterFlows(keyWords)
        val filteredItems = loadedFlows.toMutableList()
        val iterator = filteredItems.iterator()
        while (iterator.hasNext()) {
            val flow = iterator.next()
            for (item in matchedFlow) {
                if (flow.boardId == item.boardId) {
                    iterator.remove()
                }
            }
        }
        view?.showFlowsAndMembers(matchedFlow, filteredItems)
    }


    /**
     * A first call must pass append = false, since criteria is only created on that path. A fresh
     * search cancels the previous criteria id, resets the offset and clears earlier results.
     */
    override fun loadFlows(keyWords: String, append: Boolean) {
        if (searchApi == null) {
            return
        }

        if (!restartPending) {
            if (!append) {
                loadedFlows.clear()
            }
        }

        val matchedFlows = filterFlows(keyWords)

        // Retries and appends reuse the existing criteria so the same search id keeps paging.
        if (!append && !restartPending) {
            offset = 0
            searchApi.cancelSearch(criteriaId)
            criteriaId = UUID.randomUUID().toString()
            criteria = ItemSearchService.SearchCriteria(criteriaId).withCategory("member")
        }
        restartPending = false

        if (archived) {
            criteria.withDataSource("archived_boards")
        }
        criteria.withKeyword(keyWords).withPageNumber(offset).withPageSize(PAGE_SIZE)

        searchApi.searchItems(criteria, object : ResultListener<ItemSearchService.SearchResult> {
            override fun onSuccess(response: ItemSearchService.SearchResult?) {
                if (response == null) return
                // e.g. a response with totalCount 20 moves offset from 0 to 20 for the next
                // request.
                offset += response.totalCount
                val matchedItems = response.items
                val filteredList = matchedItems.filter {
                    // Only items whose board is known to the binder index and is type 100 are
                    // kept.
                    val binder = SessionManager.getInstance().binderManager.getBinder(it.boardId)
                    binder != null && isValidFlow(binder)
                }

                @Suppress("NAME_SHADOWING")
                val filteredItems = filteredList.toMutableList()

                Log.d(
                    "YourFlowsPresenter",
                    "items is empty={},response.count={}",
                    filteredItems.isEmpty(),
                    response.totalCount
                )

                // Drops server items whose board already appears among the local title matches.
                val iterator = filteredItems.iterator()
                while (iterator.hasNext()) {
                    val filteredItem = iterator.next()
                    for (flow in matchedFlows) {
                        if (filteredItem.boardId == flow.boardId) {
                            iterator.remove()
                            break
                        }
                    }
                }

                val binders = toFlowList(filteredItems)
                if (binders != null) {
                    loadedFlows.addAll(binders)
                }

                // Fetch the next page until a full page is collected or the server reports no results
                if (!loadedFlows.isNotEmpty() || loadedFlows.size < PAGE_SIZE
                    || !filteredItems.isNotEmpty()
                ) {
                    // e.g. 12 results collected so far with a response totalCount of 30 triggers
                    // another request that adds to those 12; a totalCount of 0 stops paging and
                    // shows what was gathered.
                    if (response.totalCount > 0) {
                        restartPending = true
                        loadFlows(keyWords, append)
                        return
                    }
                }
                view?.showFlowsAndMembers(matchedFlows, loadedFlows)
            }

            override fun onError2(errorCode: Int, errorMessage: String) {
                // On failure nothing is shown; the view is asked to schedule a later refresh.
                view?.scheduleQueryRefresh()
            }
        })
    }

    /**
     * Same effect as destroy: the view is dropped and index updates stop reaching this presenter.
     */
    override fun detachView() {
        view = null
        manager.removeListener(conversationListener)
    }

    override fun attach(view: FlowsView) {
        this.view = view
        manager.addListener(conversationListener)
    }

    override fun destroy() {
        view = null
        manager.removeListener(conversationListener)
    }

    /**
     * Affects later index callbacks and searches only.
     */
    override fun setArchivedMode(archived: Boolean) {
        this.archived = archived
    }

    companion object {
        private const val PAGE_SIZE = 20
    }

    /**
     * Must run first; attach, detachView and destroy use this index.
     */
    override fun initManager(v: Void?) {
        manager = SessionManager.getInstance().binderManager
    }
}
