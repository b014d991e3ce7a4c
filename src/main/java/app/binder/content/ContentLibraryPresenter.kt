package app.binder.content

import com.belrazo.util.Log
import app.sync.SessionManager
import app.meetings.model.BusEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.model.Base
import app.model.BinderItem
import app.model.BinderEntity
import app.model.BinderTransaction
import app.model.Board
import app.model.SignDocument
import app.model.GroupMembership
import app.model.OrgConfig
import app.model.WorkflowTask
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.res.MepClientInternal
import app.meet3.ApiClient
import app.meet3.BinderActionsFactory
import app.meet3.BinderInteractorImpl
import app.meet3.BinderService
import app.meet3.BinderTodoListInteractor
import app.meet3.BoardApi
import app.meet3.FileManager
import app.meet3.GlobalSearchInteractor
import app.meet3.ItemSearchService
import app.meet3.ResultListener
import app.meet3.TodoInteractor
import app.util4.BoardMeetUtil
import java.util.UUID

/**
 * Open, so subclasses can override loadBinders and use the protected loaders, view, boards list
 * and orgId.
 */
open class ContentLibraryPresenter : ContentListView {

    /**
     * Created in bindModel. It lists the org's boards in loadBinders and has its cache cleared in
     * destroy.
     */
    protected var binderLoader: BoardApi? = null

    /**
     * Subscribes to the default board in subscribeBinder and fetches the transaction list for
     * loadTransactionList. It is disconnected in destroy.
     */
    protected var binderController: ApiClient? = null
    /**
     * Bound to the current default board on each loadDefaultBinderFiles call, then asked for the
     * filtered file list and the signature file list.
     */
    private var defaultFileLoader: BinderService? = null
    private var searchManager: ItemSearchService? = null
    private var transactionLoader: TodoInteractor? = null
    /**
     * Identifies the running search. A new search cancels this id before replacing it with a
     * random UUID.
     */
    private var searchId: String? = null
    /**
     * Replaced on every subscribeToObject call after the previous instance is disconnected, so at
     * most one side subscription stays live.
     */
    private var todoController: ApiClient? = null
    /**
     * Belongs to openFileInBinder only. It is released and recreated on each call, and released in
     * destroy.
     */
    private var binderFileLoader: BinderService? = null
    /**
     * lateinit and set only in bindModel, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mGroupObject: OrgConfig
    /**
     * Page number sent with each search request. It is reset to 0 for a new search and increased
     * by each result's totalCount.
     */
    private var searchOffset: Int = 0
    private var searchRequest: ItemSearchService.SearchCriteria? = null
    private var supportedTypes : Int = 0

    protected var view: ContentListListener? = null
    /**
     * Non-default boards from the latest load. refreshContentList puts them ahead of all other
     * items.
     */
    protected val binders = ArrayList<Board>()
    /**
     * Set by setSearchVisible. When true it bypasses the OrgConfig flags, but never the
     * supportedTypes bits.
     */
    private var isAdminUser = false
    private val files = ArrayList<BinderItem>()
    private val transactions = ArrayList<BinderTransaction>()
    private val todos = ArrayList<WorkflowTask>()
    /**
     * Board id of the default board once a subscribe callback has fired. The show* methods compare
     * an item's objectId with it to decide whether a side subscription is needed.
     */
    private var currentBinderId = ""
    /**
     * The running default-board load. It is kept so that the next load can cancel it.
     */
    private var loadJob: Job? = null
    protected var orgId = ""


    /**
     * Tests only bit 0x40.
     */
    private fun isTodoSupported(): Boolean {
        return supportedTypes and 0x40 != 0
    }

    /**
     * True when any of the seven transaction bits is set. Bits 0x1, 0x2 and 0x40 do not count, so
     * supportedTypes = 0x43 gives false.
     */
    private fun hasTransactionTypes(): Boolean {
        return supportedTypes and 0x4 != 0 || supportedTypes and 0x8 != 0 || supportedTypes and 0x10 != 0 || supportedTypes and 0x20 != 0 ||
                supportedTypes and 0x80 != 0 || supportedTypes and 0x100 != 0 || supportedTypes and 0x200 != 0
    }

