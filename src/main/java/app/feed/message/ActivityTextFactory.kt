/*
 * Turns transaction-related records into user-facing text and icons, choosing between two sets of
 * strings depending on whether the transaction's subType is "Ixrerex". Each context gets its own
 * ActionText object: a bare transaction, a feed in details, summary, status, action or placeholder
 * form, or a push notification. Because the text is built only when getText is called, the Feed or
 * NotificationEntity is read at that moment, not when the object is created. Most non-Ixrerex
 * strings embed a type name, which comes from building a RequestHandler with createTypeInfo,
 * binding the transaction and calling getTypeName. Three display modes recur: MODE_FULL picks the
 * "_with_title" resources, MODE_SHORT the plain ones and MODE_BRIEF the ones ending in an
 * underscore.
 */
package app.feed.message

import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import app.model.BinderTransaction
import app.model.Feed
import app.model.NotificationEntity
import app.res.DrawableResources
import app.res.StringRes
import app.session.SessionManager
import app.util4.ActorNameUtils
import app.util4.DateFormatter
import app.util4.DateTimeUtils
import app.util4.StatusMessages
import app.util4.BinderActionUtil
import com.bumptech.glide.Glide

/**
 * A factory for generating various forms of user feedback for transaction-related Activity messages.
 */
class ActivityTextFactory : ActionFactory {
    /**
     * Created the first time ixrerexIcon is read and reused after that. Kotlin's default lazy is
     * synchronized, so two threads asking at once still get the same instance.
     */
    private val ixrerexIconLazy = lazy {
        IxrerexIcon()
    }
    /**
     * Same pattern as the Ixrerex icon. One DefaultIcon serves every subtype other than exactly
     * "Ixrerex".
     */
    private val defaultIconLazy = lazy {
        DefaultIcon()
    }

    /**
     * The handler keeps both subtype and module, so getIconResId later answers for the mode passed
     * here, not for anything passed afterwards. For "Ixrerex" every label is a fixed resource. For
     * any other subtype, including null, the labels are built around a type name taken from
     * whatever transaction is bound through setTransaction.
     */
    override fun createTypeInfo(context: Context, subtype: String?, module: Int): RequestHandler {
        return if (subtype == "Ixrerex") {
            object : RequestHandler {
                private var boundTransaction: BinderTransaction? = null

                override fun setTransaction(arg: BinderTransaction?) {
                    boundTransaction = arg
                }

                /**
                 * Returns a StringRes id, not a drawable, picked by module: FULL, SHORT and BRIEF
                 * give the with-title, plain and underscore variants of ixrerex_assigned_to_user.
                 * Any other module value returns 0.
                 */
                override fun getIconResId(): Int {
                    if (subtype == "Ixrerex") {
                        when (module) {
                            StatusMessages.MODE_FULL -> return StringRes.ixrerex_assigned_to_user_with_title
                            StatusMessages.MODE_SHORT -> return StringRes.ixrerex_assigned_to_user
                            StatusMessages.MODE_BRIEF -> return StringRes.ixrerex_assigned_to_user_
                        }
                        return 0
                    }
                    return 0
                }

                /**
                 * None of these labels takes a format argument. Unlike the default handler, their
                 * text never changes with the bound transaction.
                 */
                override fun getEditLabel(): String {
                    return context.getString(StringRes.edit_ixrerex)
                }

                override fun getDisplayName(): String {
                    return context.getString(StringRes.ixrerex_short)
                }

                override fun getDetailsTitle(): String {
                    return context.getString(StringRes.review_ixrerex_details)
                }

                override fun getNewTitle(): String {
                    return context.getString(StringRes.ixrerex_Identity_Verification)
                }

                override fun getTypeName(): String {
                    return context.getString(StringRes.ixrerex_app_name)
                }

                override fun getActionLabel(): String {
                    return context.getString(StringRes.add_ixrerex_details)
                }
            }
        } else {
            // Fallback handler for every subtype other than "Ixrerex". Its labels are formatted
            // with getTypeName, so they follow the appName of the bound transaction.
            object : RequestHandler {
                private var boundTransaction: BinderTransaction? = null

                override fun setTransaction(arg: BinderTransaction?) {
                    boundTransaction = arg
                }

                /**
                 * Lets getTypeName read the transaction stored by setTransaction. It is null until
                 * something is bound.
                 */
                fun getTransaction(): BinderTransaction? {
                    return boundTransaction
                }

                /**
                 * Same module-to-resource mapping as the Ixrerex handler, using the
                 * type_assigned_to_user family. Other code formats these resources with the type
                 * name first and the assignee second, as at the 1222 assigned branch.
                 */
                override fun getIconResId(): Int {
                    when (module) {
                        StatusMessages.MODE_FULL -> return StringRes.type_assigned_to_user_with_title
                        StatusMessages.MODE_SHORT -> return StringRes.type_assigned_to_user
                        StatusMessages.MODE_BRIEF -> return StringRes.type_assigned_to_user_
                    }
                    return 0
                }

                override fun getEditLabel(): String {
                    // The type name is passed as the format argument. An edit label built before a
                    // transaction is bound therefore uses the generic Transaction string.
                    return context.getString(StringRes.edit_type, getTypeName())
                }

                override fun getDisplayName(): String {
                    return getTypeName()
                }

                override fun getDetailsTitle(): String {
                    return context.getString(StringRes.review_type_details, getTypeName())
                }

                /**
                 * The default handler has no resource for a new-item title or an action label, so
                 * both come back empty. Callers showing them get blank text rather than a
                 * fallback.
                 */
                override fun getNewTitle(): String {
                    return ""
                }

                /**
                 * Worked example: a bound transaction whose appName is "Forms" yields "Forms". If
                 * no transaction is bound, or its appName is null, the localized Transaction
                 * string is returned instead, so the result is never null.
                 */
                override fun getTypeName(): String {
                    getTransaction()?.let { txn ->
                        val appName = txn.appName
                        if (appName != null) {
                            return appName
                        }
                    }
                    return context.getString(StringRes.Transaction)
                }

                override fun getActionLabel(): String {
                    return ""
                }
            }
        }
    }

