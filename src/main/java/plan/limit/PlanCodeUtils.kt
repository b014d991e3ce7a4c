/*
 * Counts the user's hosted boards that are not meet-blocked against the cap from UserCapUtil and
 * turns the result into a limit code. It can also pick the hosted board with the oldest feed
 * timestamp, and it opens the limit page. getBoardsLimitCode and findEarliestBoard both rebuild
 * the filtered list from the session's binders on each call, so they see the current binders and
 * not a cached list.
 */
package plan.limit

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.os.bundleOf
import app.sync.SessionManager
import app.model.UserBinder
import org.parceler.Parcels
import app.util4.BoardMeetUtil
import app.util4.UserCapUtil
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import plan.limit.BoardsLimitCode.EXCEEDED
import plan.limit.BoardsLimitCode.REACHED
import plan.limit.BoardsLimitCode.UNLIMITED
import plan.limit.BoardsLimitCode.UNREACHED

/**
 * Check if the Boards limit is reached
 */
fun isBoardsLimitReached(): Boolean {
    val boardsLimitCode = getBoardsLimitCode()
    Log.d("PlanCodeUtils", "checkIfBoardsLimitReached: limitCode=$boardsLimitCode")
    // UNREACHED and UNLIMITED both give false.
    return boardsLimitCode == REACHED || boardsLimitCode == EXCEEDED
}

private fun getFilteredBoards(): List<UserBinder> {
    val conversations = SessionManager.getInstance().binderManager.binders
    val filter: MutableList<UserBinder> = mutableListOf()
    for (userBinder in conversations) {
        // only host
        if (userBinder.item?.isHost == true) {
            if (!BoardMeetUtil.isMeetBlocked(userBinder)) {
                filter.add(userBinder)
            }
        }
    }
    return filter
}

/**
 * Find the hosted Board with the earliest timestamp
 */
fun findEarliestBoard(): UserBinder? {
    val filteredBoards = getFilteredBoards()
    // The sort is ascending, so the oldest lastFeedTimestamp comes first, and an empty list gives
    // null.
    val sort = filteredBoards.sortedWith { b1, b2 ->
        compareValues(b1.lastFeedTimestamp, b2.lastFeedTimestamp)
    }
    return sort.firstOrNull()
}

/**
 * Get the limit code of Boards limit.
 */
fun getBoardsLimitCode(): BoardsLimitCode {
    val maxSize = UserCapUtil.getUserBoardsMax()
    val actualSize = getFilteredBoards().size
    Log.d("PlanCodeUtils", "boardsLimitCode: maxSize=$maxSize, actualSize=$actualSize")

    // With a cap of 5, five hosted boards give REACHED, seven give EXCEEDED and three give
    // UNREACHED. A cap of 0 or below gives UNLIMITED whatever the count.
    val limitCode = if (maxSize <= 0) {
        UNLIMITED // unlimited boards
    } else if (actualSize == maxSize.toInt()) {
        REACHED
    } else if (actualSize > maxSize) {
        EXCEEDED
    } else {
        UNREACHED
    }

    return limitCode
}

/**
 * @param targetIntent the original activity intent before limit is reached
 */
fun openLimitPage(context: Context, targetIntent: Intent?, reactivateBinder:UserBinder?) {
    val args = bundleOf("target_intent" to targetIntent).apply {
        // The key is added only for a non-null binder, because the fragment treats the key's
        // presence as the reactivation flag.
        reactivateBinder?.let {
            val vo = UserBinderVO()
            vo.copyFrom(it)
            putParcelable("reactivate_binder", Parcels.wrap(vo))
        }
    }
    UiUtils.startStackActivityWithFragmentName(
        context,
        MXStackActivity::class.java,
        ReachMaxBoardsLimitFragment::class.java.name,
        args
    )
}
