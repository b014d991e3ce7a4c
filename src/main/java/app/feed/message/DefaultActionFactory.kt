package app.feed.message

import android.content.Context
import app.model.BinderTransaction
import app.model.Feed
import app.model.NotificationEntity
import app.res.StringRes
import app.util4.ActorNameUtils
import app.util4.DateFormatter
import app.util4.DateTimeUtils

/**
 * Default factory for generating action text.
 */
object DefaultActionFactory : ActionFactory {

    override fun forTransaction(context: Context, txn: BinderTransaction): ActionText {
        return object : ActionText {
            override fun getText(): String {
                    // An expirationDate of zero or less means no deadline, so such a transaction
                    // is never shown as due now.
                    val isExpired = txn.expirationDate > 0 &&
                            DateFormatter.isBeforeEndOfToday(txn.expirationDate)

                    // The text is recomputed on each read of text, so a transaction can switch
                    // from assigned to due now once the day reaches its expiration.
                    return if (isExpired) {
                        context.getString(StringRes.Transaction_due_now)
                    } else {
                        context.getString(StringRes.Transaction_assigned_to_you)
                    }
                }
        }
    }

    override fun forFeedDetails(context: Context, feed: Feed): ActionText {
        return object : ActionText {
            override fun getText(): String {
                    // Only types 1227 and 1222 produce details; every other type falls through to
                    // an empty string.
                    when (feed.type) {
                        1227 -> {
                            return context.getString(StringRes.Transaction_expired)
                        }
                        1222 -> {
                            // A pending transaction gets no details text at all, whatever its
                            // steps or status hold.
                            if (!feed.isTransactionPending) {
                                val steps = feed.activityTransactionSteps
                                // A completed transaction with steps lists its assignees instead
                                // of a status, for example two steps give "@A @B" inside the
                                // mention string.
                                if (feed.isTransactionCompleted && !steps.isNullOrEmpty()) {
                                    // Mention every assignee of the steps
                                    val stepNames = steps.map { step ->
                                        "@${ActorNameUtils.getUserFallbackName(step.assignee)}"
                                    }.toTypedArray()
                                    return context.getString(
                                        StringRes.Transaction_mentions,
                                        stepNames.joinToString(" ")
                                    )
                                } else {
                                    val status = feed.displayStatus
                                    // A missing displayStatus gives an empty string rather than a
                                    // status line.
                                    if (status != null) {
                                        return context.getString(
                                            StringRes.Transaction_status,
                                            status.optString("text")
                                        )
                                    }
                                }
                            }
                        }
                    }
                    return ""
                }
        }
    }

    override fun forFeedSummary(context: Context, feed: Feed): ActionText {
        return object : ActionText {
            override fun getText(): String {
                    // The sender's own items read as "You" rather than their name.
                    val actorNameWithYou = if (feed.isSentFromMyself) {
                        context.getString(StringRes.You)
                    } else {
                        feed.actorName
                    }

                    when (feed.type) {
                        1227 -> {
                            return context.getString(StringRes.Transaction_expired)
                        }
                        // Types 1220 and 1232 share the same "by actor" wording.
                        1220,
                        1232 -> {
                            return context.getString(StringRes.Transaction_by_actor, actorNameWithYou)
                        }
                        1221 -> {
                            return context.getString(StringRes.Transaction_change_by_actor, actorNameWithYou)
                        }
                        // For 1222 the summary is empty when pending or when completed with steps;
                        // that second case is the one where the details text lists the assignees
                        // instead.
                        1222 -> {
                            if (feed.isTransactionPending) {
                                return ""
                            }

                            val steps = feed.activityTransactionSteps
                            if (feed.isTransactionCompleted && !steps.isNullOrEmpty()) {
                                return ""
                            }

                            val status = feed.displayStatus
                            if (status != null) {
                                return context.getString(
                                    StringRes.Transaction_status,
                                    status.optString("text")
                                )
                            }
                            return ""
                        }
                        else -> return ""
                    }
                }
        }
    }

    /**
     * The returned handler keeps the transaction passed to setTransaction, and null clears it.
     */
    override fun createTypeInfo(context: Context, subtype: String?, module: Int): RequestHandler {
        return object : RequestHandler {
            private var transaction: BinderTransaction? = null

            override fun setTransaction(txn: BinderTransaction?) {
                transaction = txn
            }

            override fun getDisplayName(): String = getTypeName()

            override fun getIconResId(): Int = 0

            /**
             * Reading newTitle, detailsTitle, editLabel or actionLabel on this handler throws
             * NotImplementedError, so callers must only use displayName, iconResId and
             * getTypeName.
             */
            override fun getNewTitle(): String = TODO("Not yet implemented")

            override fun getDetailsTitle(): String = TODO("Not yet implemented")

            override fun getEditLabel(): String = TODO("Not yet implemented")

            override fun getActionLabel(): String = TODO("Not yet implemented")

            override fun getTypeName(): String {
                return context.getString(StringRes.Transaction)
            }
        }
    }

    /**
     * The subtype is ignored; every subtype gets the same shared icon set.
     */
    override fun getIconResources(subtype: String?): IconResources {
        return app.feed.message.getIconResources()
    }

    override fun forFeedAction(
        context: Context,
        feed: Feed,
        action: BinderTransaction.StepAction,
        module: Int
    ): ActionText {
        return object : ActionText {
            override fun getText(): String = ""  // No action text for default factory
        }
    }

    override fun forFeedStatus(context: Context, feed: Feed): ActionText {
        return object : ActionText {
            override fun getText(): String {
                    when (feed.type) {
                        1227 -> {
                            return context.getString(StringRes.Transaction_expired)
                        }
                        1222 -> {
                            if (!feed.isTransactionPending) {
                                val steps = feed.activityTransactionSteps
                                // Status is shown when displayStatus is not marked empty, or when
                                // there are no steps to show instead.
                                if (!feed.isDisplayStatusEmpty || steps.isNullOrEmpty()) {
                                    val status = feed.displayStatus
                                    if (status != null) {
                                        return context.getString(
                                            StringRes.Transaction_status,
                                            status.optString("text")
                                        )
                                    }
                                }
                            }
                        }
                    }
                    return ""
                }
        }
    }

    override fun forNotification(context: Context, userNotification: NotificationEntity): ActionText {
        return object : ActionText {
            override fun getText(): String {
                    // An unrecognised or empty locKey yields an empty string.
                    when (userNotification.locKey) {
                        "TRAM" -> {
                            return context.getString(StringRes.Transaction_assigned_to_you)
                        }
                        "TREM" -> {
                            return context.getString(StringRes.Transaction_due_today)
                        }
                        "TRADM" -> {
                            // Only the overdue key includes a date, formatted from the
                            // notification's expiration value.
                            val expirationDate = userNotification.transactionExpiration
                            val date = DateTimeUtils.formatShortDateTime(expirationDate)
                            return context.getString(StringRes.Transaction_overdue, date)
                        }
                        "TRBDM" -> {
                            return context.getString(StringRes.Transaction_due_soon)
                        }
                        else -> return ""
                    }
                }
        }
    }

    override fun forFeedPlaceholder(context: Context, feed: Feed, module: Int): ActionText {
        return object : ActionText {
            override fun getText(): String = ""  // No placeholder for default factory
        }
    }
}