    /**
     * The subtype match is exact and case-sensitive. "ixrerex", "" or null all get the shared
     * default icon.
     */
    override fun getIconResources(subtype: String?): IconResources {
        return if (subtype == "Ixrerex") ixrerexIcon else defaultIcon
    }

    private val ixrerexIcon: IxrerexIcon
        get() {
            return ixrerexIconLazy.value
        }
    val defaultIcon: IconResources
        get() {
            return defaultIconLazy.value
        }

    /**
     * The two outcomes are due-today text or assigned-to-you text, decided when getText runs, not
     * when this method is called.
     */
    override fun forTransaction(context: Context, txn: BinderTransaction): ActionText {
        return object : ActionText {
            override fun getText(): String {
                // An expirationDate of 0 or below skips the date test, so a transaction with no
                // deadline always gets the assigned-to-you text. A positive date gives due-today
                // text only when DateTimeUtils.isBeforeEndOfToday accepts it.
                val isEnding = txn.expirationDate > 0L && DateTimeUtils.isBeforeEndOfToday(txn.expirationDate)
                if (txn.subType == "Ixrerex") {
                    return context.getString(if (isEnding) StringRes.ixrerex_due_today else StringRes.ixrerex_assigned_to_you)
                } else {
                    // Passes txn.appName directly as the format argument rather than going through
                    // getTypeName, so the generic Transaction fallback is not applied here.
                    return context.getString(if (isEnding) StringRes.type_due_today else StringRes.type_assigned_to_you, txn.appName)
                }
            }
        }
    }

