/*
 * Gathers the items for an overview screen from four paged repositories, filters them, and hands
 * them to the attached ItemListView in one batch. setActive starts the loads and sets
 * pendingRequestCount to how many must finish. Both the success and the error paths of every load
 * call countDown, and when the count reaches zero publishItems shows the files apart from the
 * combined your-turn and pending items, with a count taken from the fourth repository. bindModel
 * and destroy register and unregister the presenter for bus events, which start file copies and
 * dismiss progress.
 */
package app.overview.adapter

import android.os.Parcelable
import app.chat.live.MepClientDelegate
import app.meet3.FileManager
import app.meet3.ItemSearchService.BoardItem
import app.meet3.ResultListener
import app.res.FeatureFlags
import app.sync.SessionManager
import app.util4.ChatFileUtils
import app.model.BinderItem
import app.model.WorkflowTask
import app.model.BinderTransaction
import app.model.Board
import app.model.SignDocument
import app.model.UserBinder
import app.model.Workflow
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.util.Log
import app.meetings.model.BusEvent
import feature.FeatureToggles
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels

class OverviewHomePresenterImpl : FilesPresenter {

    /**
     * Null while no view is attached; the code that touches the view checks it first.
     */
    private var view: ItemListView? = null

    /**
     * Size of the page last read from refreshRepo, passed to showItems; 0 when that page has null
     * items.
     */
    private var itemCount: Int = 0
    /**
     * When false, each load also takes the page that retrieve returns directly and counts down at
     * once; when true, only listener results count down.
     */
    private var refreshing: Boolean = false
    private val cachedItems: MutableList<BoardItem> = mutableListOf()
    private val pendingItems: MutableList<BoardItem> = mutableListOf()
    private var yourTurnItems: MutableList<BoardItem> = mutableListOf()
    private val fileRepo: Pager = RepoFactory.getFileRepo()
    private val pendingRepo: Pager = RepoFactory.getPendingRepo()
    private val yourTurnRepo: Pager = RepoFactory.getYourTurnRepo()
    private val refreshRepo: Pager = RepoFactory.getCompletedESignRepo()

    // number of outstanding loads before the collected items are published
    private var pendingRequestCount: Int = 4

    override fun attachView(view: ItemListView) {
        this.view = view
    }

    override fun detachView() {
        this.view = null
    }

    /**
     * The count must be set before the loads start, because a load that is not refreshing calls
     * countDown during this call. In file-only mode only the file load runs, so a single
     * completion publishes.
     */
    override fun setActive(refresh: Boolean) {
        if (view != null && refresh) {
            view?.showProgress()
        }
        refreshing = refresh
        val messageCache = SessionManager.getInstance().messageCache
        if (messageCache.settings.isFileOnly) {
            pendingRequestCount = 1
            loadFileCache()
        } else {
            pendingRequestCount = 4
            loadFileCache()
            loadYourTurnCache()
            loadPendingCache()
            loadRefreshCount()
        }
    }

    /**
     * EventBus rejects registering a subscriber that is already registered, so call this once per
     * destroy.
     */
    override fun bindModel(v: Void?) {
        EventBus.getDefault().register(this)
    }

    override fun destroy() {
        EventBus.getDefault().unregister(this)
        RepoFactory.refreshAll()
    }

    /**
     * An empty or null page counts down directly; a non-empty one goes through handleFileResponse,
     * which may load more pages before it counts down.
     */
    private fun loadFileCache() {
        val result = fileRepo.retrieve(object : ResultListener<Pager.Page> {
            override fun onSuccess(refreshResult: Pager.Page) {
                if (refreshResult.items == null || refreshResult.items.size == 0) {
                    countDown()
                } else {
                    handleFileResponse(refreshResult)
                }
            }

            override fun onError2(i: Int, str: String) {
                countDown()
            }
        })
        if (!refreshing) {
            cachedItems.clear()
            cachedItems.addAll(result.items)
            countDown()
        }
    }

    /**
     * itemCount becomes the size of the page that loadMore delivers, or 0 when its items are null.
     */
    private class CountRefreshCallback(private val presenter: OverviewHomePresenterImpl) :
        ResultListener<Pager.Page> {
        override fun onSuccess(response: Pager.Page) {
            presenter.itemCount = if (response.items == null) 0 else response.items.size
            presenter.countDown()
        }

        override fun onError2(i: Int, str: String) {
            presenter.countDown()
        }
    }

