package app.action

import app.model.Board
import session.SortType

/**
 * Source of the action lists (your turn, pending, completed) shown by the action screens, either
 * for one binder or for the overview across binders. Results reach the callback given to init.
 */
interface ActionsInteractor {

    /**
     * Receives the action lists.
     */
    interface ActionsCallback {
        /**
         * Your-turn and pending lists; hasCompleted tells whether completed actions exist, the
         * last two flags whether more pages remain.
         */
        fun onActionsLoaded(
            yourTurns: MutableList<ActionEntity>,
            pendingActions: MutableList<ActionEntity>,
            hasCompleted: Boolean,
            pendingHasMore: Boolean = false,
            yourTurnHasMore: Boolean = false
        )

        /**
         * The completed list, and whether more of it remains.
         */
        fun onActionsUpdated(completedActions: MutableList<ActionEntity>, hasMore: Boolean)
    }

    /** Binds the interactor to a binder (null for the overview) and the callback. */
    fun init(board: Board?, callback: ActionsCallback)

    /** Loads the your-turn, pending and completed lists. */
    fun loadActions()

    /** Loads only the completed list. */
    fun onLoadAll()

    /** Shows the next page of the your-turn or the pending list. */
    fun onNextPage(isYourTurn: Boolean)

    /** Loads the next page of the completed list. */
    fun loadMoreCompleted() {}

    fun setSortType(sortType: SortType)

    /** Changes the order without reloading. */
    fun setSortTypeSilently(sortType: SortType)

    /** Reloads the lists restricted to the given filter codes. */
    fun reorder(ids: IntArray?, yourTurn: Boolean, callback: ActionsCallback)

    /** Stops listening and releases the interactor. */
    fun cleanup()
}