    /**
     * Produces the details-view line for a feed, branching on its numeric type code. Every type
     * not listed returns an empty string.
     */
    override fun forFeedDetails(context: Context, feed: Feed): ActionText {
        return object : ActionText {
            override fun getText(): String {
                // safeTransaction may be null, so each use goes through ?. . A null transaction
                // gives createTypeInfo a null subtype, which selects the default handler.
                val txn = feed.safeTransaction
                when (feed.type) {
                    1220, 1232 -> {
                        return StatusMessages.getAssignedActionFeedMsg(feed, StatusMessages.MODE_SHORT)
                    }

                    1221 -> {
                        // The acting user is shown as capitalised "You" when the feed is
                        // self-action. Assignees further down use the lowercase "you" resource
                        // instead.
                        val name = if (feed.isSelfAction) context.getString(StringRes.You) else feed.actorName
                        // The Ixrerex test for this type reads activityTransaction, not the
                        // safeTransaction held in txn.
                        val activityTxn = feed.activityTransaction
                        if (activityTxn?.subType == "Ixrerex") {
                            return context.getString(StringRes.actor_transaction_Ixrerex, name)
                        } else {
                            return context.getString(StringRes.actor_transaction, name)
                        }
                    }

                    1222 -> {
                        // Checks run in a fixed order: pending, then status 40, then a non-empty
                        // step list, then status 30. A status-40 transaction that still lists
                        // steps therefore gets the canceled text, and status 30 is only tested
                        // when there are no steps.
                        if (feed.isTransactionPending) {
                            val name = if (feed.isSelfAction) context.getString(StringRes.You) else feed.actorName
                            if (txn?.subType == "Ixrerex") {
                                return context.getString(StringRes.actor_updated_this_ixrerex, name)
                            } else {
                                return context.getString(StringRes.actor_updated_this_type, name, createTypeInfo(context, txn?.subType).withTransaction(txn).getTypeName())
                            }
                        } else {
                            if (feed.transactionStatus == 40) {
                                if (txn?.subType == "Ixrerex") {
                                    return context.getString(StringRes.ixrerex_canceled)
                                } else {
                                    return context.getString(StringRes.type_canceled, createTypeInfo(context, txn?.subType).withTransaction(txn).getTypeName())
                                }
                            } else if (feed.transactionSteps?.isNotEmpty() ?: false) {
                                // Only the first step's assignee is named. A host assignee becomes
                                // the lowercase "you"; anyone else is named by
                                // ActorNameUtils.getFallbackName.
                                val assignee = feed.transactionSteps[0].assignee
                                val name = if (assignee.isHost) context.getString(StringRes.you) else ActorNameUtils.getFallbackName(assignee)
                                if (txn?.subType == "Ixrerex") {
                                    return context.getString(StringRes.ixrerex_assigned_to_user, name)
                                } else {
                                    return context.getString(StringRes.type_assigned_to_user, createTypeInfo(context, txn?.subType).withTransaction(txn).getTypeName(), name)
                                }
                            } else {
                                if (feed.transactionStatus == 30) {
                                    if (txn?.subType == "Ixrerex") {
                                        return context.getString(StringRes.ixrerex_completed)
                                    } else {
                                        return context.getString(StringRes.type_completed, createTypeInfo(context, txn?.subType).withTransaction(txn).getTypeName())
                                    }
                                } else {
                                    // A non-pending transaction with no steps and a status other
                                    // than 40 or 30 produces no text.
                                    return ""
                                }
                            }
                        }
                    }

                    1227 -> {
                        // The same expiration timestamp feeds both the isToday test and
                        // formatDateOrTime(expDate, false) for the other-day wording.
                        val expDate = feed.transactionExpirationDate
                        if (txn?.subType == "Ixrerex") {
                            if (DateTimeUtils.isToday(expDate)) {
                                return context.getString(StringRes.ixrerex_due_today)
                            } else {
                                val expTime = DateFormatter.formatDateOrTime(expDate, false)
                                return context.getString(StringRes.ixrerex_due_on_date, expTime)
                            }
                        } else {
                            if (DateTimeUtils.isToday(expDate)) {
                                return context.getString(StringRes.type_due_today, createTypeInfo(context, txn?.subType).withTransaction(txn).getTypeName())
                            } else {
                                val expTime = DateFormatter.formatDateOrTime(expDate, false)
                                return context.getString(StringRes.type_due_on_date, createTypeInfo(context, txn?.subType).withTransaction(txn).getTypeName(), expTime)
                            }
                        }
                    }

                    1331 -> {
                        // Only workflow updates with action ADD_STEP produce text here. The
                        // subtype test ignores case in this branch, unlike the == tests elsewhere,
                        // so "ixrerex" counts as Ixrerex.
                        if (TextUtils.equals(feed.workflowUpdateAction, "ADD_STEP")) {
                            val name = if (feed.isSelfAction) context.getString(StringRes.You) else feed.actorName
                            if ("Ixrerex".equals(txn?.subType, true)) {
                                return context.getString(StringRes.actor_added_ixrerex_step, name)
                            } else {
                                return context.getString(StringRes.actor_added_type_step, name, createTypeInfo(context, txn?.subType).withTransaction(txn).getTypeName())
                            }
                        } else {
                            return ""
                        }
                    }

                    else -> {
                        return ""
                    }
                }
            }
        }
    }

