/*
 * Loads three lists of actions (your turn, pending and completed) from paged repositories, turns
 * their board items into ActionEntity rows, and hands the lists to the callback stored by init.
 * Each retrieve returns a first page at once and also registers a listener. Each time a page
 * arrives, the listener replaces that list with the page's items. It keeps calling loadMore on the
 * same repo while the list holds 50 or fewer items and more pages exist, and notifies the callback
 * once that chain ends. reorder turns numeric filter codes into filtered repos, and filterApplied
 * then makes paging use those repos.
 */
package app.action

import app.meet3.ItemSearchService
import app.meet3.ResultListener
import app.model.BinderEntity
import app.model.Board
import app.model.BinderTransaction
import app.model.SignDocument
import app.model.WorkflowTask
import app.overview.adapter.Pager
import app.overview.adapter.RepoFactory
import session.SortType
import app.util2.StringUtil
import com.belrazo.util.Log
import kotlin.jvm.internal.Ref.BooleanRef

class OverviewActionsInteractorImpl : ActionsInteractor {

    /**
     * Default repos, read whenever filterApplied is false; reorder never replaces them.
     */
    private val pendingActionsRepo = RepoFactory.getPendingRepo()
    private val yourTurnActionsRepo = RepoFactory.getYourTurnRepo()
    private val completedActionsRepo = RepoFactory.getCompletedESignRepo()
    /**
     * Assigned only by reorder with yourTurn true, so it must be set before onNextPage(false) runs
     * while filterApplied is true.
     */
    private lateinit var pendingFilterRepo: Pager
    /**
     * Each hasMore flag holds whatever the latest synchronous result or listener page for that
     * list reported.
     */
    private var completedHasMore: Boolean = false
    private var yourTurnRequested: Boolean = false
    /**
     * lateinit, so init must run before any page result reaches notifyCallback.
     */
    private lateinit var callback: ActionsInteractor.ActionsCallback
    /**
     * Raw board items of the latest page per list; completedEntries also decides the hasCompleted
     * flag in notifyCallback.
     */
    private val yourTurnEntries = ArrayList<ItemSearchService.BoardItem>()
    private val pendingEntries = ArrayList<ItemSearchService.BoardItem>()
    private val completedEntries = ArrayList<ItemSearchService.BoardItem>()
    /**
     * Filtered ActionEntity rows built from the entries above; these are the lists sent to the
     * callback.
     */
    private val yourTurnItems = ArrayList<ActionEntity>()
    private val pendingItems = ArrayList<ActionEntity>()
    private val completedItems = ArrayList<ActionEntity>()
    /**
     * True after reorder, false after loadActions or onLoadAll; it selects the filtered repos in
     * onNextPage and loadMoreCompleted and forces hasCompleted true.
     */
    private var filterApplied: Boolean = false
    /**
     * Shared by the your-turn and completed filters, so the latest reorder call decides which one
     * paging reads.
     */
    private lateinit var filterRepo: Pager
    private var pendingHasMore: Boolean = false
    private var yourTurnHasMore: Boolean = false

    override fun setSortType(sortType: SortType) {
    }

    override fun setSortTypeSilently(sortType: SortType) {
    }

    override fun cleanup() {
    }

    /**
     * The board argument is ignored; only the callback is kept.
     */
    override fun init(board: Board?, callback: ActionsInteractor.ActionsCallback) {
        this.callback = callback
    }

    override fun loadActions() {
        filterApplied = false
        retrieveData(false)
    }

