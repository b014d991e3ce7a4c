/*
 * Builds one binder's action lists from three sources: its transactions, its to-dos and its
 * signature documents. Each item goes into a your-turn, pending or completed list, and the lists
 * go to the registered ActionsCallback, paged in steps of 50. init wires this object as the
 * listener of three helper services and must run before any other call. Two paths fill the cached
 * source lists: retrieve, started on each online change, replaces them from fresh fetches, and the
 * add, remove and change callbacks edit them in place. Every path ends in distributeItems, which
 * rebuilds and sorts the three lists from the caches and then calls updateView.
 */
package app.action

import app.meet3.ApiClient
import app.meet3.BinderActionsFactory
import app.meet3.BinderService
import app.meet3.FileManager
import app.meet3.BinderTodoListInteractor
import app.meet3.ResultListener
import app.meet3.TodoInteractor
import app.model.Base
import app.model.Board
import app.model.SignDocument
import app.model.BinderTransaction
import app.model.GroupMembership
import app.model.WorkflowTask
import com.belrazo.util.Log
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.math.ceil
import session.SortType

/**
 * When canPaging is false, updateView sends the full your-turn and pending lists through the
 * shorter onActionsLoaded overload, with no more-pages flags.
 */
internal class BinderActionsInteractorImpl(private val canPaging: Boolean = true) : ActionsInteractor,
    ApiClient.EventListener2,
    TodoInteractor.TodoListener, BinderService.BinderCallback, ApiClient.ListsCallback {
    private var binder: Board? = null
    /**
     * Once set by onLoadAll, this stays true, and from then on updateView only reports the
     * completed list through onActionsUpdated.
     */
    private var isCompletedOnly = false
    /**
     * Set after the first fetchDetails request, so later loadActions or onLoadAll calls only
     * rebuild from the caches; init and cleanup set it back to false.
     */
    private var isRetrieving = false
    /**
     * Raw source caches; the three action lists below are always rebuilt from these and never
     * edited on their own.
     */
    private val todos = ArrayList<Base>()
    private val signatures = ArrayList<SignDocument>()
    private val binderTransactions = ArrayList<BinderTransaction>()
    lateinit var mCallback: ActionsInteractor.ActionsCallback
    private var sortType = SortType.CREATION_TIME
    private lateinit var binderTodoInteractor: TodoInteractor
    lateinit var binderFileFolderInteractor: BinderService
    lateinit var binderInteractor: ApiClient

    /**
     * Number of 50-item pages currently shown, counted from 1; onNextPage raises it and updateView
     * clamps it to the page count.
     */
    private var yourTurnIndex = 1
    private var pendingIndex = 1
    private var maxYourTurn = 1 // for paging
    private var maxPending = 1
    private val yourTurnList = arrayListOf<ActionEntity>()
    private val pendingList = arrayListOf<ActionEntity>()
    private val completedList = arrayListOf<ActionEntity>()

    /**
     * Computes the page counts, clamps the shown-page indexes and sends the visible prefix of each
     * list, plus whether completed items exist.
     */
    private fun updateView() {
        if (isCompletedOnly) {
            mCallback.onActionsUpdated(completedList, false)
        } else {
            if (!canPaging) {
                mCallback.onActionsLoaded(yourTurnList, pendingList, completedList.isNotEmpty())
                return
            }
            // 50 items per page, at least one page
            maxYourTurn =
                ceil(1.0 * yourTurnList.size / 50).toInt().let { if (it == 0) 1 else it }
            maxPending =
                ceil((1.0 * pendingList.size / 50)).toInt().let { if (it == 0) 1 else it }
            // Clamping keeps the prefix length valid after the lists shrink, for example when
            // items are removed after the user paged forward.
            if (yourTurnIndex > maxYourTurn) {
                yourTurnIndex = maxYourTurn
            }
            if (pendingIndex > maxPending) {
                pendingIndex = maxPending
            }

            // Example with 120 items: the page count is ceil(2.4) = 3. Index 1 shows subList(0,
            // 50), index 2 shows subList(0, 100), and index 3 shows the whole list because 150 >=
            // 120. An empty list still counts as one page.
            val yourTurnList =
                if (yourTurnIndex * 50 >= yourTurnList.size) yourTurnList else yourTurnList.subList(
                    0, yourTurnIndex * 50
                )
            val pendingList = if (pendingIndex * 50 >= pendingList.size) pendingList
            else pendingList.subList(0, pendingIndex * 50)
            Log.d(
                TAG,
                "yourTurnIndex=$yourTurnIndex,maxYourTurn=$maxYourTurn,yourTurn size=${this.yourTurnList.size}," +
                    "pendingIndex=$pendingIndex,maxPending=$maxPending,pending size=${this.pendingList.size}"
            )
            // The last two flags tell the view whether a further pending or your-turn page exists,
            // for example 1 < 3 for the 120-item case on its first page.
            mCallback.onActionsLoaded(
                yourTurnList, pendingList, completedList.isNotEmpty(), pendingIndex < maxPending,
                yourTurnIndex < maxYourTurn
            )
        }
    }

    /**
     * Orders items newest first by createdTime unless sortType asks otherwise. Entities other than
     * the three handled types count with time 0, an empty name and no due date, so they compare as
     * equal among themselves.
     */
    private val comparator = Comparator<ActionEntity> { o1, o2 ->
        var left = 0L
        var right = 0L
        var leftName = ""
        var rightName = ""
        var leftDue = 0L
        var rightDue = 0L
        if (o1.entity is SignDocument) {
            left = o1.entity.createdTime
            if (sortType == SortType.ALPHABETICALLY)
                leftName = o1.entity.name
        } else if (o1.entity is WorkflowTask) {
            left = o1.entity.createdTime
            if (sortType == SortType.ALPHABETICALLY)
                leftName = o1.entity.name
            if (sortType == SortType.DUE_DATE) {
                leftDue = o1.entity.dueDate
            }
        } else if (o1.entity is BinderTransaction) {
            left = o1.entity.createdTime
            if (sortType == SortType.ALPHABETICALLY)
                leftName = o1.entity.title
            if (sortType == SortType.DUE_DATE) {
                leftDue = o1.entity.expirationDate
            }
        }
        if (o2.entity is SignDocument) {
            right = o2.entity.createdTime
            if (sortType == SortType.ALPHABETICALLY)
                rightName = o2.entity.name
        } else if (o2.entity is WorkflowTask) {
            right = o2.entity.createdTime
            if (sortType == SortType.ALPHABETICALLY)
                rightName = o2.entity.name
            if (sortType == SortType.DUE_DATE) {
                rightDue = o2.entity.dueDate
            }
        } else if (o2.entity is BinderTransaction) {
            right = o2.entity.createdTime
            if (sortType == SortType.ALPHABETICALLY)
                rightName = o2.entity.title
            if (sortType == SortType.DUE_DATE) {
                rightDue = o2.entity.expirationDate
            }
        }
        // ALPHABETICALLY compares names case-insensitively and breaks ties newest first. Other
        // sort types besides DUE_DATE use creation time alone.
        when (sortType) {
            SortType.ALPHABETICALLY -> {
                var result = leftName.compareTo(
                    rightName, true
                )
                if (result == 0) {
                    result =
                        if (left > right) -1 else if (left < right) 1 else 0
                    return@Comparator result
                } else {
                    return@Comparator result
                }
            }
            SortType.DUE_DATE -> {
                if (leftDue > 0) { // left has due date
                    if (rightDue > 0) { // right has due date too
                        // Items with due dates come first, earliest due date first: due 100 versus
                        // due 200 skips both branches and reaches the final -1, which puts left
                        // before right. Equal due dates fall back to newest first.
                        if (leftDue > rightDue) {
                            return@Comparator 1
                        } else if (leftDue >= rightDue) {
                            if (left > right) return@Comparator -1 else if (left < right) return@Comparator 1
                            return@Comparator 0
                        }
                    } else { // only left has due date
                        return@Comparator -1
                    }
                } else if (rightDue > 0) { // only right has due date
                    return@Comparator 1
                } else { // nobody has due date
                    return@Comparator if (left > right) -1 else if (left < right) 1 else 0
                }
            }
            else -> {
                return@Comparator if (left > right) -1 else if (left < right) 1 else 0
            }
        }
        // Reached only in the DUE_DATE case where both items have due dates and the left one is
        // earlier.
        return@Comparator -1
    }

    /**
     * Clears and refills all three lists on every call, so each cached item appears once. Not-done
     * items are routed to your turn when the host must act and to pending otherwise.
     */
    private fun distributeItems() {
        yourTurnList.clear()
        pendingList.clear()
        completedList.clear()
        for (item in todos) {
            // The second argument is always 0L here. read is set true only for items placed in
            // your turn.
            val entity = ActionEntity(item.binderId, 0L, "todo", item)
            if (item.isCompleted) {
                completedList.add(entity)
            } else {
                if (item.assignee?.isHost == true) {
                    entity.read = true
                    yourTurnList.add(entity)
                } else {
                    pendingList.add(entity)
                }
            }
        }

        for (item in signatures) {
            val entity = ActionEntity(item.binderId, 0L, "signature", item)
            // Signatures with status2 equal to 10 are left out of all three lists. Signed or
            // rejected ones count as completed.
            if (item.status2 == 10) {
                continue
            }
            if (item.isSigned || item.isRejected) {
                completedList.add(entity)
            } else {
                val signee = item.pendingSignee
                if (signee != null && signee.actor?.isHost == true) {
                    entity.read = true
                    yourTurnList.add(entity)
                } else {
                    pendingList.add(entity)
                }
            }
        }

        // For transactions, isPastDraft marks completion, and isSequenceBlocked routes the item to
        // your turn.
        for (item in binderTransactions) {
            val entity = ActionEntity(item.binderId, 0L, "transaction", item)
            if (item.isPastDraft) {
                completedList.add(entity)
            } else {
                if (item.isSequenceBlocked) {
                    entity.read = true
                    yourTurnList.add(entity)
                } else {
                    pendingList.add(entity)
                }
            }
        }

        // Sorting here means every list that updateView sends is already in the current sortType
        // order.
        yourTurnList.sortWith(comparator)
        pendingList.sortWith(comparator)
        completedList.sortWith(comparator)
        updateView()
    }

    private fun refreshList() {
        distributeItems()
    }

    /**
     * Wraps the callback-style fetch in a suspend call. An error resumes with null, so retrieve
     * leaves the cached transactions as they were instead of clearing them.
     */
    private suspend fun fetchTransactionsSuspend() = suspendCancellableCoroutine<List<BinderTransaction>?> {cont ->
        binderInteractor.fetchLists(object : ResultListener<List<BinderTransaction>> {
            override fun onSuccess(data: List<BinderTransaction>?) {
                cont.resume(data, null)
            }

            override fun onError2(errorCode: Int, errorDetails: String?) {
                cont.resume(null, null)
            }
        })
    }

    private suspend fun fetchTodosSuspend() = suspendCancellableCoroutine<List<Base>?> { cont ->
        binderTodoInteractor.loadTodos(object : ResultListener<List<Base>> {
            override fun onSuccess(data: List<Base>?) {
                cont.resume(data, null)
            }

            override fun onError2(errorCode: Int, errorDetails: String?) {
                cont.resume(null, null)
            }
        })
    }

    private suspend fun fetchSignaturesSuspend() = suspendCancellableCoroutine<List<SignDocument>?> {cont ->
        binderFileFolderInteractor.subscribeSignatureFiles2(object : ResultListener<List<SignDocument>> {
            override fun onSuccess(data: List<SignDocument>?) {
                cont.resume(data, null)
            }

            override fun onError2(errorCode: Int, errorDetails: String?) {
                cont.resume(null, null)
            }
        })
    }

    /**
     * The three fetches run one after another, and each result replaces its list, so calling this
     * again, for example on every online change, lists each item once.
     */
    private fun retrieve() {
        // Each call launches in a new MainScope, so collection and distributeItems run on the main
        // thread.
        MainScope().launch {
            flow {
                Log.d(TAG, "retrieve data")
                fetchTransactionsSuspend()?.let {
                    binderTransactions.clear()
                    binderTransactions.addAll(it)
                }
                fetchTodosSuspend()?.let {
                    todos.clear()
                    todos.addAll(it)
                }
                fetchSignaturesSuspend()?.let {
                    signatures.clear()
                    signatures.addAll(it)
                }
                // A single emit after all three fetches produces one rebuild instead of three.
                emit(true)
            }.collect {
                distributeItems()
            }
        }
    }

    /**
     * The list-removal callbacks delete the given items from the cache before rebuilding;
     * onListsChanged and onSignaturesAdded append, with no check for duplicates.
     */
    override fun onSignaturesDeleted(items: MutableList<SignDocument>?) {
        items?.let {
            signatures.removeAll(it)
        }
        refreshList()
    }

    /** Transactions of the binder that changed (the binder interactor reports updates here). */
    override fun onListsAdded(lists: MutableList<BinderTransaction>?) {
        refreshList()
    }

    override fun onSignaturesUpdated(signature: MutableList<SignDocument>?) {
        refreshList()
    }

    override fun onListsRemoved(lists: MutableList<BinderTransaction>?) {
        lists?.let {
            binderTransactions.removeAll(it)
        }
        refreshList()
    }

    override fun onErrorCode(p0: Int, p1: String?) {
    }

    override fun onSignaturesAdded(items: MutableList<SignDocument>?) {
        items?.let {
            signatures.addAll(it)
        }
        refreshList()
    }

    override fun onSyncStarted() {
    }

    /** New transactions of the binder (the binder interactor reports creations here). */
    override fun onListsChanged(lists: MutableList<BinderTransaction>?) {
        lists?.let {
            binderTransactions.addAll(it)
        }
        refreshList()
    }

    /**
     * Each online change refetches everything through retrieve, which replaces the caches
     * wholesale.
     */
    override fun onOnlineChanged(online: Boolean) {
        retrieve()
    }

    override fun onFailure(p0: Int, p1: String?) {
    }

    override fun onItemChanged(p0: ApiClient.ItemRecord?) {
    }

    override fun onLogout() {
    }

    override fun onProgress(p0: GroupMembership?, p1: Long) {
    }

    override fun onWarning(p0: Int, p1: String?) {
    }

    override fun onSyncFinished() {
    }

    override fun onItemsLoaded(items: MutableList<GroupMembership>?) {
    }

    fun onReady() {
    }

    override fun onReset() {
    }

    override fun onItemsUpdated(items: MutableList<GroupMembership>?) {
    }

    override fun onLogin() {
    }

    override fun onStatus(p0: Int) {
    }

    override fun onTodosAdded(items: MutableList<Base>?) {
        items?.let {
            todos.removeAll(it)
        }
        refreshList()
    }

    override fun onDisconnected() {
    }

    override fun onTodosChanged(items: MutableList<Base>?) {
        refreshList()
    }

    override fun onItemsRemoved(items: MutableList<GroupMembership>?) {
    }

    override fun onConnected() {
    }

    override fun reorder(ids: IntArray?, up: Boolean, callback: ActionsInteractor.ActionsCallback) {
    }

    /**
     * Appends to the existing to-do cache rather than replacing it.
     */
    override fun onTodosLoaded(items: MutableList<Base>?) {
        items?.let {
            todos.addAll(it)
        }
        refreshList()
    }

    /**
     * The first call only asks the binder interactor for details, and the lists arrive through the
     * callbacks. Later calls rebuild at once from the caches.
     */
    override fun loadActions() {
        if (isRetrieving) {
            refreshList()
        } else {
            binder?.let {
                binderInteractor.fetchDetails(it.binderId, null)
            }
            isRetrieving = true
        }
    }

    /**
     * Same flow as loadActions, but it first switches the view to the completed-only list.
     */
    override fun onLoadAll() {
        isCompletedOnly = true
        if (isRetrieving) {
            refreshList()
        } else {
            binder?.binderId?.let {
                binderInteractor.fetchDetails(it, null)
            }
            isRetrieving = true
        }
    }

    /** The binder's completed list comes whole (no pages): its first page is the completed-only load. */
    override fun loadMoreCompleted() = onLoadAll()

    /**
     * The change shows at once, because the lists are rebuilt and re-sorted here.
     */
    override fun setSortType(newCriteria: SortType) {
        sortType = newCriteria
        refreshList()
    }

    /**
     * This must run before any other method, since mCallback and the three services are lateinit
     * and would throw if read first. Each call creates new service instances and registers this
     * object with all three.
     */
    override fun init(binder: Board?, callback: ActionsInteractor.ActionsCallback) {
        this.binder = binder
        isRetrieving = false
        this.mCallback = callback
        binderInteractor = BinderActionsFactory()
        binderInteractor.setListsCallback(this)
        binderInteractor.setEventListener(this)
        binderTodoInteractor = BinderTodoListInteractor()
        binderTodoInteractor.subscribeTodos(binder, this)
        binderFileFolderInteractor = FileManager()
        binderFileFolderInteractor.initWithListeners(binder, null, this)
    }

    /**
     * Resetting isRetrieving makes the next loadActions request details again rather than only
     * rebuilding.
     */
    override fun cleanup() {
        isRetrieving = false
        binderInteractor.disconnect()
        binderTodoInteractor.cleanup()
        binderFileFolderInteractor.release()
    }

    /**
     * Moving past the last page is harmless, because updateView clamps the index back to the page
     * count before sending.
     */
    override fun onNextPage(isYourTurn: Boolean) {
        if (isYourTurn) {
            yourTurnIndex++
        } else {
            pendingIndex++
        }
        updateView()
    }

    /**
     * Only stores the order; it applies at the next distributeItems call.
     */
    override fun setSortTypeSilently(newCriteria: SortType) {
        sortType = newCriteria
    }

    companion object {
        private const val TAG = "BinderActionsInteractorImpl"
    }
}