    /**
     * Summary-view text, the MODE_FULL counterpart of forFeedDetails. It reads feed.transaction
     * rather than safeTransaction, and works out the actor name once for every branch.
     */
    override fun forFeedSummary(context: Context, feed: Feed): ActionText {
        return object : ActionText {
            override fun getText(): String {
                val txn = feed.transaction
                val name = if (feed.isSelfAction) context.getString(StringRes.You) else feed.actorName
                when (feed.type) {
                    1220, 1232 -> {
                        return StatusMessages.getAssignedActionFeedMsg(feed, StatusMessages.MODE_FULL)
                    }

                    // Unlike the details view, a non-Ixrerex transaction for this type gives an
                    // empty summary.
                    1221 -> {
                        if (txn.subType == "Ixrerex") {
                            return context.getString(StringRes.actor_transaction_Ixrerex, name)
                        } else {
                            return ""
                        }
                    }

                    1222 -> {
                        // Title and appName default to "" so the with-title format arguments never
                        // receive null. This branch has no status-40 case: a non-pending
                        // transaction goes straight to the step check.
                        val title = txn?.title ?: ""
                        val appName = txn?.let { it.appName } ?: ""
                        if (txn.subType == "Ixrerex") {
                            if (feed.isTransactionPending) {
                                return context.getString(StringRes.actor_updated_this_ixrerex, name)
                            } else if (feed.transactionSteps?.isNotEmpty() ?: false) {
                                val assignee = feed.transactionSteps[0].assignee
                                // The first step's assignee fills the assignee slot and the title
                                // follows it. Host assignees read as lowercase "you".
                                val actor2 = if (assignee.isHost) context.getString(StringRes.you) else ActorNameUtils.getFallbackName(assignee)
                                return context.getString(StringRes.ixrerex_assigned_to_user_with_title, actor2, title)
                            } else {
                                if (feed.transactionStatus == 30) {
                                    return context.getString(StringRes.ixrerex_completed_with_title, title)
                                } else {
                                    return ""
                                }
                            }
                        } else {
                            if (feed.isTransactionPending) {
                                // The pending text uses getTypeName, which can fall back to the
                                // generic Transaction label. The assigned and completed texts
                                // below format the raw appName, which may be empty.
                                return context.getString(StringRes.actor_updated_this_type, name, createTypeInfo(context, txn.subType).withTransaction(txn).getTypeName())
                            } else if (feed.transactionSteps?.isNotEmpty() ?: false) {
                                val assignee = feed.transactionSteps[0].assignee
                                val actor2 = if (assignee.isHost) context.getString(StringRes.you) else ActorNameUtils.getFallbackName(assignee)
                                return context.getString(StringRes.type_assigned_to_user_with_title, appName, actor2, title)
                            } else {
                                if (feed.transactionStatus == 30) {
                                    // Reached only with no steps. Status 30 selects the
                                    // completed-with-title resource; any other status yields "".
                                    return context.getString(StringRes.type_completed_with_title, appName, title)
                                } else {
                                    return ""
                                }
                            }
                        }
                    }

                    1227 -> {
                        // Here appName becomes "" when null, and both the due-today and
                        // due-on-date forms append the transaction title.
                        val title: String = txn.title
                        val appName = txn.appName ?: ""
                        val expDate = feed.transactionExpirationDate
                        if (txn.subType == "Ixrerex") {
                            if (DateTimeUtils.isToday(expDate)) {
                                return context.getString(StringRes.ixrerex_due_today_with_title, title)
                            } else {
                                val expTime = DateFormatter.formatDateOrTime(expDate, false)
                                return context.getString(StringRes.ixrerex_due_on_date_with_title, expTime, title)
                            }
                        } else {
                            if (DateTimeUtils.isToday(expDate)) {
                                return context.getString(StringRes.type_due_today_with_title, appName, title)
                            } else {
                                val expTime = DateFormatter.formatDateOrTime(expDate, false)
                                return context.getString(StringRes.type_due_on_date_with_title, appName, expTime, title)
                            }
                        }
                    }

                    else -> {
                        return ""
                    }
                }
            }
        }
    }