    /**
     * Tells listMembers whether non-file content is wanted. Example: 0x1 alone gives false, while
     * 0x2, 0x40 or any transaction bit gives true.
     */
    fun shouldLoadFilteredBinders(): Boolean {
        return supportedTypes and 0x2 != 0 || hasTransactionTypes() || isTodoSupported()
    }

    fun isFileEnabled(): Boolean {
        return supportedTypes and 0x1 != 0
    }

    /**
     * Receives bus events while registered, that is, between bindModel and destroy. Only codes 213
     * and 228 close the view, and every other code is ignored.
     */
    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        if (event.code == 213 || event.code == 228) {
            view?.close()
        }
    }

    /**
     * Progress is shown here and hidden in refreshContentList, which onBindersLoaded reaches by
     * either path. The error path goes straight to onLoadError and does not call hideProgress.
     */
    open fun loadBinders() {
        view?.showProgress()
        binderLoader?.listMembers(orgId, null, isFileEnabled(), shouldLoadFilteredBinders(), MepClientInternal.canInviteUsers(), object : ResultListener<List<Board>>{
            override fun onSuccess(binders: List<Board>?) {
                onBindersLoaded(binders)
            }

            override fun onError2(code: Int, msg: String?) {
                view?.onLoadError(code, msg)
            }

        })
    }

    /**
     * Splits the boards by isDefault. Example: [A default, B, C default] leaves binders = [B] and
     * subscribes C, the last default board. When no board is default, the list is shown with
     * boards only.
     */
    fun onBindersLoaded(binders: List<Board>?) {
        this.binders.clear()
        val mSocialTeams = binders?.filter { t -> t.isDefault }
        this.binders.addAll(binders?.filter { t -> !t.isDefault } as List<Board>)
        if (mSocialTeams != null && mSocialTeams.isNotEmpty()) {
            subscribeBinder(mSocialTeams[mSocialTeams.size - 1])
        } else {
            refreshContentList()
        }
    }

    /**
     * Files are loaded on onDisconnected as well as on onOnlineChanged(true), so either callback
     * can start a load. Each start cancels the load still running, then clears and refills the lists.
     */
    private fun subscribeBinder(binder: Board) {
        // Only onDisconnected and onOnlineChanged(true) start a load, and both record the board id
        // and build a Board carrying only that id. onFailure and onWarning are forwarded to the
        // view, and the other callbacks do nothing.
        binderController?.setEventListener(object : ApiClient.EventListener2 {
            override fun onConnected() {
            }

            override fun onDisconnected() {
                val mSocialTeam = Board()
                mSocialTeam.setBoardId(binder.binderId)
                currentBinderId = binder.binderId
                loadDefaultBinderFiles(mSocialTeam)
            }

            override fun onReset() {
            }

            override fun onSyncStarted() {
            }

            override fun onLogin() {
            }

            override fun onSyncFinished() {
            }

            override fun onOnlineChanged(nowOnline: Boolean) {
                if (nowOnline) {
                    val mSocialTeam = Board()
                    mSocialTeam.setBoardId(binder.binderId)
                    currentBinderId = binder.binderId
                    loadDefaultBinderFiles(mSocialTeam)
                }
            }

            override fun onItemsLoaded(items: List<GroupMembership>?) {
                //Don't care in this scope
            }

            override fun onStatus(level: Int) {
            }

            override fun onFailure(code: Int, msg: String?) {
                view?.onError(code, msg)
            }

            override fun onItemsRemoved(item: List<GroupMembership>?) {
            }

            override fun onErrorCode(errorCode: Int, errMsg: String?) {
            }

            override fun onItemChanged(item: ApiClient.ItemRecord?) {
                //Don't care in this scope
            }

            override fun onItemsUpdated(updates: List<GroupMembership>?) {
            }

            override fun onWarning(warn: Int, msg: String?) {
                view?.onError(warn, msg)
            }

            override fun onProgress(item: GroupMembership?, fileSize: Long) {
            }

            override fun onLogout() {
            }
        })
        // Called after setEventListener, so the listener is in place when the fetch reports back
        // and triggers loading.
        binderController?.fetchDetails(binder.binderId, null)
    }

    /**
     * ret.onSuccess(null) fires on disconnect or on going online, so it can fire more than once.
     * ret.onError2 is never called here. Failures and warnings go to view.onError instead.
     */
    private fun subscribeToObject(objectId: String, ret: ResultListener<Void>) {
        // The previous side subscription is dropped before a new BinderActionsFactory takes its
        // place.
        todoController?.disconnect()
        todoController = BinderActionsFactory()
        todoController?.setEventListener(object : ApiClient.EventListener2 {
            override fun onConnected() {
            }

            override fun onDisconnected() {
                ret.onSuccess(null)
            }

            override fun onReset() {
            }

            override fun onSyncStarted() {
            }

            override fun onLogin() {
            }

            override fun onSyncFinished() {
            }

            override fun onOnlineChanged(nowOnline: Boolean) {
                if (nowOnline) {
                    ret.onSuccess(null)
                }
            }

            override fun onItemsLoaded(items: List<GroupMembership>?) {
            }

            override fun onStatus(level: Int) {
            }

            override fun onFailure(code: Int, msg: String?) {
                view?.onError(code, msg)
            }

            override fun onItemsRemoved(item: List<GroupMembership>?) {
            }

            override fun onErrorCode(errorCode: Int, errMsg: String?) {
            }

            override fun onItemChanged(item: ApiClient.ItemRecord?) {
            }

            override fun onItemsUpdated(updates: List<GroupMembership>?) {
            }

            override fun onWarning(warn: Int, msg: String?) {
                view?.onError(warn, msg)
            }

            override fun onProgress(item: GroupMembership?, fileSize: Long) {
            }

            override fun onLogout() {
            }
        })
        todoController?.fetchDetails(objectId, null)
    }

    /**
     * 這一部分是關於文件初始化的部分
     */
    fun loadDefaultBinderFiles(binder: Board) {
        // Cancelling first keeps an older coroutine from appending into the lists that are cleared
        // just below.
        loadJob?.cancel()
        defaultFileLoader?.initWithListeners(binder, null, null)
        transactionLoader?.subscribeTodos(binder, null)
        files.clear()
        transactions.clear()
        todos.clear()
        // The child job runs every enabled loader in sequence on the main thread, and each one
        // suspends until its listener calls onSuccess. The list handed to the view is only built
        // after the last loader has resumed.
        loadJob = MainScope().launch {
            launch {
                // Both branches append to files, so with 0x1 and 0x2 set the non-deleted files
                // come first and the signature files follow.
                if (supportedTypes and 0x1 != 0) {
                    loadFilteredBinderFiles()?.let { files.addAll(it) }
                }
                if (supportedTypes and 0x2 != 0) {
                    loadBinderFiles()?.let { files.addAll(it) }
                }
                if (hasTransactionTypes()) {
                    // A transaction is kept only when the group enables its kind (or the user is
                    // admin) and its bit is set in supportedTypes. Kinds 10→0x4, 20→0x8, 30→0x10,
                    // 40→0x80, 50→0x20, 78→0x200 (only subType "Ixrerex") and 79→0x100; any other
                    // type is dropped.
                    loadTransactionList()?.forEach { tran ->
                        when (tran.type){
                            20 -> if ((mGroupObject.isAcknowledgementEnabled || isAdminUser) && supportedTypes and 0x8 != 0) {
                                transactions.add(tran)
                            }
                            10 -> if ((mGroupObject.isApprovalEnabled || isAdminUser) && supportedTypes and 0x4 != 0) {
                                transactions.add(tran)
                            }
                            50 -> if ((mGroupObject.isHostPresenterChatEnabled || isAdminUser) && supportedTypes and 0x20 != 0) {
                                transactions.add(tran)
                            }
                            30 -> if ((mGroupObject.isFileRequestEnabled || isAdminUser) && supportedTypes and 0x10 != 0) {
                                transactions.add(tran)
                            }
                            78 ->
                                if (tran.subType == "Ixrerex") {
                                    if ((mGroupObject.isIxrerexEnabled || isAdminUser) && supportedTypes and 0x200 != 0) {
                                        transactions.add(tran)
                                    }
                                }
                            79 -> if ((mGroupObject.isTodoShown || isAdminUser) && supportedTypes and 0x100 != 0) {
                                transactions.add(tran)
                            }
                            40 -> if ((BoardMeetUtil.isMeetingFeatureEnabled() || isAdminUser) && supportedTypes and 0x80 != 0) {
                                transactions.add(tran)
                            }
                        }
                    }
                }

                Log.d("ContentLibraryList","loadDefaultBinderFiles: isTodoSupported=${isTodoSupported()}")
                if (!isTodoSupported()) {
                    refreshContentList()
                    return@launch
                }
                // Each returned Base is cast to WorkflowTask. The flag check does not depend on
                // the item, so either all of them are kept or none.
                val binderObjects: List<Base>? = loadBinderObjects()
                binderObjects?.forEach { todo ->
                    if (mGroupObject.isTodoShown || isAdminUser) {
                        todos.add(todo as WorkflowTask)
                    }
                }
                // Reached only after every enabled loader has resumed, so the view receives one
                // complete list per load.
                refreshContentList()
            }
        }
    }

    /**
     * Suspends until loadTodos reports success and resumes with that list. onError2 only reports
     * to the view and does not resume, so the coroutine stays suspended until loadJob is cancelled
     * by the next load.
     */
    private suspend fun loadBinderObjects(): List<Base>? =
        suspendCancellableCoroutine { continuation ->
            transactionLoader?.loadTodos(object : ResultListener<List<Base>> {
                override fun onSuccess(ret: List<Base>?) {
                    // The second argument is the onCancellation handler, and none is needed here.
                    continuation.resume(ret, null)
                }

                override fun onError2(code: Int, msg: String?) {
                    view?.onError(code, msg)
                }
            })
        }

    /**
     * Same suspend pattern over binderController.fetchLists. On error the view is told and the
     * coroutine stays suspended.
     */
    private suspend fun loadTransactionList(): List<BinderTransaction>? =
        suspendCancellableCoroutine { continuation ->
            binderController?.fetchLists(object : ResultListener<List<BinderTransaction>> {
                override fun onSuccess(ret: List<BinderTransaction>) {
                    continuation.resume(ret, null)
                }

                override fun onError2(code: Int, msg: String) {
                    view?.onError(code, msg)
                }
            })
        }

    /**
     * Resumes with deleted items removed. A null result stays null, and the caller then adds
     * nothing.
     */
    private suspend fun loadFilteredBinderFiles(): List<BinderItem>? =
        suspendCancellableCoroutine { continuation ->
            defaultFileLoader?.subscribeSubFiles4(null, object : ResultListener<List<BinderItem>>{
                override fun onSuccess(ret: List<BinderItem>?) {
                    continuation.resume(ret?.filter { t -> !t.isDeleted }, null)
                }

                override fun onError2(code: Int, msg: String) {
                    view?.onError(code, msg)
                }
            })
        }

    /**
     * The SignDocument list is returned as List<BinderItem>. Unlike the filtered loader, deleted
     * entries are not removed.
     */
    private suspend fun loadBinderFiles(): List<BinderItem>? =
        suspendCancellableCoroutine { continuation ->
            defaultFileLoader?.retrieveSignatureFiles(object : ResultListener<List<SignDocument>>{
                override fun onSuccess(ret: List<SignDocument>) {
                    continuation.resume(ret, null)
                }

                override fun onError2(code: Int, msg: String) {
                    view?.onError(code, msg)
                }

            })
        }

    fun refreshContentList() {
        val items = ArrayList<BinderEntity>()
        items.addAll(binders)
        items.addAll(files)
        items.addAll(transactions)
        items.addAll(todos)
        view?.hideProgress()
        view?.onItemsLoaded(items)
    }

    /**
     * Both loadData and attachView lead here, so every attach reloads from the board list.
     */
    override fun loadData() {
        loadBinders()
    }

    /**
     * Creates fresh loader instances and reads the OrgConfig from the session cache. EventBus
     * throws if this object is registered twice, so this should run once per destroy.
     */
    override fun bindModel(group: Board?) {
        binderLoader = BinderInteractorImpl()
        binderController = BinderActionsFactory()
        defaultFileLoader = FileManager()
        transactionLoader = BinderTodoListInteractor()
        searchManager = GlobalSearchInteractor()
        mGroupObject = SessionManager.getInstance().messageCache.orgConfig
        EventBus.getDefault().register(this)
    }

    /**
     * Releases every loader that may exist, including the side controller and the open-file
     * loader, and stops bus delivery.
     */
    override fun destroy() {
        binderLoader?.clearCache()
        defaultFileLoader?.release()
        transactionLoader?.cleanup()
        binderController?.disconnect()
        searchManager?.cleanup()
        todoController?.disconnect()
        binderFileLoader?.release()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The view is assigned before loading, because loadBinders immediately calls showProgress
     * through it.
     */
    override fun attachView(view: ContentListListener) {
        this.view = view
        loadData()
    }

    /**
     * Every callback uses view?., so results arriving after detach are dropped quietly.
     */
    override fun detachView() {
        view = null
    }

    override fun setSearchVisible(visible: Boolean) {
        this.isAdminUser = visible
    }

    override fun setTitle(orgId :String) {
        this.orgId = orgId
    }

    /**
     * true adds bit 0x2, and false leaves the mask unchanged.
     */
    override fun setProgressVisible(progress: Boolean) {
        if (progress) {
            supportedTypes = supportedTypes or 0x2
        }
    }

    /**
     * Adds all seven transaction bits at once.
     */
    override fun setListVisible(listVisible: Boolean) {
        if (listVisible) {
            supportedTypes = supportedTypes or 0x4 or 0x8 or 0x10 or 0x20 or 0x80 or 0x100 or 0x200
        }
    }

    override fun setEmptyVisible(emptyVisible: Boolean) {
        if (emptyVisible) {
            supportedTypes = supportedTypes or 0x1
        }
    }

    override fun setRefreshing(enable: Boolean) {
        Log.d(TAG, "setTodoEnabled: enable=$enable")
        if (enable) {
            supportedTypes = supportedTypes or 0x40
        }
    }

    /**
     * Replaces the whole mask, so call it before the adding setters. Example: showCount(0x3) then
     * setRefreshing(true) gives 0x43, but the reverse order gives 0x3.
     */
    override fun showCount(type: Int) {
        Log.d(TAG, "setSupportType: type=$type")
        supportedTypes = type
    }

    /**
     * Any earlier file loader is released and replaced, and the file opens only after its list has
     * loaded. A SignDocument uses the full file list and any other file uses the filtered list.
     */
    fun openFileInBinder(binder: Board, binderFile: BinderItem) {
        // Only one file loader is kept, so the previous one is released before a new one is bound
        // to this board.
        binderFileLoader?.release()
        binderFileLoader = FileManager()
        binderFileLoader?.initWithListeners(binder, null, null)
        if (binderFile is SignDocument){
            binderFileLoader?.retrieveSignatureFiles(object : ResultListener<List<SignDocument>>{
                override fun onSuccess(result: List<SignDocument>) {
                    // The loaded list is not read. Its success only triggers the click.
                    view?.onFileClick(binderFile)
                }

                override fun onError2(code: Int, msg: String) {
                    view?.onError(code, msg)
                }
            })
        }else{
            binderFileLoader?.subscribeSubFiles4(null,object :ResultListener<List<BinderItem>>{
                override fun onSuccess(result: List<BinderItem>?) {
                    view?.onFileClick(binderFile)
                }

                override fun onError2(code: Int, msg: String) {
                    view?.onError(code, msg)
                }

            })
        }
    }

    override fun showTodo(binderTodo: WorkflowTask) {
        if (binderTodo.objectId == currentBinderId) {
            view?.onTodoClick(binderTodo)
        } else {
            subscribeToObject(binderTodo.objectId, object : ResultListener<Void> {
                override fun onSuccess(ret: Void?) {
                    val todoInteractor = BinderTodoListInteractor()
                    todoInteractor.subscribeTodos(Board(binderTodo.objectId), null)
                    todoInteractor.loadTodos(null)
                    view?.onTodoClick(binderTodo)
                }

                override fun onError2(code: Int, msg: String?) {
                }
            })
        }
    }

    override fun showTransaction(binderTransaction: BinderTransaction) {
        if (binderTransaction.objectId == currentBinderId) {
            view?.onTransactionClick(binderTransaction)
        } else {
            subscribeToObject(binderTransaction.objectId, object : ResultListener<Void> {
                override fun onSuccess(ret: Void?) {
                    view?.onTransactionClick(binderTransaction)
                }

                override fun onError2(code: Int, msg: String?) {
                }
            })
        }
    }

    /**
     * For a file on another board, the side subscription comes first, and then openFileInBinder
     * loads that board's list before the click reaches the view.
     */
    override fun showFile(binderFile: BinderItem) {
        if (binderFile.objectId == currentBinderId) {
            view?.onFileClick(binderFile)
        } else {
            subscribeToObject(binderFile.objectId, object : ResultListener<Void> {
                override fun onSuccess(ret: Void?) {
                    val binder = Board()
                    binder.setBoardId(binderFile.objectId)
                    openFileInBinder(binder, binderFile)
                }

                override fun onError2(code: Int, msg: String?) {
                }
            })
        }
    }

    /**
     * A non-loadMore call starts a new search. It resets the offset, cancels the previous id,
     * builds a fresh request with a new UUID and shows progress.
     */
    override fun showSearchResult(keyword: String, loadMore: Boolean) {
        Log.d(TAG, "search: keyword=$keyword, loadMore=$loadMore")
        if (!loadMore) {
            // new search
            searchOffset = 0
            searchId?.let { searchManager?.cancelSearch(it) }
            searchId = UUID.randomUUID().toString()
            searchRequest =
                ItemSearchService.SearchCriteria(searchId!!).withCategory(buildTypeFilter())
                    .withContentLibrary(true)
            view?.showProgress()
        }
        // Builds a request when none exists yet, which can only happen on a loadMore call before
        // any new search.
        searchRequest?:run {  searchRequest =
            ItemSearchService.SearchCriteria(searchId!!).withCategory(buildTypeFilter())
                .withContentLibrary(true) }
        // The request object is reused, so the keyword, page number and size are overwritten each
        // call. The first page asks for 60 items and each further page asks for 40.
        searchRequest!!.withKeyword(keyword).withPageNumber(searchOffset)
        searchRequest!!.withPageSize(if (loadMore) 40 else 60)
        searchManager?.searchItems(searchRequest, object : ResultListener<ItemSearchService.SearchResult> {
            override fun onSuccess(ret: ItemSearchService.SearchResult?) {
                if (ret != null) {
                    // Example: the first page returns 60 items with totalCount 60, so the offset
                    // becomes 60 and the items are shown. An empty page with totalCount 25 moves
                    // the offset to 25 and immediately re-searches with loadMore = true.
                    searchOffset += ret.totalCount
                    if (ret.items.isEmpty() && ret.totalCount != 0) {
                        // re-search for more
                        showSearchResult(keyword, true)
                    } else {
                        handlerSearchResult(ret.items, loadMore)
                    }
                }
            }

            override fun onError2(code: Int, msg: String?) {
                view?.onError(code, msg)
            }
        })
    }

    /**
     * Turns search records into entities using the same bits and OrgConfig checks as the
     * default-board load. Boards are not included, and the result reaches the view through
     * onFilesLoaded rather than onItemsLoaded.
     */
    fun handlerSearchResult(items: List<ItemSearchService.BoardItem>, loadMore: Boolean) {
        Log.d(TAG, "handlerSearchResult: loadMore=$loadMore")
        val files = ArrayList<BinderItem>()
        val transactions = ArrayList<BinderTransaction>()
        val todos = ArrayList<WorkflowTask>()
        items.forEach { record ->
            when (record.type) {
                "file" -> {
                    val file = record.toEntity() as BinderItem
                    // Deleted files and files whose parent folderType is 20 are skipped. Signature
                    // records below get neither check.
                    if (!file.isDeleted && file.parent?.folderType != 20 && supportedTypes and 0x1 != 0) {
                        files.add(file)
                        // file is the same object already added, so setting boardId after add
                        // still reaches the list.
                        file.boardId = record.boardId
                    }
                }
                "signature" -> if (supportedTypes and 0x2 != 0) {
                    val file = record.toEntity() as BinderItem
                    files.add(file)
                    file.boardId = record.boardId
                }
                "transaction" -> {
                    if (hasTransactionTypes()) {
                        val tran = record.toEntity() as BinderTransaction
                        // The kind-to-bit rules match loadDefaultBinderFiles. Kept transactions
                        // also get displayId set to the record's board id.
                        when (tran.type) {
                            10 -> if ((mGroupObject.isApprovalEnabled || isAdminUser) && supportedTypes and 0x4 != 0) {
                                transactions.add(tran)
                                tran.displayId = record.boardId
                            }
                            20 -> if ((mGroupObject.isAcknowledgementEnabled || isAdminUser) && supportedTypes and 0x8 != 0) {
                                transactions.add(tran)
                                tran.displayId = record.boardId
                            }
                            50 -> if ((mGroupObject.isHostPresenterChatEnabled || isAdminUser) && supportedTypes and 0x20 != 0) {
                                transactions.add(tran)
                                tran.displayId = record.boardId
                            }
                            30 -> if ((mGroupObject.isFileRequestEnabled || isAdminUser) && supportedTypes and 0x10 != 0) {
                                transactions.add(tran)
                                tran.displayId = record.boardId
                            }
                            78 ->
                                if (tran.subType == "Ixrerex") {
                                    if ((mGroupObject.isIxrerexEnabled || isAdminUser) && supportedTypes and 0x200 != 0) {
                                        transactions.add(tran)
                                        tran.displayId = record.boardId
                                    }
                                }
                            79 -> if ((mGroupObject.isTodoShown || isAdminUser) && supportedTypes and 0x100 != 0) {
                                transactions.add(tran)
                                tran.displayId = record.boardId
                            }
                            40 -> if ((BoardMeetUtil.isMeetingFeatureEnabled() || isAdminUser) && supportedTypes and 0x80 != 0) {
                                transactions.add(tran)
                                tran.displayId = record.boardId
                            }
                        }
                    }
                }
                "todo" -> {
                    if (isTodoSupported()) {
                        val todo = record.toEntity() as WorkflowTask
                        if (mGroupObject.isTodoShown || isAdminUser) {
                            todos.add(todo)
                        }
                    }
                }
            }
        }
        val ret = ArrayList<BinderEntity>()
        ret.addAll(files)
        ret.addAll(transactions)
        ret.addAll(todos)
        view?.hideProgress()
        view?.onFilesLoaded(ret, loadMore)
    }

    /**
     * Always the same ten comma-joined category names. The bitmask does not narrow the request, so
     * filtering happens afterwards in handlerSearchResult.
     */
    private fun buildTypeFilter() =
        String.format(
            "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
            "file",
            "esign",
            "transaction",
            "approval",
            "acknowledge",
            "file_request",
            "form_request",
            "meet_request",
            "todo",
            "intergration"
        )

    /**
     * TAG is the same string as the literal tag used in loadDefaultBinderFiles, so all of this
     * class's log lines share one tag.
     */
    companion object {
        private const val TAG = "ContentLibraryList"
    }
}
