/*
 * Presents an action list by passing view requests to an interactor chosen in bindModel and
 * relaying its callbacks to the attached view. bindModel must run before refresh, applyFilter,
 * loadMoreItems, reorderActions or destroy, because mActionsInteractor is lateinit and reading it
 * unset throws. A separate API client in smallState fetches binder details and task pages for
 * loadEntity, and is rebuilt when the requested binder changes. destroy disconnects that client
 * and cleans up the interactor.
 */
package app.action

import app.meet3.ApiClient
import app.meet3.BinderActionsFactory
import app.meet3.ResultListener
import app.model.Board
import app.model.BinderTransaction
import app.model.Task
import session.SortType

class ActionsPresenter : ActionListPresenter, ActionsInteractor.ActionsCallback {
    var view: ActionListView? = null
        private set
    /**
     * bindModel sets this to the binder implementation for a non-null board, or to the overview
     * implementation for null.
     */
    lateinit var mActionsInteractor: ActionsInteractor
    private var smallState: ApiClient? = null

    override fun loadEntity(transaction: BinderTransaction?, listener: ResultListener<Task>) {
        var mi = smallState
        // A new interactor is only created when the current one serves a different binder
        if (mi == null || mi.session.boardId != transaction?.binderId) {
            mi?.disconnect()
            smallState = BinderActionsFactory()
            smallState!!.setEventListener(null)
            val code = transaction?.binderId
            if (code != null) {
                smallState?.fetchDetails(code, null)
            }
        }
        if (transaction != null) {
            smallState?.fetchPage(transaction, listener)
        }
    }

    override fun reorderActions(ids: IntArray) {
        view?.showProgress()
        // Uses its own callback instead of this presenter so the progress shown above is hidden
        // before the results appear.
        mActionsInteractor.reorder(ids, false, object : ActionsInteractor.ActionsCallback {
            override fun onActionsUpdated(completedActions: MutableList<ActionEntity>, dashboard: Boolean) {
                view?.hideProgress()
                view?.showActions(completedActions, dashboard)
            }

            override fun onActionsLoaded(yourTurns: MutableList<ActionEntity>, pendingActions: MutableList<ActionEntity>, isDurationDSC: Boolean, isCompletedDSC: Boolean, dashboard: Boolean) {}
        })
    }

    override fun destroy() {
        smallState?.disconnect()
        mActionsInteractor.cleanup()
    }

    override fun bindModel(board: Board?) {
        if (board != null)
        {
            smallState = BinderActionsFactory()
            smallState!!.setEventListener(null)
            smallState?.fetchDetails(board.boardId, null)
            mActionsInteractor = BinderActionsInteractorImpl()
            (mActionsInteractor as BinderActionsInteractorImpl).init(board, this)
        } else {
            mActionsInteractor = OverviewActionsInteractorImpl()
            mActionsInteractor.init(null, this)
        }
    }

    override fun attachView(view: ActionListView?) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }

    override fun refresh() {
        mActionsInteractor.onLoadAll()
    }

    override fun applyFilter(sortType: SortType) {
        mActionsInteractor.setSortType(sortType)
    }

    override fun loadMoreItems() {
        mActionsInteractor.loadMoreCompleted()
    }

    /**
     * Updates from the bound interactor reach the view without any progress handling, unlike the
     * reorder path.
     */
    override fun onActionsUpdated(completedActions: MutableList<ActionEntity>, dashboard: Boolean) {
        view?.showActions(completedActions, dashboard)
    }

    override fun onActionsLoaded(yourTurns: MutableList<ActionEntity>, pendingActions: MutableList<ActionEntity>, isDurationDSC: Boolean, isCompletedDSC: Boolean, dashboard: Boolean) {
    }
}