    /**
     * The module argument picks between with-title, plain and underscore resources. Inside Ixrerex
     * feeds, action.type decides between the verification-started wording and the generic action
     * wording.
     */
    override fun forFeedAction(context: Context, feed: Feed, action: BinderTransaction.StepAction, module: Int): ActionText {
        return object : ActionText {
            override fun getText(): String {
                val txn = feed.transaction
                val title = txn.title
                val name = if (feed.isSelfAction) context.getString(StringRes.You) else feed.actorName
                if (txn.subType == "Ixrerex") {
                    if (module == StatusMessages.MODE_FULL) {
                        // Only an action.type of exactly ACTION_TYPE_START_VERIFICATION gets the
                        // verification wording; every other action type, including null, gets the
                        // generic one.
                        return if (action.type == "ACTION_TYPE_START_VERIFICATION") context.getString(StringRes.ixrerex_verification_started_with_title, name, title) else context.getString(StringRes.ixrerex_action_with_title, name, title)
                    } else if (module == StatusMessages.MODE_SHORT) {
                        return if (action.type == "ACTION_TYPE_START_VERIFICATION") context.getString(StringRes.ixrerex_verification_started, name) else context.getString(StringRes.ixrerex_action, name)
                    } else if (module == StatusMessages.MODE_BRIEF) {
                        return if (action.type == "ACTION_TYPE_START_VERIFICATION") context.getString(StringRes.ixrerex_verification_started_, name) else context.getString(StringRes.ixrerex_action_, name)
                    }
                } else {
                    // For other subtypes the wording depends on the status of the first step of
                    // activityTransaction. For example, steps [status 20] give the in-progress
                    // text, while a missing activity transaction or an empty step list leaves
                    // stepStatus at 0, which gives "".
                    val typeName = createTypeInfo(context, txn.subType).withTransaction(txn).getTypeName()
                    val activityTxn = feed.activityTransaction
                    val fetchSteps = activityTxn?.fetchSteps()
                    var stepStatus = 0
                    if (activityTxn != null && fetchSteps != null && fetchSteps.isNotEmpty()) {
                        stepStatus = fetchSteps[0].status
                    }
                    if (module == StatusMessages.MODE_FULL) {
                        return if (stepStatus == 30) {
                            context.getString(StringRes.type_step_completed_with_title, name, typeName, title)
                        } else if (stepStatus == 20) {
                            context.getString(StringRes.type_step_in_progress_with_title, name, typeName, title)
                        } else {
                            ""
                        }
                    } else if (module == StatusMessages.MODE_SHORT) {
                        return if (stepStatus == 30) {
                            context.getString(StringRes.type_step_completed, name, typeName)
                        } else if (stepStatus == 20) {
                            context.getString(StringRes.type_step_in_progress, name, typeName)
                        } else {
                            ""
                        }
                    } else if (module == StatusMessages.MODE_BRIEF) {
                        return if (stepStatus == 30) {
                            context.getString(StringRes.type_step_completed_, name, typeName)
                        } else if (stepStatus == 20) {
                            context.getString(StringRes.type_step_in_progress_, name, typeName)
                        } else {
                            ""
                        }
                    }
                }
                // Reached when module is none of FULL, SHORT or BRIEF, in either subtype branch.
                return ""
            }
        }
    }

