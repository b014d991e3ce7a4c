package app.feed.message

import android.content.Context
import app.model.BinderTransaction
import app.model.Feed
import app.model.NotificationEntity
import app.res.DrawableResources
import app.res.StringRes
import app.util4.ActorNameUtils
import app.util4.DateFormatter
import app.util4.DateTimeUtils
import app.util4.StatusMessages

class FeedMessageFactory : ActionFactory {

    override fun forTransaction(context: Context, txn: BinderTransaction): ActionText {
        // A zero expiration date never counts as due, so the due-soon text is used only when a
        // real date falls before the end of today.
        val text = if (txn.expirationDate > 0
            && DateTimeUtils.isBeforeEndOfToday(txn.expirationDate)) {
            context.getString(StringRes.Meeting_Request_assigned_to_you_due)
        } else {
            context.getString(StringRes.Meeting_Request_assigned_to_you)
        }
        return TransactionMessage(text)
    }

    /**
     * Builds the detail line for a feed. Types not matched below give an empty string rather than
     * failing.
     */
    override fun forFeedDetails(context: Context, feed: Feed): ActionText {
        // Feeds sent by the current user name "You" as the actor instead of looking up the
        // sender's name.
        val actor = if (feed.isSentFromMyself) {
            context.getString(StringRes.You)
        } else feed.actorName
        val text = when (feed.type) {
            1227 -> {
                val expirationTime = feed.transactionExpirationDate
                // The due-today text drops the date. Any other day, past or future, is formatted
                // into the due-on text.
                if (DateTimeUtils.isToday(expirationTime)) {
                    context.getString(StringRes.Meeting_Request_due_today)
                } else {
                    context.getString(StringRes.Meeting_Request_due_on,
                        DateFormatter.formatDateOrTime(expirationTime, false))
                }
            }
            1221 -> context.getString(StringRes.Meeting_Request_by_actor, actor)
            1220 -> StatusMessages.getParticipantSummary(feed, StatusMessages.MODE_SHORT)
            1232 -> StatusMessages.getParticipantSummary(feed, StatusMessages.MODE_SHORT)
            1222 -> {
                // A pending transaction reports who it is pending on and ignores the step list.
                if (feed.isTransactionPending) {
                    context.getString(StringRes.Meeting_Request_pending_by_actor, actor)
                } else {
                    val steps = feed.activityTransactionSteps
                    // Only the first step's assignee is named. A null or empty list falls through
                    // to the status check.
                    if (steps != null && steps.isNotEmpty()) {
                        val assignee = steps.first().assignee
                        // The host gets the localized "host" label instead of a personal name.
                        val name = if (assignee.isHost) {
                            context.getString(StringRes.host)
                        } else {
                            ActorNameUtils.getFallbackName(assignee)
                        }
                        context.getString(StringRes.Meeting_Request_assigned_to, name)
                    } else if (feed.transactionStatus == 30) {
                        context.getString(StringRes.Meeting_Request_status)
                    } else ""
                }
            }
            else -> ""
        }
        return FeedMessage(text)
    }

    /**
     * Mirrors forFeedDetails, but adds the transaction title to each text and uses the full
     * participant summary. The branches must stay in step with the other feed builders.
     */
    override fun forFeedSummary(context: Context, feed: Feed): ActionText {
        // The transaction is read up front but only used by branches that need the title.
        val txn = feed.transaction
        val actor = if (feed.isSentFromMyself) {
            context.getString(StringRes.You)
        } else feed.actorName
        val text = when (feed.type) {
            1227 -> {
                val controlTime = feed.transactionExpirationDate
                if (DateTimeUtils.isToday(controlTime)) {
                    context.getString(StringRes.Meeting_Request_due_today_with_title, txn.title)
                } else {
                    context.getString(StringRes.Meeting_Request_due_on_with_title,
                        DateFormatter.formatDateOrTime(controlTime, false),
                        txn.title)
                }
            }
            1221 -> context.getString(StringRes.Meeting_Request_by_actor, actor)
            1220 -> StatusMessages.getParticipantSummary(feed, StatusMessages.MODE_FULL)
            1232 -> StatusMessages.getParticipantSummary(feed, StatusMessages.MODE_FULL)
            1222 -> {
                if (feed.isTransactionPending) {
                    context.getString(StringRes.Meeting_Request_pending_by_actor, actor)
                } else {
                    val steps = feed.activityTransactionSteps
                    if (steps != null && steps.isNotEmpty()) {
                        val assignee = steps.first().assignee
                        val name = if (assignee.isHost) {
                            context.getString(StringRes.host)
                        } else {
                            ActorNameUtils.getFallbackName(assignee)
                        }
                        context.getString(StringRes.Meeting_Request_assigned_to_with_title, name, txn.title)
                    } else if (feed.transactionStatus == 30) {
                        context.getString(StringRes.Meeting_Request_status_with_title, txn.title)
                    } else ""
                }
            }
            else -> ""
        }
        return OwnedFeedMessage(text)
    }

    /**
     * The action text depends only on the module, not on the step action. An unknown module yields
     * an empty string.
     */
    override fun forFeedAction(ctx: Context,
                               feed: Feed,
                               action: BinderTransaction.StepAction,
                               module: Int): ActionText {
        val txn = feed.transaction
        val actor: String = if (feed.isSentFromMyself) {
            ctx.getString(StringRes.You)
        } else feed.actorName

        val message: String = if (module == StatusMessages.MODE_FULL) {
            ctx.getString(StringRes.Meeting_Request_action_with_title, actor, txn.title)
        } else if (module == StatusMessages.MODE_SHORT) {
            ctx.getString(StringRes.Meeting_Request_action, actor)
        } else if (module == StatusMessages.MODE_BRIEF) {
            ctx.getString(StringRes.Meeting_Request_action_brief, actor)
        } else ""
        return ActionMessage(message)
    }