    private fun loadRefreshCount() {
        val result = refreshRepo.retrieve(object : ResultListener<Pager.Page> {
            override fun onSuccess(refreshResult: Pager.Page) {
                // With hasMore, the count comes from the next page alone and is not added to this
                // one; for example, a first page of 20 followed by 7 gives itemCount 7.
                if (refreshResult.hasMore) {
                    refreshRepo.loadMore(
                        CountRefreshCallback(
                            this@OverviewHomePresenterImpl
                        )
                    )
                } else {
                    itemCount = if (refreshResult.items == null) 0 else refreshResult.items.size
                    countDown()
                }
            }

            override fun onError2(i: Int, str: String) {
                countDown()
            }
        })
        if (!refreshing) {
            itemCount = if (result.items == null) 0 else result.items.size
            countDown()
        }
    }

    private fun handleFileResponse(page: Pager.Page) {
        Log.d("OverviewHomePresenterImpl", "checkFile hasMore=" + page.hasMore + "  size=" + page.items.size)
        cachedItems.clear()
        cachedItems.addAll(page.items)
        val iterator = cachedItems.iterator()
        while (iterator.hasNext()) {
            val nextEntity = iterator.next().toEntity()
            if (nextEntity is BinderItem) {
                val parent = nextEntity.getParent()
                if (parent != null && parent.folderType == 20) {
                    iterator.remove()
                }
            }
        }
        // Paging goes on until at least 6 files pass the folderType 20 check or no page remains.
        // Example: a page of 5 with 1 removed leaves 4, so with hasMore another page is loaded,
        // and because the list is cleared first, that page replaces the 4 instead of adding to
        // them.
        if (cachedItems.size >= 6 || !page.hasMore) {
            countDown()
        } else {
            loadFileRemote()
        }
    }

    private fun loadFileRemote() {
        fileRepo.loadMore(object : ResultListener<Pager.Page> {
            override fun onSuccess(page: Pager.Page) {
                handleFileResponse(page)
            }

            override fun onError2(i: Int, str: String) {
                countDown()
            }
        })
    }

    private fun loadPendingCache() {
        val pendingCacheResult = pendingRepo.retrieve(object : ResultListener<Pager.Page> {
            override fun onSuccess(page: Pager.Page) {
                handlePendingResponse(page)
            }

            override fun onError2(mepError: Int, s: String) {
                countDown()
            }
        })
        if (!refreshing) {
            pendingItems.clear()
            // filterItems removes from the list it is given and returns that same list, so the
            // returned page's items are changed in place.
            pendingItems.addAll(filterItems(pendingCacheResult.items, true))
            countDown()
        }
    }

    private fun loadPendingRemote() {
        pendingRepo.loadMore(object : ResultListener<Pager.Page> {
            override fun onSuccess(page: Pager.Page) {
                handlePendingResponse(page)
            }

            override fun onError2(mepError: Int, s: String) {
                countDown()
            }
        })
    }

    private fun handlePendingResponse(page: Pager.Page) {
        val filterItems = filterItems(page.items, true)
        pendingItems.clear()
        pendingItems.addAll(filterItems)
        Log.d(
            "OverviewHomePresenterImpl",
            "checkPendingActions .. hasMore=" + page.hasMore + " size=" + filterItems.size
        )
        // The stop rule is 55 kept items or no further page. For example, 40 kept with hasMore
        // loads another page, and its filtered items replace the 40.
        if (pendingItems.size >= 55) {
            countDown()
        } else if (page.hasMore) {
            loadPendingRemote()
        } else {
            countDown()
        }
    }

    private fun loadYourTurnCache() {
        val result = yourTurnRepo.retrieve(object : ResultListener<Pager.Page> {
            override fun onSuccess(refreshResult: Pager.Page) {
                handleYourTurnResponse(refreshResult)
            }

            override fun onError2(i: Int, str: String) {
                countDown()
            }
        })
        if (!refreshing) {
            yourTurnItems.clear()
            yourTurnItems.addAll(filterItems(result.items, false))
            countDown()
        }
    }

    private fun loadYourTurnRemote() {
        yourTurnRepo.loadMore(object : ResultListener<Pager.Page> {
            override fun onSuccess(page: Pager.Page) {
                handleYourTurnResponse(page)
            }

            override fun onError2(i: Int, str: String) {
                countDown()
            }
        })
    }

    /**
     * Same paging rule as handlePendingResponse, but here filterItems keeps tasks assigned to the
     * current user.
     */
    private fun handleYourTurnResponse(page: Pager.Page) {
        yourTurnItems.clear()
        val filterItems = filterItems(page.items, false)
        yourTurnItems.addAll(filterItems)
        Log.d(
            "OverviewHomePresenterImpl",
            "checkYourTurnActions  hasMore=" + page.hasMore + " size=" + filterItems.size
        )
        if (yourTurnItems.size >= 55) {
            countDown()
        } else if (page.hasMore) {
            loadYourTurnRemote()
        } else {
            countDown()
        }
    }

