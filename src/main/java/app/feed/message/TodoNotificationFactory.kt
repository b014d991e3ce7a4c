/*
 * Builds the display text for to-do items in feeds, notifications and editing screens. Each text
 * is wrapped in a small ActionText or RequestHandler object. The feed methods branch on the feed's
 * numeric type and pick full, short or brief wording. They share one actor rule: the localized You
 * string when the actor is available, otherwise the feed's actor name. Text is resolved when the
 * factory method runs (forNotification is the exception), so later changes to the feed or
 * transaction do not show up in an ActionText already returned.
 */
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
import app.model.BinderTransaction.StepAction

class TodoNotificationFactory : ActionFactory {
    /**
     * A positive expirationDate before the end of today gives the due-today text. Zero, a negative
     * value or a later date gives the assigned-to-you text. For example, an expiration of 0 never
     * reaches the date check, so it always yields the assigned text.
     */
    override fun forTransaction(context: Context, txn: BinderTransaction): ActionText {
        val actionName =
            if (txn.expirationDate > 0 && DateFormatter.isBeforeEndOfToday(txn.expirationDate))
                context.getString(StringRes.Todo_due_by_today)
            else
                context.getString(StringRes.Todo_assigned_to_you)

        // The anonymous ActionText captures the already-resolved string, so getText does no
        // further lookups.
        return object : ActionText {
            override fun getText(): String {
                return actionName
            }
        }
    }

    override fun forFeedDetails(
        context: Context,
        feed: Feed
    ): ActionText {
        var txtActor = ""
        if (feed.isActorAvailable)
            txtActor = context.getString(StringRes.You)
        else
            txtActor = feed.actorName

        // Short wording per feed type. Types 1220 and 1232 delegate to the participant summary in
        // short mode, 1221 names the actor, and any other type yields an empty string.
        val actionName = when (feed.getType()) {
            1227 -> {
                val expDate = feed.getTransactionExpirationDate()
                // The expiration date is used as read. A date that is today chooses the fixed
                // due-today text, and any other date is formatted and inserted into the due-on
                // text.
                if (DateFormatter.isToday(expDate)) {
                    context.getString(StringRes.Todo_due_today_short)
                } else {
                    val time = DateTimeUtils.formatDateOrTime(expDate, false)
                    context.getString(StringRes.Todo_due_on_short, time)
                }
            }

            1222 -> {
                var name = ""
                // Order of precedence: a pending transaction wins. Otherwise the first step's
                // assignee names the item, and only when there are no steps does status 30 produce
                // the completed text. If none applies, the result stays empty.
                if (feed.isTransactionPending)
                    name = context.getString(StringRes.Todo_pending_short, txtActor)
                else {
                    val assignList = feed.getActivityTransactionSteps()
                    if (assignList != null && !assignList.isEmpty()) {
                        // Only the first step in the list is used. An assignee flagged isHost gets
                        // the shared host label instead of a fallback name.
                        val asst = assignList.get(0).getAssignee()
                        name = if (asst.isHost)
                            context.getString(StringRes.Assignee_host)
                        else
                            ActorNameUtils.getFallbackName(asst)
                        name = context.getString(StringRes.Todo_assigned_to_short, name)
                    } else if (feed.getTransactionStatus() == 30)
                        name = context.getString(StringRes.Todo_completed_short)
                }
                name
            }

            1220 -> StatusMessages.getParticipantSummary(
                feed,
                StatusMessages.MODE_SHORT
            )

            1221 -> context.getString(
                StringRes.Todo_updated_by,
                txtActor
            )

            1232 -> StatusMessages.getParticipantSummary(
                feed,
                StatusMessages.MODE_SHORT
            )

            else -> ""
        }

        return object : ActionText {
            override fun getText(): String {
                return actionName
            }
        }
    }