    /**
     * The page returned at once fills pendingHasMore and is given back to retrieveData. The
     * listener handles pages that arrive later and may start a loadMore chain.
     */
    private fun retrievePendingActions(repo: Pager): List<ItemSearchService.BoardItem> {
        val result = repo.retrieve(object : ResultListener<Pager.Page> {
            override fun onError2(errorCode: Int, errorMessage: String?) {
            }

            override fun onSuccess(data: Pager.Page?) {
                data ?: return
                Log.d(TAG, "retrievePendingActions ... hasMore=${data.hasMore} size=${data.items.size}")
                pendingHasMore = data.hasMore
                updatePendingItems(data.items);
                // For example, 40 kept items with hasMore true trigger another loadMore, while 60
                // items, or any count once hasMore is false, end the chain with a notification.
                if (pendingItems.size <= ITEMS_PER_PAGE && data.hasMore) {
                    loadMorePendingActions(repo)
                } else {
                    notifyCallback(false)
                }
            }
        });
        // Runs after retrieve returns, so a listener call made during retrieve is overwritten by
        // this flag.
        pendingHasMore = result.hasMore
        return result.items
    }

    /**
     * Same flow as retrievePendingActions, but it feeds the your-turn list and flag.
     */
    private fun retrieveYourTurnActions(yourTurnRepo: Pager): List<ItemSearchService.BoardItem> {
        Log.d(TAG, "retrieveYourTurnActions ...")
        val result = yourTurnRepo.retrieve(object : ResultListener<Pager.Page> {
            override fun onError2(errorCode: Int, errorMessage: String?) {
            }

            override fun onSuccess(data: Pager.Page?) {
                data ?: return
                Log.d(TAG, "retrieveYourTurnActions ...hasMore=${data.hasMore}, size=${data.items.size}")
                yourTurnHasMore = data.hasMore
                updateYourTurnItems(data.items);

                if (yourTurnItems.size <= ITEMS_PER_PAGE && data.hasMore) {
                    loadMoreYourTurnActions(yourTurnRepo)
                } else {
                    notifyCallback(false)
                }
            }
        });
        yourTurnHasMore = result.hasMore
        return result.items
    }

    /**
     * With false it rebuilds all three lists and sends onActionsLoaded once. With true it rebuilds
     * only the completed list and sends onActionsUpdated.
     */
    private fun retrieveData(isCompleted: Boolean) {
        if (!isCompleted) {
            Log.d(TAG, "retrieveData ...")
            updateYourTurnItems(retrieveYourTurnActions(yourTurnActionsRepo))
            updatePendingItems(retrievePendingActions(pendingActionsRepo))
            // Completed is fetched before notifying because the hasCompleted flag passed to
            // onActionsLoaded is read from completedEntries.
            updateCompletedItems(retrieveCompletedActions(completedActionsRepo))
            notifyCallback(false);
        } else {
            Log.d(TAG, "retrieve completed data ...")
            updateCompletedItems(retrieveCompletedActions(completedActionsRepo))
            notifyCallback(true)
        }
    }

    /**
     * Pages the filtered repo when reorder has run, otherwise the default repo for that list.
     */
    override fun onNextPage(isYourTurn: Boolean) {
        if (isYourTurn) {
            if (filterApplied) {
                loadMoreYourTurnActions(filterRepo)
            } else {
                loadMoreYourTurnActions(yourTurnActionsRepo)
            }
        } else {
            if (filterApplied) {
                loadMorePendingActions(pendingFilterRepo)
            } else {
                loadMorePendingActions(pendingActionsRepo)
            }
        }
    }

    override fun loadMoreCompleted() {
        if (filterApplied) {
            loadMoreCompletedActions(filterRepo)
        } else {
            loadMoreCompletedActions(completedActionsRepo)
        }
    }

    /**
     * Recursive: each successful page may call this again on the same repo until the list exceeds
     * 50 items or hasMore is false. Errors and null pages end the chain without a notification.
     */
    private fun loadMoreYourTurnActions(yourTurnRepo: Pager) {
        Log.d(TAG, "yourTurnLoadMore...")
        yourTurnRepo.loadMore(object : ResultListener<Pager.Page?> {
            override fun onError2(i: Int, s: String?) {}
            override fun onSuccess(data: Pager.Page?) {
                data ?: return
                Log.d(TAG, "yourTurnLoadMore ...hasMore=${data.hasMore}, size=${data.items?.size}")
                yourTurnHasMore = data.hasMore
                updateYourTurnItems(data.items);
                if (yourTurnItems.size <= ITEMS_PER_PAGE && data.hasMore) {
                    loadMoreYourTurnActions(yourTurnRepo)
                } else {
                    notifyCallback(false)
                }
            }
        })
    }

