/*
 * Presenter contract for the actions overview, attached to an OverviewActionsListView with an
 * optional Board; the screen calls it to refresh, sort, filter, page and load transaction details.
 */
package app.action

import app.meet3.ResultListener
import app.model.Board
import app.model.BinderTransaction
import app.model.Task
import session.SortType
import app.ui.base.Presenter

interface OverviewActionsView : Presenter<OverviewActionsListView, Board?> {
    fun refreshActions()

    fun setSortType(sortType: SortType?)
    fun setSortOrder(sortType: SortType?)
    fun setFilter(filters:IntArray?)
    fun loadTransactionDetails(transaction:BinderTransaction, listener:ResultListener<Task>?)
    fun loadMore(isYourTurn: Boolean)
}