    override fun forFeedSummary(context: Context, feed: Feed): ActionText {
        // Full-length counterpart of forFeedDetails whose strings also carry the transaction
        // title. The transaction is read up front because the 1227 and 1222 branches embed its
        // title.
        val taskRole = feed.getTransaction()

        var txtActor = ""
        if (feed.isActorAvailable)
            txtActor = context.getString(StringRes.You)
        else
            txtActor = feed.actorName

        var actionName = ""
        // This when has no else branch, so an unknown type leaves actionName as the empty string
        // set above.
        when (feed.getType()) {
            1227 -> {
                val expDate = feed.getTransactionExpirationDate()
                val taskName = taskRole.getTitle()
                if (DateFormatter.isToday(expDate)) {
                    actionName = context.getString(StringRes.Todo_due_today_full, taskName)
                } else {
                    val time = DateTimeUtils.formatDateOrTime(expDate, false)
                    actionName = context.getString(StringRes.Todo_due_on_full, time, taskName)
                }
            }

            1222 -> {
                var name = ""
                if (feed.isTransactionPending)
                    actionName = context.getString(StringRes.Todo_pending, txtActor)
                else {
                    val assignList = feed.getActivityTransactionSteps()
                    if (assignList != null && !assignList.isEmpty()) {
                        val asst = assignList.get(0).getAssignee()
                        name = if (asst.isHost)
                            context.getString(StringRes.Assignee_host)
                        else
                            ActorNameUtils.getFallbackName(asst)
                        actionName = context.getString(StringRes.Todo_assigned_to_full, name, taskRole.getTitle())
                    } else if (feed.getTransactionStatus() == 30)
                        actionName = context.getString(StringRes.Todo_completed_full, taskRole.getTitle())
                }
            }

            1220 -> actionName = StatusMessages.getParticipantSummary(
                feed,
                StatusMessages.MODE_FULL
            )

            1221 -> actionName = context.getString(
                StringRes.Todo_updated_by,
                txtActor
            )

            1232 -> actionName = StatusMessages.getParticipantSummary(
                feed,
                StatusMessages.MODE_FULL
            )
        }

        // Copied into a val so the anonymous object returns this fixed string rather than reading
        // the mutable var.
        val name = actionName
        return object : ActionText {
            override fun getText(): String {
                return name
            }
        }
    }

    /**
     * The step action is not consulted; the wording depends only on format and the actor label. A
     * format other than the three modes leaves the text empty. Only the full mode adds the
     * transaction title.
     */
    override fun forFeedAction(
        context: Context,
        feed: Feed,
        action: StepAction,
        format: Int
    ): ActionText {
        val taskRole = feed.getTransaction()
        var txtActor: String = if (feed.isActorAvailable) {
            context.getString(StringRes.You)
        } else {
            feed.actorName
        }

        var actionName = ""
        if (format == StatusMessages.MODE_FULL) {
            val taskName = taskRole.getTitle()
            actionName = context.getString(StringRes.Todo_step_action_full, txtActor, taskName)
        } else if (format == StatusMessages.MODE_SHORT) {
            actionName = context.getString(StringRes.Todo_step_action_short, txtActor)
        } else if (format == StatusMessages.MODE_BRIEF) {
            actionName = context.getString(StringRes.Todo_step_action_brief, txtActor)
        }

        val name = actionName
        return object : ActionText {
            override fun getText(): String {
                return name
            }
        }
    }