    /**
     * Same chain for completed items; it ends with notifyCallback(true), so the completed list
     * goes through onActionsUpdated.
     */
    private fun loadMoreCompletedActions(completedActionsRepo: Pager) {
        completedActionsRepo.loadMore(object : ResultListener<Pager.Page> {
            override fun onError2(errorCode: Int, errorMessage: String?) {
            }

            override fun onSuccess(data: Pager.Page?) {
                data ?: return
                Log.d(TAG, "loadMoreCompletedActions ... hasMore=${data.hasMore}  size=${data.items.size}")
                completedHasMore = data.hasMore
                updateCompletedItems(data.items);
                if (completedItems.size <= ITEMS_PER_PAGE && data.hasMore) {
                    loadMoreCompletedActions(completedActionsRepo)
                } else {
                    notifyCallback(true)
                }
            }
        })
    }

    /**
     * The pending chain; because the list is set before the check, the size test sees the items
     * just received.
     */
    private fun loadMorePendingActions(pendingRepo: Pager) {
        pendingRepo.loadMore(object : ResultListener<Pager.Page> {
            override fun onError2(i: Int, s: String?) {}

            override fun onSuccess(data: Pager.Page?) {
                data ?: return
                Log.d(TAG, "loadMorePending ... hasMore=${data.hasMore} size=${data.items.size}")
                updatePendingItems(data.items)
                pendingHasMore = data.hasMore
                if (pendingItems.size <= ITEMS_PER_PAGE && data.hasMore) {
                    loadMorePendingActions(pendingRepo)
                } else {
                    notifyCallback(false)
                }
            }
        })
    }

    /**
     * Drops any filter and reloads only the completed list from the default repo.
     */
    override fun onLoadAll() {
        yourTurnRequested = true
        filterApplied = false
        retrieveData(true)
    }

