package app.action

import app.meet3.ApiClient
import app.meet3.BinderActionsFactory
import app.meet3.ResultListener
import app.model.Board
import app.model.BinderTransaction
import app.model.Task
import session.SortType

/**
 * Presenter of the actions screen (your turn and pending lists): with a board it lists that
 * binder's actions, with none the overview across binders. The lists go to the attached
 * OverviewActionsListView.
 */
class OverviewActionsPresenter : OverviewActionsView, ActionsInteractor.ActionsCallback {

    private var view: OverviewActionsListView? = null

    private lateinit var mActionsInteractor: ActionsInteractor

    private var detailsClient: ApiClient? = null

    override fun bindModel(model: Board?) {
        mActionsInteractor = if (model != null) BinderActionsInteractorImpl() else OverviewActionsInteractorImpl()
        mActionsInteractor.init(model, this)
    }

    override fun attachView(view: OverviewActionsListView?) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }

    override fun destroy() {
        detailsClient?.disconnect()
        mActionsInteractor.cleanup()
    }

    override fun refreshActions() {
        view?.showLoading()
        mActionsInteractor.loadActions()
    }

    override fun setSortType(sortType: SortType?) {
        if (sortType != null) {
            mActionsInteractor.setSortType(sortType)
        }
    }

    override fun setSortOrder(sortType: SortType?) {
        if (sortType != null) {
            mActionsInteractor.setSortTypeSilently(sortType)
        }
    }

    override fun setFilter(filters: IntArray?) {
        view?.showLoading()
        mActionsInteractor.reorder(filters, true, this)
    }

    /**
     * The transaction's binder is opened once; the flow of the transaction is then fetched from it.
     */
    override fun loadTransactionDetails(transaction: BinderTransaction, listener: ResultListener<Task>?) {
        var client = detailsClient
        if (client == null || client.session.boardId != transaction.binderId) {
            client?.disconnect()
            client = BinderActionsFactory()
            client.setEventListener(null)
            client.fetchDetails(transaction.binderId, null)
            detailsClient = client
        }
        client.fetchPage(transaction, listener)
    }

    override fun loadMore(isYourTurn: Boolean) {
        mActionsInteractor.onNextPage(isYourTurn)
    }

    override fun onActionsLoaded(
        yourTurns: MutableList<ActionEntity>,
        pendingActions: MutableList<ActionEntity>,
        hasCompleted: Boolean,
        pendingHasMore: Boolean,
        yourTurnHasMore: Boolean
    ) {
        view?.setDataList(yourTurns, pendingActions, hasCompleted, pendingHasMore, yourTurnHasMore)
    }

    /**
     * Completed actions are listed on their own screen, not here.
     */
    override fun onActionsUpdated(completedActions: MutableList<ActionEntity>, hasMore: Boolean) {
    }
}