    /**
     * Status-line text using the MODE_BRIEF resources, whose names end with an underscore. It
     * covers the same feed types as the details view plus 1400.
     */
    override fun forFeedStatus(context: Context, feed: Feed): ActionText {
        return object : ActionText {
            override fun getText(): String {
                val txn = feed.safeTransaction
                when (feed.type) {
                    1220, 1232 -> {
                        return StatusMessages.getAssignedActionFeedMsg(feed, StatusMessages.MODE_BRIEF)
                    }

                    1222 -> {
                        if (feed.isTransactionPending) {
                            val name = if (feed.isSelfAction) context.getString(StringRes.You) else feed.actorName
                            if (txn?.subType == "Ixrerex") {
                                return context.getString(StringRes.actor_updated_this_ixrerex, name)
                            } else {
                                return context.getString(StringRes.actor_updated_this_type, name, createTypeInfo(context, txn?.subType).withTransaction(txn).getTypeName())
                            }
                        } else {
                            // Follows the same order as the details view, but the final completion
                            // check reads txn.status rather than feed.transactionStatus, and needs
                            // a non-null transaction.
                            if (feed.transactionStatus == 40) {
                                if (txn?.subType == "Ixrerex") {
                                    return context.getString(StringRes.ixrerex_canceled_)
                                } else {
                                    return context.getString(StringRes.type_canceled_, createTypeInfo(context, txn?.subType).withTransaction(txn).getTypeName())
                                }
                            } else if (feed.transactionSteps?.isNotEmpty() ?: false) {
                                val assignee = feed.transactionSteps[0].assignee
                                // As in the other views, only the first step's assignee is shown,
                                // with host users rendered as lowercase "you".
                                val actor2 = if (assignee.isHost) context.getString(StringRes.you) else ActorNameUtils.getFallbackName(assignee)
                                if (txn?.subType == "Ixrerex") {
                                    return context.getString(StringRes.ixrerex_assigned_to_user_, actor2)
                                } else {
                                    return context.getString(StringRes.type_assigned_to_user_, createTypeInfo(context, txn?.subType).withTransaction(txn).getTypeName(), actor2)
                                }
                            } else {
                                if (txn != null && txn.status == 30) {
                                    if (txn.subType == "Ixrerex") {
                                        return context.getString(StringRes.ixrerex_completed_)
                                    } else {
                                        return context.getString(StringRes.type_completed_, createTypeInfo(context, txn.subType).withTransaction(txn).getTypeName())
                                    }
                                } else {
                                    return ""
                                }
                            }
                        }
                    }

                    1227 -> {
                        // For Ixrerex the expiration is formatted only in the not-today case. The
                        // other branch also embeds the type name.
                        if (txn?.subType == "Ixrerex") {
                            val expDate = feed.transactionExpirationDate
                            if (DateTimeUtils.isToday(expDate)) {
                                return context.getString(StringRes.ixrerex_due_today_)
                            } else {
                                val expTime = DateFormatter.formatDateOrTime(expDate, false)
                                return context.getString(StringRes.ixrerex_due_on_date_, expTime)
                            }
                        } else {
                            val expDate = feed.transactionExpirationDate
                            if (DateTimeUtils.isToday(expDate)) {
                                return context.getString(StringRes.type_due_today_, createTypeInfo(context, txn?.subType).withTransaction(txn).getTypeName())
                            } else {
                                val expTime = DateFormatter.formatDateOrTime(expDate, false)
                                return context.getString(StringRes.type_due_on_date_, createTypeInfo(context, txn?.subType).withTransaction(txn).getTypeName(), expTime)
                            }
                        }
                    }

                    1331 -> {
                        // The Ixrerex decision here uses the subtype of the transaction behind the
                        // workflow step, compared ignoring case. The type name for other subtypes
                        // is still built from the feed's own transaction. Actions other than
                        // UPDATE_STEP and ADD_STEP return "".
                        val updateAction = feed.workflowUpdateAction
                        val stepTxn = feed.workflowStep.baseObject as BinderTransaction
                        val name = if (feed.isSelfAction) context.getString(StringRes.You) else feed.actorName
                        if (updateAction == "UPDATE_STEP") {
                            if ("Ixrerex".equals(stepTxn.subType, true)) {
                                return context.getString(StringRes.actor_updated_this_ixrerex, name)
                            } else {
                                return context.getString(StringRes.actor_updated_this_type, name, createTypeInfo(context, txn?.subType).withTransaction(txn).getTypeName())
                            }
                        } else if (updateAction == "ADD_STEP") {
                            if ("Ixrerex".equals(stepTxn.subType, true)) {
                                return context.getString(StringRes.actor_added_ixrerex_step_, name)
                            } else {
                                return context.getString(StringRes.actor_added_type_step_, name, createTypeInfo(context, txn?.subType).withTransaction(txn).getTypeName())
                            }
                        } else {
                            return ""
                        }
                    }

                    1400 -> {
                        // The actor text and the affected-user text come from StatusMessages and
                        // are used as they are, for both subtypes.
                        val actorText = StatusMessages.getWorkflowActorText(context, feed)
                        val stepText = StatusMessages.getEffectedUserName(context, feed)
                        // Prefer the transaction behind the workflow step, fall back to the feed's own one
                        val stepTxn = feed.workflowStep?.baseObject as? BinderTransaction ?: txn
                        if ("Ixrerex".equals(stepTxn?.subType, true)) {
                            return context.getString(StringRes.ixrerex_step_update, actorText, stepText)
                        } else {
                            // The type name comes from the feed's transaction even when stepTxn
                            // was taken from the workflow step.
                            return context.getString(StringRes.type_step_update, actorText, createTypeInfo(context, txn?.subType).withTransaction(txn).getTypeName(), stepText)
                        }
                    }

                    else -> {
                        return ""
                    }
                }
            }
        }
    }

