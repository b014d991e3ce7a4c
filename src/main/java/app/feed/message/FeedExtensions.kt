package app.feed.message

import app.model.BinderTransaction
import app.model.Feed
import app.sync.SessionManager
import app.util4.StatusMessages

/**
 * Extension functions for Feed class.
 */

/**
 * Get the actor name for this feed.
 */
val Feed.actorName: String
    get() {
        // A transaction actor on a favorite userboard shows the current group's name instead of
        // the person's name.
        return if (actor2.isSystemUser && userboard.isFavorite) {
            SessionManager.getInstance().messageCache.group.name
        } else {
            StatusMessages.getActorFullName(this)
        }
    }

/**
 * Get the first action log for this feed.
 */
fun Feed.actionLog(): BinderTransaction.ActionLog? {
    // Yields null both when there are no logs and when the list is empty.
    return transactionStepLogs?.firstOrNull()
}

/**
 * Get the first workflow step for this feed.
 */
fun Feed.firstStep(): BinderTransaction.Step? {
    return activityTransactionSteps?.firstOrNull()
}

/**
 * Lazy-initialized icon resources.
 */
private val iconResources: Lazy<IconResources> = lazy { IconResourcesImpl() }
/**
 * All callers share one IconResourcesImpl, created on first call.
 */
fun getIconResources(): IconResources = iconResources.value
