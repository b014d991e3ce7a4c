package app.feed.message

import android.content.Context
import app.model.BinderTransaction
import app.model.Feed
import app.model.NotificationEntity

/**
 * Interface for generating action text displayed in feed items.
 * Different implementations provide different text formats for various transaction types.
 */
interface ActionFactory {

    /**
     * Get action text for a transaction.
     */
    fun forTransaction(context: Context, txn: BinderTransaction): ActionText

    /**
     * Get details text for a feed item.
     */
    fun forFeedDetails(context: Context, feed: Feed): ActionText

    /**
     * Get summary text for a feed item.
     */
    fun forFeedSummary(context: Context, feed: Feed): ActionText

    /**
     * Get type info for a subtype.
     */
    fun createTypeInfo(context: Context, subtype: String?, module: Int = 0): RequestHandler

    /**
     * Get icon resources.
     */
    fun getIconResources(subtype: String?): IconResources

    /**
     * Get action text for a specific step action.
     */
    fun forFeedAction(context: Context, feed: Feed, action: BinderTransaction.StepAction, module: Int): ActionText

    /**
     * Get status text for a feed item.
     */
    fun forFeedStatus(context: Context, feed: Feed): ActionText

    /**
     * Get action text for a notification.
     */
    fun forNotification(context: Context, userNotification: NotificationEntity): ActionText

    /**
     * Get placeholder text for a feed item.
     */
    fun forFeedPlaceholder(context: Context, feed: Feed, module: Int): ActionText
}