    /**
     * Codes 1–7, 12 and 13 each add one action type: with yourTurn, a my_turn type goes to
     * actionTypes and a pending type to pendingActionTypes, and otherwise a completed type goes to
     * actionTypes. Code 14 adds integration plus docusign types. Codes 8–11 only set creator or
     * assignee flags, and other codes are ignored. For example, filters [2, 8] with yourTurn true
     * give "approval_my_turn," and "approval_pending," with createdByMe set.
     */
    override fun reorder(filters: IntArray?, yourTurn: Boolean, callback: ActionsInteractor.ActionsCallback) {
        filterApplied = true
        val actionTypes = StringBuffer()
        val pendingActionTypes = StringBuffer()
        // These flags are only read when the transformer lambda below runs.
        var isCreatedByMe: BooleanRef = BooleanRef()
        var isCreatedByOthers: BooleanRef = BooleanRef()
        var isAssignedToMe: BooleanRef = BooleanRef()
        var isAssignedToOthers: BooleanRef = BooleanRef()
        filters?.forEach {
            when (it) {
                1 -> {
                    if (yourTurn) {
                        actionTypes.append("acknowledge_my_turn")
                        pendingActionTypes.append("acknowledge_pending")
                        pendingActionTypes.append(",")
                    } else {
                        actionTypes.append("acknowledge_completed")
                        //Completed
                    }
                    actionTypes.append(",")
                }

                2 -> {
                    if (yourTurn) {
                        actionTypes.append("approval_my_turn")
                        pendingActionTypes.append("approval_pending")
                        pendingActionTypes.append(",")
                    } else {
                        actionTypes.append("approval_completed")
                    }

                    actionTypes.append(",")
                }

                3 -> {
                    if (yourTurn) {
                        actionTypes.append("esign_my_turn")
                        pendingActionTypes.append("esign_pending")
                        pendingActionTypes.append(",")
                    } else {
                        actionTypes.append("esign_completed")
                    }
                    actionTypes.append(",")
                }

                4 -> {
                    if (yourTurn) {
                        actionTypes.append("file_request_my_turn")
                        pendingActionTypes.append("file_request_pending")
                        pendingActionTypes.append(",")
                    } else {
                        actionTypes.append("file_request_completed")
                    }
                    actionTypes.append(",")
                }

                5 -> {
                    if (yourTurn) {
                        actionTypes.append("meet_request_my_turn")
                        pendingActionTypes.append("meet_request_pending")
                        pendingActionTypes.append(",")
                    } else {
                        actionTypes.append("meet_request_completed")
                    }
                    actionTypes.append(",")
                }

                6 -> {
                    if (yourTurn) {
                        actionTypes.append("todo_my_turn")
                        pendingActionTypes.append("todo_pending")
                        pendingActionTypes.append(",")
                    } else {
                        actionTypes.append("todo_completed")
                    }

                    actionTypes.append(",")
                }

                7 -> {
                    if (yourTurn) {
                        actionTypes.append("transaction_my_turn")
                        pendingActionTypes.append("transaction_pending")
                        pendingActionTypes.append(",")
                    } else {
                        actionTypes.append("transaction_completed")
                    }
                    actionTypes.append(",")
                }

                8 -> isCreatedByMe.element = true
                9 -> isCreatedByOthers.element = true
                10 -> isAssignedToMe.element = true
                11 -> isAssignedToOthers.element = true
                12 -> {
                    if (yourTurn) {
                        actionTypes.append("form_request_my_turn")
                        pendingActionTypes.append("form_request_pending")
                        pendingActionTypes.append(",")
                    } else {
                        actionTypes.append("form_request_completed")
                    }

                    actionTypes.append(",")
                }
                13 -> {
                    if (yourTurn) {
                        actionTypes.append("docusign_my_turn")
                        pendingActionTypes.append("docusign_pending")
                        pendingActionTypes.append(",")
                    } else {
                        actionTypes.append("docusign_completed")
                    }

                    actionTypes.append(",")
                }
                14 -> {
                    if (yourTurn) {
                        actionTypes.append("integration_my_turn")
                        actionTypes.append(",")
                        pendingActionTypes.append("integration_pending")
                        pendingActionTypes.append(",")

                        actionTypes.append("docusign_my_turn")
                        pendingActionTypes.append("docusign_pending")
                        pendingActionTypes.append(",")
                    } else {
                        actionTypes.append("integration_completed")
                        actionTypes.append(",")

                        actionTypes.append("docusign_completed")
                    }

                    actionTypes.append(",")
                }
            }
        }

        // Applies every restriction that was selected, so several codes from 8–11 can stack on one
        // request.
        val transformer = RepoFactory.RequestTransformer {
            if (isCreatedByMe.element) {
                it.createdByMeOnly()
            }
            if (isCreatedByOthers.element) {
                it.createdByOthersOnly()
            }
            if (isAssignedToMe.element) {
                it.assignedToMe()
            }
            if (isAssignedToOthers.element) {
                it.assignedToOthers()
            }
            it
        }

        // When no type codes were given (no filters, or only 8–11), every default type for that
        // side is used. pendingActionTypes is filled here only in that case. The default lists
        // leave out meet_request and docusign.
        if (StringUtil.isEmpty(actionTypes.toString())) {
            if (yourTurn) {
                //your turn
                actionTypes.append("acknowledge_my_turn")
                actionTypes.append(",")
                actionTypes.append("esign_my_turn")
                actionTypes.append(",")
                actionTypes.append("approval_my_turn")
                actionTypes.append(",")
                actionTypes.append("file_request_my_turn")
                actionTypes.append(",")
                actionTypes.append("form_request_my_turn")
                actionTypes.append(",")
                actionTypes.append("todo_my_turn")
                actionTypes.append(",")
                actionTypes.append("transaction_my_turn")
                actionTypes.append(",")
                actionTypes.append("integration_my_turn")

                //Pending
                pendingActionTypes.append("acknowledge_pending")
                pendingActionTypes.append(",")
                pendingActionTypes.append("esign_pending")
                pendingActionTypes.append(",")
                pendingActionTypes.append("approval_pending")
                pendingActionTypes.append(",")
                pendingActionTypes.append("file_request_pending")
                pendingActionTypes.append(",")
                pendingActionTypes.append("form_request_pending")
                pendingActionTypes.append(",")
                pendingActionTypes.append("todo_pending")
                pendingActionTypes.append(",")
                pendingActionTypes.append("transaction_pending")
                pendingActionTypes.append(",")
                pendingActionTypes.append("integration_pending")
            } else {
                //Completed
                actionTypes.append("acknowledge_completed")
                actionTypes.append(",")
                actionTypes.append("approval_completed")
                actionTypes.append(",")
                actionTypes.append("esign_completed")
                actionTypes.append(",")
                actionTypes.append("file_request_completed")
                actionTypes.append(",")
                actionTypes.append("form_request_completed")
                actionTypes.append(",")
                actionTypes.append("todo_completed")
                actionTypes.append(",")
                actionTypes.append("transaction_completed")
                actionTypes.append(",")
                actionTypes.append("integration_completed")
            }
        }

        // With yourTurn, two filtered repos are built and both lists are fetched. Otherwise a
        // single named repo serves completed items. The returned items are dropped, so only the
        // listeners update the lists.
        if (yourTurn) {
            filterRepo = RepoFactory.createFilteredRepo(actionTypes.toString(), transformer, "createYourTurnFilterActionsRepo")
            pendingFilterRepo = RepoFactory.createFilteredRepo(pendingActionTypes.toString(), transformer, "createPendingFilterActionsRepo")
            retrieveYourTurnActions(filterRepo)
            retrievePendingActions(pendingFilterRepo)
        } else {
            filterRepo = RepoFactory.createNamedRepo(actionTypes.toString(), transformer, "createPendingFilterActionsRepo")
            retrieveCompletedActions(filterRepo)
        }
    }

