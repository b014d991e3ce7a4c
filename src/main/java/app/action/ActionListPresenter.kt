/*
 * Defines the presenter for the action list, typed on ActionListView and Board: refresh, sort,
 * page, reorder, and load a transaction's Task through a callback.
 */
package app.action

import app.meet3.ResultListener
import app.model.BinderTransaction
import app.model.Board
import app.model.Task
import app.ui.base.Presenter
import session.SortType

interface ActionListPresenter : Presenter<ActionListView, Board> {
    fun refresh()
    fun applyFilter(sortType: SortType)
    fun loadMoreItems()
    fun reorderActions(indices: IntArray)
    fun loadEntity(entity: BinderTransaction?, listener: ResultListener<Task>)
}