    /**
     * First, an item on a user-type board whose last workflow has status 30 is dropped. After
     * that, rejected or signed SignDocuments, deleted or completed WorkflowTasks, and past-draft
     * or deleted BinderTransactions are dropped. With isPending true, tasks assigned to the
     * current user are dropped too, so they appear only in the your-turn list.
     */
    private fun filterItems(
        items: MutableList<BoardItem>,
        isPending: Boolean
    ): MutableList<BoardItem> {
        val it: MutableIterator<BoardItem> = items.iterator()
        while (it.hasNext()) {
            val entity = it.next().toEntity()
            if (entity != null) {
                // Null entities skip this check and every type check below, so they are kept.
                val Board = Board(entity.objectId)
                if (Board.isUserType) {
                    val lastWorkflow: Workflow? = Board.lastWorkflow
                    if (lastWorkflow != null && lastWorkflow.status == 30) {
                        it.remove()
                        // continue skips the type checks below, which keeps the iterator from
                        // removing the same item a second time.
                        continue
                    }
                }
            }
            if (entity is SignDocument) {
                if (entity.isRejected || entity.isSigned) {
                    it.remove()
                }
            } else if (entity is WorkflowTask) {
                if (entity.isDeleted || entity.isCompleted) {
                    it.remove()
                } else if (isPending && entity.assignee != null && entity.assignee.isMyself) {
                    it.remove()
                }
            } else if (entity is BinderTransaction) {
                if (entity.isPastDraft || entity.isDeleted) {
                    it.remove()
                }
            }
        }
        return items
    }

    @Subscribe
    fun onSubscribeEvent(busEvent: BusEvent) {
        // Types other than 124 and 233 return without doing anything.
        when (busEvent.type) {
            124 -> handleFileActionEvent(busEvent)
            233 -> {
                val baseView = view
                // Ignored if event 233 arrives after detachView has cleared the view.
                baseView?.dismissProgress()
            }
            else -> return
        }
    }

    /**
     * Acts only when args is present, action_module is 6 and the unwrapped entity is a
     * BinderFileVO; busEvent.data must then be a UserBinder, or the cast throws. The file is
     * copied to that binder's boardId, into the folder from BinderFolderVO when one is passed,
     * under a name made unique against arg_file_list.
     */
    private fun handleFileActionEvent(busEvent: BusEvent) {
        val args = busEvent.args
        if (args != null && args.getInt("action_module") == 6) {
            val entity = Parcels.unwrap<Any>(
                args.getParcelable<Parcelable>(
                    "entity"
                )
            )
            if (entity is BinderFileVO) {
                val binderFile = BinderItem()
                binderFile.setItemId(entity.itemId)
                binderFile.setObjectId(entity.objectId)
                val binderFolderVO: BinderFolderVO? =
                    Parcels.unwrap(busEvent.args.getParcelable<Parcelable>("BinderFolderVO"))
                val binderFolder = binderFolderVO?.toBinderFolder()
                val userBinder = busEvent.data as UserBinder
                val isDisableESign = FeatureToggles.getInstance().isEnabled(FeatureFlags.DISABLE_ESIGN)
                val bindersAddListener = FileManager().let {
                    val board = Board(binderFile.objectId)
                    it.initWithListeners(board, null, null)
                    it.setListener(MepClientDelegate.getCustomContentProvider())
                    it
                }
                val fileName = ChatFileUtils.makeUniqueName(
                    binderFile.name,
                    args.getStringArrayList("arg_file_list")
                )
                bindersAddListener.copyFiles(
                    listOf(binderFile),
                    userBinder.boardId,
                    binderFolder,
                    listOf(fileName),
                    isDisableESign,
                    false,
                    null,
                    object : ResultListener<List<BinderItem>> {
                        // Both callbacks check view, so nothing is shown when no view is attached.
                        override fun onError2(i: Int, str: String) {
                            if (view != null) {
                                view!!.showError(i, str)
                            }
                        }

                        override fun onSuccess(response: List<BinderItem>) {
                            if (view != null) {
                                view!!.showLoading()
                            }
                        }
                    })
            }
        }
    }

    /**
     * Publishes only when the count reaches exactly 0; for example, in full mode the four loads
     * may finish in any order and publish once.
     */
    private fun countDown() {
        pendingRequestCount--
        if (pendingRequestCount == 0) {
            publishItems()
        }
    }

    companion object

    /**
     * Files are appended on their own, then your-turn items come before pending items in the shown
     * list. With no view attached nothing is shown, and the count stays at 0 until setActive sets
     * it again.
     */
    private fun publishItems() {
        if (view != null) {
            view!!.hideProgress()
            view!!.appendItems(cachedItems)
            val list = (yourTurnItems + pendingItems).toList()
            view!!.showItems(list, itemCount)
            // Reset to the count for the current mode; setActive sets the real value again before each
            // load.
            pendingRequestCount = if (SessionManager.getInstance().messageCache.settings.isFileOnly) 1 else 4
        }
    }

}