    /**
     * Like the other retrieve helpers, but it never logs, and its chain reports through
     * notifyCallback(true).
     */
    private fun retrieveCompletedActions(pendingFilterRepo: Pager): List<ItemSearchService.BoardItem> {
        val result = pendingFilterRepo.retrieve(object : ResultListener<Pager.Page> {
            override fun onError2(errorCode: Int, errorMessage: String?) {

            }

            override fun onSuccess(data: Pager.Page?) {
                data ?: return
                completedHasMore = data.hasMore
                updateCompletedItems(data.items);
                if (completedItems.size <= ITEMS_PER_PAGE && data.hasMore) {
                    loadMoreCompletedActions(pendingFilterRepo)
                } else {
                    notifyCallback(true)
                }
            }
        })
        completedHasMore = result.hasMore
        return result.items
    }

    private fun updateCompletedItems(entries: List<ItemSearchService.BoardItem>) {
        completedEntries.clear()
        completedItems.clear()
        completedEntries.addAll(entries)
        completedEntries.forEach {
            var item = it.toEntity()
            if (item is WorkflowTask) {
                var entity = ActionEntity(it.boardId, it.feedSequence, "todo", item as BinderEntity)
                completedItems.add(entity)
            } else if (item is SignDocument) {
                var entity = ActionEntity(it.boardId, it.feedSequence, "signature", item as BinderEntity)
                completedItems.add(entity)
            } else if (item is BinderTransaction) {
                var entity = ActionEntity(it.boardId, it.feedSequence, "transaction", item as BinderEntity)
                completedItems.add(entity)
            }
        }
    }

    /**
     * Completed updates go to onActionsUpdated. Otherwise the your-turn and pending lists go to
     * onActionsLoaded, and hasCompleted is true when completed entries exist or a filter is
     * active.
     */
    private fun notifyCallback(isCompleted: Boolean) {
        if (isCompleted) {
            callback?.onActionsUpdated(completedItems, completedHasMore)
        } else {
            callback?.onActionsLoaded(yourTurnItems, pendingItems, !completedEntries.isEmpty() || filterApplied, pendingHasMore, yourTurnHasMore)
        }
    }