    /**
     * Brief variant of the feed texts. Types 1220 and 1232 share the same brief participant
     * summary.
     */
    override fun forFeedStatus(context: Context, feed: Feed): ActionText {
        val actor: String = if (feed.isSentFromMyself) {
            context.getString(StringRes.You)
        } else feed.actorName
        val message: String = when (feed.type) {
            1220 ->
                StatusMessages.getParticipantSummary(feed, StatusMessages.MODE_BRIEF)
            1222 -> {
                if (feed.isTransactionPending) {
                    context.getString(StringRes.Meeting_Request_pending_by_actor, actor)
                } else {
                    val steps = feed.activityTransactionSteps
                    if (steps != null && steps.isNotEmpty()) {
                        val assignee = steps.first().assignee
                        val name = if (assignee.isHost) {
                            context.getString(StringRes.host)
                        } else {
                            ActorNameUtils.getFallbackName(assignee)
                        }
                        context.getString(StringRes.Meeting_Request_assigned_to_brief, name)
                    } else if (feed.transactionStatus == 30) {
                        context.getString(StringRes.Meeting_Request_status_brief)
                    } else ""
                }
            }
            1227 -> {
                val controlTime = feed.transactionExpirationDate
                if (DateTimeUtils.isToday(controlTime)) {
                    context.getString(StringRes.Meeting_Request_due_today_brief)
                } else {
                    context.getString(StringRes.Meeting_Request_due_on_brief,
                        DateFormatter.formatDateOrTime(controlTime, false))
                }
            }
            1232 ->
                StatusMessages.getParticipantSummary(feed, StatusMessages.MODE_BRIEF)
            else -> ""
        }
        return CompactMessage(message)
    }

    /**
     * The subtype is ignored, so every subtype gets a meeting request handler for the given
     * module.
     */
    override fun createTypeInfo(ctx: Context,
                                subtype: String?,
                                module: Int): RequestHandler {
        return MeetingRequestHandler(ctx, module)
    }

    /**
     * One style is returned whatever the subtype.
     */
    override fun getIconResources(subtype: String?): IconResources {
        return DefaultStyle()
    }

    override fun forNotification(ctx: Context,
                                 userNotification: NotificationEntity): ActionText {
        return UserNotificationMessage(userNotification, ctx)
    }

    /**
     * Placeholders never show text for this type.
     */
    override fun forFeedPlaceholder(context: Context, feed: Feed, module: Int): ActionText =
        EmptyMessage()

    internal class ActionMessage(private val message: String): ActionText {
        override fun getText(): String {
            return message
        }
    }

    /**
     * Resolves the text lazily from the notification's localization key. Unknown keys give an
     * empty string.
     */
    class UserNotificationMessage(private val userNotification: NotificationEntity,
                                  private val context: Context) : ActionText {
        override fun getText(): String {
            return when (userNotification.locKey) {
                "TRBDM" -> context.getString(StringRes.Meeting_Request_due_soon)
                "TREM" -> context.getString(StringRes.Meeting_Request_due_today)
                "TRADM" -> {
                    // Only this key shows the expiration, as a short date and time.
                    val dateTime = DateFormatter.formatShortDateTime(userNotification.transactionExpiration)
                    context.getString(StringRes.Meeting_Request_due_date, dateTime)
                }
                "TRAM" -> context.getString(StringRes.Meeting_Request_assigned_to_you)
                else -> ""
            }
        }
    }

    internal class CompactMessage(private val message: String): ActionText {
        override fun getText(): String {
            return message
        }
    }

    internal class TransactionMessage(private val message: String): ActionText {
        override fun getText(): String {
            return message
        }
    }

    internal class OwnedFeedMessage(private val message: String): ActionText {
        override fun getText(): String {
            return message
        }
    }

    internal class FeedMessage(private val message: String): ActionText {
        override fun getText(): String {
            return message
        }
    }

    class EmptyMessage : ActionText {
        override fun getText(): String {
            return ""
        }
    }

    /**
     * The module passed at creation picks which resource getIconResId returns. An unmatched module
     * returns 0.
     */
    class MeetingRequestHandler(private val context: Context,
                                private val mode: Int) : RequestHandler {
        /**
         * Set through setTransaction or withTransaction. It stays null until one of them is
         * called.
         */
        private var transaction: BinderTransaction? = null

        override fun setTransaction(txn: BinderTransaction?) {
            transaction = txn
        }

        override fun getIconResId(): Int {
            return when (mode) {
                StatusMessages.MODE_FULL -> StringRes.Meeting_Request_assigned_to_with_title
                StatusMessages.MODE_SHORT -> StringRes.Meeting_Request_assigned_to
                StatusMessages.MODE_BRIEF -> StringRes.Meeting_Request_assigned_to_brief
                else -> 0
            }
        }

        override fun getTypeName(): String {
            return context.getString(StringRes.Meeting_Request)
        }

        override fun getNewTitle(): String {
            return context.getString(StringRes.New_Meeting_Request)
        }

        override fun getEditLabel(): String {
            return context.getString(StringRes.edit_meeting_request)
        }

        /**
         * The display name and the type name are always the same string.
         */
        override fun getDisplayName(): String {
            return getTypeName()
        }

        override fun getDetailsTitle(): String {
            return context.getString(StringRes.meeting_request_details_title)
        }

        override fun getActionLabel(): String {
            return context.getString(StringRes.meeting_request_details_action)
        }

    }

    class DefaultStyle : IconResources {
        override fun getIconResId(): Int {
            return DrawableResources.meeting_request_icon
        }

        override fun getLabelResId(): Int {
            return DrawableResources.meeting_request_icon
        }

    }
}
