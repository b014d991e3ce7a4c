/*
 * Screen contract for the actions overview: a loading state, then the your-turn and pending lists.
 */
package app.action

import app.ui.base.BaseView

interface OverviewActionsListView : BaseView {
    fun showLoading()
    fun setDataList(yourTurnItems: List<ActionEntity>, pendingItems: List<ActionEntity>, hasCompleted: Boolean, pendingHasMore: Boolean = false, yourTurnHasMore: Boolean = false)
}