    /**
     * Only feeds whose action log has type MANUAL_COMPLETE_ACTION produce text. Any other log, or
     * none, returns "".
     */
    override fun forFeedPlaceholder(context: Context, feed: Feed, module: Int): ActionText {
        return object : ActionText {
            override fun getText(): String {
                val actionLog = feed.actionLog()
                if (actionLog?.type == "MANUAL_COMPLETE_ACTION") {
                    val txn = feed.transaction
                    val title = txn.title
                    // The assignee may be null when the feed has no first step. A host assignee
                    // reads "you"; otherwise ActorNameUtils.getUserNameForMode names it in the
                    // feed's room.
                    val assignee = feed.firstStep()?.assignee
                    val user2Name = if (assignee != null && assignee.isHost) context.getString(StringRes.you) else ActorNameUtils.getUserNameForMode(assignee, feed.room)
                    val user1 = feed.actor2
                    val user1Name = if (feed.isSelfAction) context.getString(StringRes.You) else feed.actorName
                    if (txn.subType == "Ixrerex") {
                        if (module == StatusMessages.MODE_SHORT) {
                            // Compares the first step's assignee with feed.actor2 using equals.
                            // When they match, the single-name "marked completed" form is used;
                            // otherwise the "for user" form names both the actor and the assignee.
                            if (assignee == user1) {
                                return context.getString(StringRes.ixrerex_marked_completed, user1Name)
                            } else {
                                return context.getString(StringRes.ixrerex_marked_completed_for_user, user1Name, user2Name)
                            }
                        } else if (module == StatusMessages.MODE_BRIEF) {
                            if (assignee == user1) {
                                return context.getString(StringRes.ixrerex_marked_completed_, user1Name)
                            } else {
                                return context.getString(StringRes.ixrerex_marked_completed_for_user_, user1Name, user2Name)
                            }
                        } else if (module == StatusMessages.MODE_FULL) {
                            if (assignee == user1) {
                                return context.getString(StringRes.ixrerex_marked_completed_with_title, user1Name, title)
                            } else {
                                return context.getString(StringRes.ixrerex_marked_completed_for_user_with_title, user1Name, user2Name, title)
                            }
                        }
                    } else {
                        if (module == StatusMessages.MODE_SHORT) {
                            if (assignee == user1) {
                                // The non-Ixrerex resources take the type name between the actor
                                // and the assignee, and the title last in the FULL variant.
                                return context.getString(StringRes.type_marked_completed, user1Name, createTypeInfo(context, txn.subType).withTransaction(txn).getTypeName())
                            } else {
                                return context.getString(StringRes.type_marked_completed_for_user, user1Name, createTypeInfo(context, txn.subType).withTransaction(txn).getTypeName(), user2Name)
                            }
                        } else if (module == StatusMessages.MODE_BRIEF) {
                            if (assignee == user1) {
                                return context.getString(StringRes.type_marked_completed_, user1Name, createTypeInfo(context, txn.subType).withTransaction(txn).getTypeName())
                            } else {
                                return context.getString(StringRes.type_marked_completed_for_user_, user1Name, createTypeInfo(context, txn.subType).withTransaction(txn).getTypeName(), user2Name)
                            }
                        } else if (module == StatusMessages.MODE_FULL) {
                            if (assignee == user1) {
                                return context.getString(StringRes.type_marked_completed_with_title, user1Name, createTypeInfo(context, txn.subType).withTransaction(txn).getTypeName(), title)
                            } else {
                                return context.getString(StringRes.type_marked_completed_for_user_with_title, user1Name, createTypeInfo(context, txn.subType).withTransaction(txn).getTypeName(), user2Name, title)
                            }
                        }
                    }
                }
                // Also reached when module is none of the three known modes.
                return ""
            }
        }
    }