    override fun forFeedStatus(
        context: Context,
        feed: Feed
    ): ActionText {
        var txtActor = ""
        if (feed.isActorAvailable)
            txtActor = context.getString(StringRes.You)
        else
            txtActor = feed.actorName

        val actionName = when (feed.getType()) {
            1227 -> {
                val expDate = feed.getTransactionExpirationDate()
                if (DateFormatter.isToday(expDate)) {
                    context.getString(StringRes.Todo_due_today_brief)
                } else {
                    val time = DateTimeUtils.formatDateOrTime(expDate, false)
                    context.getString(StringRes.Todo_due_on_brief, time)
                }
            }

            1222 -> {
                var name = ""
                if (feed.isTransactionPending)
                    name = context.getString(StringRes.Todo_pending, txtActor)
                else {
                    val assignList = feed.getActivityTransactionSteps()
                    if (assignList != null && !assignList.isEmpty()) {
                        val asst = assignList.get(0).getAssignee()
                        name = if (asst.isHost)
                            context.getString(StringRes.Assignee_host)
                        else
                            ActorNameUtils.getFallbackName(asst)
                        name = context.getString(StringRes.Todo_assigned_to_brief, name)
                    } else if (feed.getTransactionStatus() == 30)
                        name = context.getString(StringRes.Todo_completed_brief)
                }

                name
            }

            1220 -> StatusMessages.getParticipantSummary(
                feed,
                StatusMessages.MODE_BRIEF
            )

            1232 -> StatusMessages.getParticipantSummary(
                feed,
                StatusMessages.MODE_BRIEF
            )

            else -> ""
        }

        return object : ActionText {
            override fun getText(): String {
                return actionName
            }
        }
    }

    /**
     * subtype is not read. format selects the value later returned by getIconResId, and any
     * unrecognised format gives 0.
     */
    override fun createTypeInfo(
        context: Context,
        subtype: String?,
        format: Int
    ): RequestHandler {
        val iconRes = when (format) {
            StatusMessages.MODE_FULL -> StringRes.Todo_assigned_to_full
            StatusMessages.MODE_SHORT -> StringRes.Todo_assigned_to_short
            StatusMessages.MODE_BRIEF -> StringRes.Todo_assigned_to_brief
            else -> 0
        }

        return object : RequestHandler {

            private var task: BinderTransaction? = null

            override fun setTransaction(task: BinderTransaction?) {
                this.task = task
            }

            override fun getNewTitle(): String {
                return context.getString(StringRes.new_todo)
            }

            override fun getEditLabel(): String {
                return context.getString(StringRes.Edit_ToDo)
            }

            override fun getActionLabel(): String {
                return context.getString(StringRes.Add_details)
            }

            override fun getDetailsTitle(): String {
                return context.getString(StringRes.Review_todo_details)
            }

            override fun getTypeName(): String {
                return context.getString(StringRes.To_Do_)
            }

            /**
             * The display name is the same localized type name that getTypeName returns.
             */
            override fun getDisplayName(): String {
                return getTypeName()
            }

            override fun getIconResId(): Int {
                return iconRes
            }
        }
    }

    /**
     * subtype is ignored, and both getters return the same to-do drawable.
     */
    override fun getIconResources(subtype: String?): IconResources {
        return object : IconResources {
            override fun getIconResId(): Int {
                return DrawableResources.drawableTodo
            }

            override fun getLabelResId(): Int {
                return DrawableResources.drawableTodo
            }
        }
    }

    /**
     * Unlike the other methods, the text is resolved from locKey on each getText call. An
     * unrecognised key returns an empty string.
     */
    override fun forNotification(
        context: Context,
        userNotification: NotificationEntity
    ): ActionText {
        return object : ActionText {
            override fun getText(): String {
                when (userNotification.locKey) {
                    "TRAM" -> return context.getString(StringRes.Todo_assigned_to_you)
                    "TRADM" -> {
                        // Only this key reads the notification's expiration, formatting it as a
                        // short date-time for the due-on-date text.
                        val time: String = DateTimeUtils.formatShortDateTime(
                            userNotification.transactionExpiration
                        )
                        return context.getString(StringRes.Todo_due_on_date, time)
                    }

                    "TRBDM" -> return context.getString(StringRes.Todo_due_soon)
                    "TREM" -> return context.getString(StringRes.Todo_due_today)
                }

                return ""
            }
        }
    }

    /**
     * Always yields empty text, whatever the feed or format.
     */
    override fun forFeedPlaceholder(
        context: Context,
        feed: Feed,
        format: Int
    ): ActionText {
        val actionName = ""
        return object : ActionText {
            override fun getText(): String {
                return actionName
            }
        }
    }
}