    /**
     * Pending holds actions that are still open but not the user's to act on, so these tests
     * mirror updateYourTurnItems. Each list is rebuilt from scratch on every page.
     */
    private fun updatePendingItems(entries: List<ItemSearchService.BoardItem>) {
        pendingEntries.clear()
        pendingItems.clear()
        pendingEntries.addAll(entries)
        pendingEntries.forEach { it ->
            var item = it.toEntity()
            // A Board is built from the item's binderId. When it is a user-type board whose last
            // workflow has status 30, the item counts as terminated and is left out of both lists.
            var board = Board(item.binderId)
            var isTerminated = false
            if (board.isUserType) {
                var wrksession = board.lastWorkflow
                if (wrksession != null && wrksession.status == 30) {
                    isTerminated = true;
                }
            }

            when (item) {
                is WorkflowTask -> {
                    val entity = ActionEntity(it.boardId, it.feedSequence, "todo", item as BinderEntity)
                    // Elvis binds tighter than ||, so a task is kept only when it is not
                    // completed, not assigned to the current user, and not terminated. A null
                    // assignee counts as not mine.
                    if (!(item.isCompleted || item.assignee?.isMyself ?: false || isTerminated)) {
                        pendingItems.add(entity)
                    }
                }
                is SignDocument -> {
                    val entity = ActionEntity(it.boardId, it.feedSequence, "signature", item as BinderEntity)
                    // && binds tighter than ||, so a document is kept when it is unsigned, has no
                    // pending signee who is the current user, and is not terminated.
                    if (!(item.isSigned || item.pendingSignee != null && item.pendingSignee.actor.isMyself || isTerminated)) {
                        pendingItems.add(entity)
                    }
                }
                is BinderTransaction -> {
                    val entity = ActionEntity(it.boardId, it.feedSequence, "transaction", item as BinderEntity)
                    // A transaction is pending only when it is neither past draft nor sequence
                    // blocked.
                    if (!(item.isPastDraft || item.isSequenceBlocked || isTerminated)) {
                        pendingItems.add(entity)
                    }
                }
            }
        }
    }

    /**
     * Keeps only items the current user must act on now, and marks each kept entity read.
     */
    private fun updateYourTurnItems(entries: List<ItemSearchService.BoardItem>) {
        yourTurnEntries.clear()
        yourTurnItems.clear()
        yourTurnEntries.addAll(entries);
        yourTurnEntries.forEach {
            var item = it.toEntity()
            var board = Board(item.binderId)
            var isTerminated = false
            if (board.isUserType) {
                var wrksession = board.lastWorkflow
                if (wrksession != null && wrksession.status == 30) {
                    isTerminated = true;
                }
            }
            when (item) {
                is WorkflowTask -> {
                    var entity = ActionEntity(it.boardId, it.feedSequence, "todo", item as BinderEntity)
                    // == true treats a null assignee as not mine.
                    if (item.assignee?.isMyself == true && !item.isCompleted && !isTerminated) {
                        entity.read = true
                        yourTurnItems.add(entity)
                    }
                }
                is SignDocument -> {
                    var entity = ActionEntity(it.boardId, it.feedSequence, "signature", item as BinderEntity)
                    if (item.pendingSignee != null && item.pendingSignee.actor.isMyself && !item.isSigned && !isTerminated) {
                        entity.read = true
                        yourTurnItems.add(entity)
                    }
                }
                is BinderTransaction -> {
                    var entity = ActionEntity(it.boardId, it.feedSequence, "transaction", item as BinderEntity)
                    // A transaction is your turn when it is sequence blocked, not past draft and
                    // not terminated, the opposite sequence-blocked test from the pending list.
                    if (!item.isPastDraft && item.isSequenceBlocked && !isTerminated) {
                        entity.read = true
                        yourTurnItems.add(entity)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "OverviewActionsInteractorImpl"

        // keep loading further pages while a list holds no more than this many items
        private const val ITEMS_PER_PAGE = 50
    }

}