    /**
     * Maps a notification's locKey to a fixed message, with an Ixrerex wording and a generic
     * action_ wording for each known key. Unknown keys give "".
     */
    override fun forNotification(context: Context, userNotification: NotificationEntity): ActionText {
        return object : ActionText {
            override fun getText(): String {
                when (userNotification.locKey) {
                    "TRADM" -> {
                        // Only this key formats a date, using formatShortDateTime on the
                        // notification's transactionExpiration.
                        val expDate = DateFormatter.formatShortDateTime(userNotification.transactionExpiration)
                        if (userNotification.transactionSubType == "Ixrerex") {
                            return context.getString(StringRes.ixrerex_due_on, expDate)
                        } else {
                            return context.getString(StringRes.action_due_on, expDate)
                        }
                    }

                    "TREM" -> {
                        if (userNotification.transactionSubType == "Ixrerex") {
                            return context.getString(StringRes.ixrerex_due_today)
                        } else {
                            return context.getString(StringRes.action_due_today)
                        }
                    }

                    "TRBDM" -> {
                        if (userNotification.transactionSubType == "Ixrerex") {
                            return context.getString(StringRes.ixrerex_due_soon)
                        } else {
                            return context.getString(StringRes.action_due_soon)
                        }
                    }

                    "TRAM" -> {
                        if (userNotification.transactionSubType == "Ixrerex") {
                            return context.getString(StringRes.ixrerex_assigned_to_you)
                        } else {
                            return context.getString(StringRes.action_assigned_to_you)
                        }
                    }

                    else -> {
                        return ""
                    }
                }
            }
        }
    }

    /**
     * Both the icon and the label id resolve to the same ic_transaction drawable.
     */
    private class DefaultIcon : IconResources {
        override fun getIconResId(): Int {
            return DrawableResources.ic_transaction
        }

        override fun getLabelResId(): Int {
            return DrawableResources.ic_transaction
        }
    }

    /**
     * Both ids resolve to ic_ixrerex, so the icon and the label look the same.
     */
    private class IxrerexIcon : IconResources {
        override fun getIconResId(): Int {
            return DrawableResources.ic_ixrerex
        }

        override fun getLabelResId(): Int {
            return DrawableResources.ic_ixrerex
        }
    }

    companion object {
        /**
         * Returns true only for an exact, case-sensitive "Integration". A null transaction or a
         * null subType gives false.
         */
        @JvmStatic
        fun isIntegration(txn: BinderTransaction?): Boolean {
            return txn?.subType == "Integration"
        }

        /**
         * Ixrerex transactions use a local drawable from BinderActionUtil. Other transactions get
         * a logo fetched over the network with Glide, built from the session's userId and the
         * transaction's appId.
         */
        @JvmStatic
        fun loadLogo(context: Context, txn: BinderTransaction, view: ImageView, iconType: IconKind) {
            if (txn.subType == "Ixrerex") {
                view.setImageResource(BinderActionUtil.getTransactionTypeIconRes(txn))
            } else {
                val serverName = SessionManager.getInstance().userId
                val serverLogoUrl = "https://$serverName/integration/framework/v1/apps/" + txn.appId + "/logo"
                when (iconType) {
                    IconKind.ACTION_ICON -> {
                        // The placeholder id comes from the icon resources that
                        // ActionFactories.forType(78) gives for this subtype. Glide shows it while
                        // loading and again if the request fails.
                        val placeholder: Int = ActionFactories.forType(78).getIconResources(txn.subType).getIconResId()
                        Glide.with(context)
                                .load(serverLogoUrl)
                                .placeholder(placeholder)
                                .error(placeholder)
                                .into(view)
                    }

                    else -> {
                    }
                }
            }
        }
    }
}
