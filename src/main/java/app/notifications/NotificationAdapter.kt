/*
 * Shows a user's notifications in a RecyclerView, with an optional guide row that can be dismissed
 * and always sorts to the top. Callers change the backing list through setNotifications,
 * addNotifications, removeNotifications or resort, and each of these re-sorts with the comparator
 * (guide first, then newest createdTime first) and calls notifyDataSetChanged. getItemViewType
 * sends the guide row (empty locKey) to DeleteViewHolder and every other row to
 * NotificationViewHolder. onBindViewHolder then picks the cover, action text, title and click
 * target from the locKey and passes every user action to mListener. Whether the guide row is shown
 * is stored in shared preferences under GuideFlags.guideKey, and the lastReadTime captured by
 * setNotifications decides which rows show the unread dot.
 */
package app.notifications

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.TermsManager
import app.feed.message.ActionFactories
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.model.BinderTransaction
import app.model.SignDocument
import app.model.NotificationEntity
import app.model.UserBinder
import app.model.UserRelation
import app.model.WorkflowTask
import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.sync.SessionManager
import app.util2.StringUtil
import app.util4.BoardMeetUtil
import app.util4.DateFormatter
import app.util4.DateTimeUtils
import app.util4.SharedPrefsUtil
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView

/**
 * The constructor accepts a nullable Context, but the init block at the end asserts it with !!, so
 * passing null throws a NullPointerException during construction. The same context inflates
 * layouts, reads and writes the guide preference, and resolves formatted strings.
 */
class NotificationAdapter(context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mContext: Context
    /**
     * The rows in display order. Anyone may read it, but only the adapter replaces it. When the
     * guide row is present it sits at index 0, and the guide delete button relies on that
     * position.
     */
    var notifications = mutableListOf<NotificationEntity>()
        private set
    /**
     * The unread threshold. A row whose createdTime is at or after this value shows the unread
     * indicator. It starts at 0 and is refreshed only in setNotifications, so until that runs
     * every row with a non-negative createdTime counts as unread.
     */
    private var lastReadTime: Long? = 0L
    /**
     * Orders entries with an empty locKey ahead of everything, and all others by descending
     * createdTime. For example, createdTime 200 against 100 returns -1, so the 200 entry is listed
     * first. Equal times return 0, and because sortWith is a stable sort, ties keep their
     * insertion order.
     */
    private var comparator = Comparator { o1: NotificationEntity, o2: NotificationEntity ->
        if (StringUtil.isEmpty(o1.locKey)) { // skip the guide message, always put it at the top of list
            return@Comparator -1
        }
        // Mirrors the first check so the guide entry still sorts first when it arrives as the
        // second argument.
        if (StringUtil.isEmpty(o2.locKey)) {
            return@Comparator 1
        }
        if (o1.createdTime > o2.createdTime) {
            -1
        } else if (o1.createdTime < o2.createdTime) {
            1
        } else {
            0
        }
    }
    /**
     * Must be assigned before the user taps a row. The click and menu lambdas read it only when
     * they run, so binding works without it, but the first click on an unset listener throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mListener: Listener

    /**
     * Replaces the whole list. It reads lastReadTime first so the rebinding triggered at the end
     * already uses the current threshold. An empty input leaves only the guide row, or nothing at
     * all if the guide was dismissed.
     */
    fun setNotifications(userNotifications: List<NotificationEntity>) {
        lastReadTime = MyProfileInteractorImpl.getInstance().getConfig().lastReadTime

        notifications.clear()
        val showGuideMsg =
            SharedPrefsUtil.getValue(mContext, GuideFlags.guideKey, true) as Boolean
        if (showGuideMsg) {
            // The comparator and getItemViewType recognise the guide row only by an empty locKey,
            // so this placeholder must keep its locKey empty.
            notifications.add(0, NotificationEntity("", "")) // add an empty notification entity for guide message
        }
        notifications.addAll(userNotifications)
        // The sort decides the final position, so the guide ends up first through the comparator
        // even though it is inserted at index 0.
        notifications.sortWith(comparator)
        notifyDataSetChanged()
    }

    /**
     * Appends without de-duplicating, so an entity that is already present appears twice.
     * lastReadTime is not refreshed here, so unread marking still uses the threshold from the last
     * setNotifications call.
     */
    fun addNotifications(userNotifications: List<NotificationEntity>) {
        // adds new notifications
        notifications.addAll(userNotifications)
        // sorts items
        notifications.sortWith(comparator)
        // updates UI
        notifyDataSetChanged()
    }

    /**
     * removeAll matches entries by NotificationEntity equality, and entries that are not in the
     * list are ignored. Removal keeps the relative order, so no re-sort is needed.
     */
    fun removeNotifications(userNotifications: List<NotificationEntity>) {
        // removes notifications
        notifications.removeAll(userNotifications)
        // updates UI
        notifyDataSetChanged()
    }

    /**
     * Re-sorts after fields that affect ordering, such as createdTime, have changed on entities
     * already in the list.
     */
    fun resort() {
        // sorts items
        notifications.sortWith(comparator)
        // updates UI
        notifyDataSetChanged()
    }

    /**
     * Type 1 is the guide layout and type 2 is a normal notification. Any entity with an empty
     * locKey gets type 1, not only the placeholder added by setNotifications.
     */
    override fun getItemViewType(position: Int): Int {
        return if (StringUtil.isEmpty(notifications[position].locKey)) {
            1
        } else {
            2
        }
    }

    /**
     * Any viewType other than 1 gets the normal layout. The false argument leaves attaching the
     * view to the RecyclerView itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == 1) {
            val v = LayoutInflater.from(mContext)
                .inflate(LayoutRes.notification_guide_item_layout, viewGroup, false)
            holder = DeleteViewHolder(v)
        } else {
            val v = LayoutInflater.from(mContext)
                .inflate(LayoutRes.notification_item_layout, viewGroup, false)
            holder = NotificationViewHolder(v)
        }
        return holder
    }

    /**
     * Branches on the holder class, not on the view type. For a notification row it first resets
     * the shared views, then a locKey chain fills the cover, action text, title and click
     * listener, and finally a common tail sets the time, workspace label, unread dot, divider and
     * context menu.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is NotificationViewHolder) {
            val userNotification = notifications[position]
            // workflowIndicator is nullable because the layout may not contain that view, so each
            // access is null-checked.
            if (userNotification.isWorkflowBoard) {
                if (viewHolder.workflowIndicator != null) viewHolder.workflowIndicator.setVisibility(
                    View.VISIBLE
                )
            } else {
                if (viewHolder.workflowIndicator != null) viewHolder.workflowIndicator.setVisibility(
                    View.GONE
                )
            }
            // Both covers are reset on every bind because the workflow branches of BTOM, BIRMM and
            // BORMM swap them. Without the reset, a recycled holder would keep the flow cover
            // showing for an unrelated row.
            viewHolder.coverView.setVisibility(View.VISIBLE)
            viewHolder.flowCoverView.setVisibility(View.GONE)
            // Every branch that reads locArgs[1] needs locArgs to hold at least two entries. The
            // title comes from index 1.
            if (userNotification.locKey == "TASM") {
                val icons = intArrayOf(DrawableResources.ic_notification_todo)
                CoverImageHelper.setColorCover(viewHolder.coverView, icons)
                viewHolder.actionText.setText(StringRes.notification_tasm)
                viewHolder.titleText.text = userNotification.locArgs[1]

                val todo = WorkflowTask()
                todo.binderId = userNotification.boardId
                todo.itemId = userNotification.toUuid(userNotification.todoSequence)
                viewHolder.itemView.setOnClickListener { mListener.onTodoClick(todo, userNotification) }
            } else if (userNotification.locKey == "TRPM") {
                val icons = intArrayOf(DrawableResources.ic_notification_todo)
                CoverImageHelper.setColorCover(viewHolder.coverView, icons)
                viewHolder.actionText.setText(StringRes.notification_trpm)
                viewHolder.titleText.text = userNotification.locArgs[1]

                val todo = WorkflowTask()
                todo.binderId = userNotification.boardId
                todo.itemId = userNotification.toUuid(userNotification.todoSequence)
                viewHolder.itemView.setOnClickListener { mListener.onTodoClick(todo, userNotification) }
            } else if (userNotification.locKey == "TDAM") {
                val icons = intArrayOf(DrawableResources.ic_notification_todo)
                CoverImageHelper.setColorCover(viewHolder.coverView, icons)
                viewHolder.actionText.setText(StringRes.notification_tdam)
                viewHolder.titleText.text = userNotification.locArgs[1]

                val todo = WorkflowTask()
                todo.binderId = userNotification.boardId
                todo.itemId = userNotification.toUuid(userNotification.todoSequence)
                viewHolder.itemView.setOnClickListener { mListener.onTodoClick(todo, userNotification) }
            } else if (userNotification.locKey == "TBDM") {
                val icons = intArrayOf(DrawableResources.ic_notification_todo)
                CoverImageHelper.setColorCover(viewHolder.coverView, icons)
                viewHolder.actionText.setText(StringRes.notification_tbdm)
                viewHolder.titleText.text = userNotification.locArgs[1]

                val todo = WorkflowTask()
                todo.binderId = userNotification.boardId
                todo.itemId = userNotification.toUuid(userNotification.todoSequence)
                viewHolder.itemView.setOnClickListener { mListener.onTodoClick(todo, userNotification) }
            } else if (userNotification.locKey == "TADM") {
                val icons = intArrayOf(DrawableResources.ic_notification_todo)
                CoverImageHelper.setColorCover(viewHolder.coverView, icons)
                // The due date is formatted first and then passed as the format argument of
                // notification_tadm.
                val due = DateTimeUtils.formatShortDateTime(userNotification.todoDueDate)
                viewHolder.actionText.text = mContext.getString(StringRes.notification_tadm, due)
                viewHolder.titleText.text = userNotification.locArgs[1]

                val todo = WorkflowTask()
                todo.binderId = userNotification.boardId
                todo.itemId = userNotification.toUuid(userNotification.todoSequence)
                viewHolder.itemView.setOnClickListener { mListener.onTodoClick(todo, userNotification) }
            } else if (userNotification.locKey == "SAM" || userNotification.locKey == "SHM") {
                val icons = intArrayOf(DrawableResources.ic_notification_signature)
                CoverImageHelper.setColorCover(viewHolder.coverView, icons)
                viewHolder.actionText.setText(StringRes.notification_sam)
                viewHolder.titleText.text = userNotification.locArgs[1]

                val signatureFile = SignDocument()
                signatureFile.binderId = userNotification.boardId
                signatureFile.itemId = userNotification.toUuid(userNotification.signatureSequence)
                viewHolder.itemView.setOnClickListener { mListener.onSignatureClick(signatureFile, userNotification) }
            } else if (userNotification.locKey == "SDAM") {
                val icons = intArrayOf(DrawableResources.ic_notification_signature)
                CoverImageHelper.setColorCover(viewHolder.coverView, icons)
                viewHolder.actionText.setText(StringRes.notification_sdam)
                viewHolder.titleText.text = userNotification.locArgs[1]

                val signatureFile = SignDocument()
                signatureFile.binderId = userNotification.boardId
                signatureFile.itemId = userNotification.toUuid(userNotification.signatureSequence)
                viewHolder.itemView.setOnClickListener { mListener.onSignatureClick(signatureFile, userNotification) }
            } else if (userNotification.locKey == "SBDM") {
                val icons = intArrayOf(DrawableResources.ic_notification_signature)
                CoverImageHelper.setColorCover(viewHolder.coverView, icons)
                viewHolder.actionText.setText(StringRes.notification_sbdm)
                viewHolder.titleText.text = userNotification.locArgs[1]

                val signatureFile = SignDocument()
                signatureFile.binderId = userNotification.boardId
                signatureFile.itemId = userNotification.toUuid(userNotification.signatureSequence)
                viewHolder.itemView.setOnClickListener { mListener.onSignatureClick(signatureFile, userNotification) }
            } else if (userNotification.locKey == "SADM") {
                val icons = intArrayOf(DrawableResources.ic_notification_signature)
                CoverImageHelper.setColorCover(viewHolder.coverView, icons)
                // Like TADM, but the formatted date comes from signatureDueDate.
                val due = DateTimeUtils.formatShortDateTime(userNotification.signatureDueDate)
                viewHolder.actionText.text = mContext.getString(StringRes.notification_sadm, due)
                viewHolder.titleText.text = userNotification.locArgs[1]

                val signatureFile = SignDocument()
                signatureFile.binderId = userNotification.boardId
                signatureFile.itemId = userNotification.toUuid(userNotification.signatureSequence)
                viewHolder.itemView.setOnClickListener { mListener.onSignatureClick(signatureFile, userNotification) }
            } else if (userNotification.locKey == "TREM") {
                val transaction = BinderTransaction()
                transaction.binderId = userNotification.boardId
                transaction.itemId = userNotification.toUuid(userNotification.transactionSequence)

                // The when evaluates to the icon array and sets the action text as a side effect
                // of each arm. Six known type names map to fixed resources.
                val icons = when (userNotification.transactionType) {
                    "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                        viewHolder.actionText.setText(StringRes.notification_trem_acknowledge)
                        intArrayOf(DrawableResources.ic_notification_acknowledge)
                    }

                    "TRANSACTION_TYPE_APPROVAL" -> {
                        viewHolder.actionText.setText(StringRes.notification_trem_approval)
                        intArrayOf(DrawableResources.ic_notification_approval)
                    }

                    "TRANSACTION_TYPE_DOCUSIGN" -> {
                        viewHolder.actionText.setText(StringRes.notification_trem_docusign)
                        intArrayOf(DrawableResources.ic_notification_docusign)
                    }

                    "TRANSACTION_TYPE_FILE_REQUEST" -> {
                        viewHolder.actionText.setText(StringRes.notification_trem_file_request)
                        intArrayOf(DrawableResources.ic_notification_file_request)
                    }

                    "TRANSACTION_TYPE_FORM_REQUEST" -> {
                        viewHolder.actionText.setText(StringRes.notification_trem_form_request)
                        intArrayOf(DrawableResources.ic_notification_form_request)
                    }

                    "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> {
                        viewHolder.actionText.setText(StringRes.notification_trem_web_app)
                        intArrayOf(DrawableResources.ic_notification_web_app)
                    }

                    else -> {
                        // For any other type name, ActionFactories resolves the factory twice. The
                        // icon comes from the resources for transactionSubType, and the text from
                        // the factory's notification view of this entity.
                        val icon = intArrayOf(
                            ActionFactories
                                .forTypeName(userNotification.transactionType)
                                .getIconResources(userNotification.transactionSubType)
                                .getIconResId()
                        )
                        viewHolder.actionText.text =
                            ActionFactories.forTypeName(userNotification.transactionType)
                                .forNotification(mContext, userNotification)
                                .getText()
                        icon
                    }
                }
                CoverImageHelper.setColorCover(viewHolder.coverView, icons)
                viewHolder.titleText.text = userNotification.locArgs[1]

                viewHolder.itemView.setOnClickListener { mListener.onTransactionClick(transaction, userNotification) }
            } else if (userNotification.locKey == "TRBDM") {
                val transaction = BinderTransaction()
                transaction.binderId = userNotification.boardId
                transaction.itemId = userNotification.toUuid(userNotification.transactionSequence)
                val icons = when (userNotification.transactionType) {
                    "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                        viewHolder.actionText.setText(StringRes.notification_trbdm_acknowledge)
                        intArrayOf(DrawableResources.ic_notification_acknowledge)
                    }

                    "TRANSACTION_TYPE_APPROVAL" -> {
                        viewHolder.actionText.setText(StringRes.notification_trbdm_approval)
                        intArrayOf(DrawableResources.ic_notification_approval)
                    }

                    "TRANSACTION_TYPE_DOCUSIGN" -> {
                        viewHolder.actionText.setText(StringRes.notification_trbdm_docusign)
                        intArrayOf(DrawableResources.ic_notification_docusign)
                    }

                    "TRANSACTION_TYPE_FILE_REQUEST" -> {
                        viewHolder.actionText.setText(StringRes.notification_trbdm_file_request)
                        intArrayOf(DrawableResources.ic_notification_file_request)
                    }

                    "TRANSACTION_TYPE_FORM_REQUEST" -> {
                        viewHolder.actionText.setText(StringRes.notification_trbdm_form_request)
                        intArrayOf(DrawableResources.ic_notification_form_request)
                    }

                    "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> {
                        viewHolder.actionText.setText(StringRes.notification_trbdm_web_app)
                        intArrayOf(DrawableResources.ic_notification_web_app)
                    }

                    else -> {
                        val icon = intArrayOf(
                            ActionFactories
                                .forTypeName(userNotification.transactionType)
                                .getIconResources(userNotification.transactionSubType)
                                .getIconResId()
                        )
                        viewHolder.actionText.text =
                            ActionFactories.forTypeName(userNotification.transactionType)
                                .forNotification(mContext, userNotification)
                                .getText()
                        icon
                    }
                }
                CoverImageHelper.setColorCover(viewHolder.coverView, icons)
                viewHolder.titleText.text = userNotification.locArgs[1]

                viewHolder.itemView.setOnClickListener { mListener.onTransactionClick(transaction, userNotification) }
            } else if (userNotification.locKey == "TRADM") {
                val transaction = BinderTransaction()
                transaction.binderId = userNotification.boardId
                transaction.itemId = userNotification.toUuid(userNotification.transactionSequence)
                // The formatted transactionExpiration is passed as the format argument to every
                // TRADM string. The else arm ignores it and takes the text from ActionFactories.
                val due = DateTimeUtils.formatShortDateTime(userNotification.transactionExpiration)
                val icons = when (userNotification.transactionType) {
                    "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                        viewHolder.actionText.text = mContext.getString(StringRes.notification_tradm_acknowledge, due)
                        intArrayOf(DrawableResources.ic_notification_acknowledge)
                    }

                    "TRANSACTION_TYPE_APPROVAL" -> {
                        viewHolder.actionText.text = mContext.getString(StringRes.notification_tradm_approval, due)
                        intArrayOf(DrawableResources.ic_notification_approval)
                    }

                    "TRANSACTION_TYPE_DOCUSIGN" -> {
                        viewHolder.actionText.text = mContext.getString(StringRes.notification_tradm_docusign, due)
                        intArrayOf(DrawableResources.ic_notification_docusign)
                    }

                    "TRANSACTION_TYPE_FILE_REQUEST" -> {
                        viewHolder.actionText.text = mContext.getString(StringRes.notification_tradm_file_request, due)
                        intArrayOf(DrawableResources.ic_notification_file_request)
                    }

                    "TRANSACTION_TYPE_FORM_REQUEST" -> {
                        viewHolder.actionText.text = mContext.getString(StringRes.notification_tradm_form_request, due)
                        intArrayOf(DrawableResources.ic_notification_form_request)
                    }

                    "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> {
                        viewHolder.actionText.text = mContext.getString(StringRes.notification_tradm_web_app, due)
                        intArrayOf(DrawableResources.ic_notification_web_app)
                    }

                    else -> {
                        val icon = intArrayOf(
                            ActionFactories
                                .forTypeName(userNotification.transactionType)
                                .getIconResources(userNotification.transactionSubType)
                                .getIconResId()
                        )
                        viewHolder.actionText.text =
                            ActionFactories.forTypeName(userNotification.transactionType)
                                .forNotification(mContext, userNotification)
                                .getText()
                        icon
                    }
                }
                CoverImageHelper.setColorCover(viewHolder.coverView, icons)
                viewHolder.titleText.text = userNotification.locArgs[1]

                viewHolder.itemView.setOnClickListener { mListener.onTransactionClick(transaction, userNotification) }
            } else if (userNotification.locKey == "TRROM") {
                val transaction = BinderTransaction()
                transaction.binderId = userNotification.boardId
                transaction.itemId = userNotification.toUuid(userNotification.transactionSequence)

                viewHolder.actionText.setText(StringRes.notification_trrom)

                val icons = intArrayOf(DrawableResources.ic_notification_file_request)
                CoverImageHelper.setColorCover(viewHolder.coverView, icons)
                viewHolder.titleText.text = userNotification.locArgs[1]

                viewHolder.itemView.setOnClickListener { mListener.onTransactionClick(transaction, userNotification) }
            } else if (userNotification.locKey == "TRAM") {
                val transaction = BinderTransaction()
                transaction.binderId = userNotification.boardId
                transaction.itemId = userNotification.toUuid(userNotification.transactionSequence)
                val icons = when (userNotification.transactionType) {
                    "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                        viewHolder.actionText.setText(StringRes.notification_tram_acknowledge)
                        intArrayOf(DrawableResources.ic_notification_acknowledge)
                    }

                    "TRANSACTION_TYPE_APPROVAL" -> {
                        viewHolder.actionText.setText(StringRes.notification_tram_approval)
                        intArrayOf(DrawableResources.ic_notification_approval)
                    }

                    "TRANSACTION_TYPE_DOCUSIGN" -> {
                        viewHolder.actionText.setText(StringRes.notification_sam)
                        intArrayOf(DrawableResources.ic_notification_docusign)
                    }

                    "TRANSACTION_TYPE_FILE_REQUEST" -> {
                        if (userNotification.isAssignedToMe) {
                            viewHolder.actionText.setText(StringRes.notification_tram_file_request_to_me)
                        } else {
                            viewHolder.actionText.setText(StringRes.notification_tram_file_request)
                        }

                        intArrayOf(DrawableResources.ic_notification_file_request)
                    }

                    "TRANSACTION_TYPE_FORM_REQUEST" -> {
                        viewHolder.actionText.setText(StringRes.notification_tram_form_request)
                        intArrayOf(DrawableResources.ic_notification_form_request)
                    }

                    "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> {
                        viewHolder.actionText.setText(StringRes.notification_tram_web_app)
                        intArrayOf(DrawableResources.ic_notification_web_app)
                    }

                    else -> {
                        val icon = intArrayOf(
                            ActionFactories
                                .forTypeName(userNotification.transactionType)
                                .getIconResources(userNotification.transactionSubType)
                                .getIconResId()
                        )
                        viewHolder.actionText.text =
                            ActionFactories.forTypeName(userNotification.transactionType)
                                .forNotification(mContext, userNotification)
                                .getText()
                        icon
                    }
                }
                CoverImageHelper.setColorCover(viewHolder.coverView, icons)
                viewHolder.titleText.text = userNotification.locArgs[1]

                viewHolder.itemView.setOnClickListener { mListener.onTransactionClick(transaction, userNotification) }
            } else if (userNotification.locKey == "UCASM") {
                val relation = UserRelation(
                    MyProfileInteractorImpl.getInstance().getConfig().userId,
                    userNotification.toUuid(userNotification.relationSequence)
                )
                CoverImageHelper.setMemberCover(viewHolder.coverView, relation, false)
                viewHolder.actionText.setText(StringRes.notification_ucasm)
                viewHolder.titleText.text = userNotification.locArgs[1]
                viewHolder.itemView.setOnClickListener { mListener.onRelationClick(relation, userNotification) }
            } else if (userNotification.locKey == "UCAIM") {
                val relation = UserRelation(
                    MyProfileInteractorImpl.getInstance().getConfig().userId,
                    userNotification.toUuid(userNotification.relationSequence)
                )
                CoverImageHelper.setMemberCover(viewHolder.coverView, relation, false)
                viewHolder.actionText.setText(StringRes.notification_ucaim)
                // Unlike the other branches, UCAIM takes its title from locArgs[0].
                viewHolder.titleText.text = userNotification.locArgs[0]
                viewHolder.itemView.setOnClickListener { mListener.onRelationClick(relation, userNotification) }
            } else if (userNotification.locKey == "GIM") {
                // The cover letter and the team id passed on click both come from groupId.
                CoverImageHelper.setLetterCover(viewHolder.coverView, userNotification.groupId)
                viewHolder.actionText.setText(StringRes.notification_gim)
                viewHolder.titleText.text = userNotification.locArgs[1]
                viewHolder.itemView.setOnClickListener {
                    val teamId = userNotification.groupId
                    mListener.onTeamClick(teamId, userNotification)
                }
            } else if (userNotification.locKey == "GAMM" || userNotification.locKey == "GMGM") {
                // GMGM draws a URL cover from groupId, while GAMM draws a letter cover. Both share
                // the same text and the team click.
                if (userNotification.locKey == "GMGM") {
                    CoverImageHelper.setUrlCover(viewHolder.coverView, userNotification.groupId)
                } else {
                    CoverImageHelper.setLetterCover(viewHolder.coverView, userNotification.groupId)
                }
                viewHolder.actionText.setText(StringRes.notification_gamm)
                viewHolder.titleText.text = userNotification.locArgs[1]
                viewHolder.itemView.setOnClickListener {
                    val teamId = userNotification.groupId
                    mListener.onTeamClick(teamId, userNotification)
                }
            } else if (userNotification.locKey == "BTOM") {
                val isWorkFlow = userNotification.isWorkflowBoard
                val binder: UserBinder? =
                    SessionManager.getInstance().syncManager.findBinder(userNotification.boardId)
                if (isWorkFlow) {
                    viewHolder.actionText.setText(StringRes.notification_btom_workflow)
                    viewHolder.coverView.setVisibility(View.INVISIBLE)
                    viewHolder.flowCoverView.setVisibility(View.VISIBLE)
                    CoverImageHelper.setBinderCover(viewHolder.flowCoverView, binder)
                } else {
                    viewHolder.actionText.setText(StringRes.notification_btom)
                    if (binder != null) {
                        CoverImageHelper.setBinderCoverDefault(viewHolder.coverView, binder)
                    } else {
                        CoverImageHelper.setMemberCover(
                            viewHolder.coverView,
                            MyProfileInteractorImpl.getInstance().getConfig(),
                            false
                        )
                    }
                }
                // Overrides the visibility set at the start of the bind, so BTOM rows never show
                // the workflow indicator, even for workflow boards.
                if (viewHolder.workflowIndicator != null) viewHolder.workflowIndicator.setVisibility(
                    View.GONE
                )
                // Prefers the title built from the cached binder and falls back to locArgs[1] when
                // the binder is not cached.
                if (binder != null) {
                    viewHolder.titleText.text = BoardMeetUtil.buildMeetTitle(binder)
                } else {
                    viewHolder.titleText.text = userNotification.locArgs[1]
                }
                viewHolder.itemView.setOnClickListener { mListener.onOpenNotification(userNotification) }
            } else if (userNotification.locKey == "BIRMM") {
                val isWorkFlow = userNotification.isWorkflowBoard
                val binder: UserBinder? =
                    SessionManager.getInstance().syncManager.findBinder(userNotification.boardId)
                viewHolder.actionText.setText(StringRes.notification_birmm)
                if (isWorkFlow) {
                    viewHolder.coverView.setVisibility(View.INVISIBLE)
                    viewHolder.flowCoverView.setVisibility(View.VISIBLE)
                    CoverImageHelper.setBinderCover(viewHolder.flowCoverView, binder)
                } else {
                    if (binder != null) {
                        CoverImageHelper.setBinderCoverDefault(viewHolder.coverView, binder)
                    } else {
                        CoverImageHelper.setMemberCover(
                            viewHolder.coverView,
                            MyProfileInteractorImpl.getInstance().getConfig(),
                            false
                        )
                    }
                }
                if (viewHolder.workflowIndicator != null) viewHolder.workflowIndicator.setVisibility(
                    View.GONE
                )
                if (binder != null) {
                    viewHolder.titleText.text = BoardMeetUtil.buildMeetTitle(binder)
                } else {
                    viewHolder.titleText.text = userNotification.locArgs[1]
                }
                viewHolder.itemView.setOnClickListener { mListener.onOpenNotification(userNotification) }
            } else if (userNotification.locKey == "BORMM") {
                val isWorkFlow = userNotification.isWorkflowBoard
                val binder: UserBinder? =
                    SessionManager.getInstance().syncManager.findBinder(userNotification.boardId)
                viewHolder.actionText.setText(StringRes.notification_bormm)
                if (isWorkFlow) {
                    viewHolder.coverView.setVisibility(View.INVISIBLE)
                    viewHolder.flowCoverView.setVisibility(View.VISIBLE)
                    CoverImageHelper.setBinderCover(viewHolder.flowCoverView, binder)
                } else {
                    if (binder != null) {
                        CoverImageHelper.setBinderCoverDefault(viewHolder.coverView, binder)
                    } else {
                        CoverImageHelper.setMemberCover(
                            viewHolder.coverView,
                            MyProfileInteractorImpl.getInstance().getConfig(),
                            false
                        )
                    }
                }
                if (viewHolder.workflowIndicator != null) viewHolder.workflowIndicator.setVisibility(
                    View.GONE
                )
                if (binder != null) {
                    viewHolder.titleText.text = BoardMeetUtil.buildMeetTitle(binder)
                } else {
                    viewHolder.titleText.text = userNotification.locArgs[1]
                }
                viewHolder.itemView.setOnClickListener { mListener.onOpenNotification(userNotification) }
            } else if (userNotification.locKey == "MTOM") {
                CoverImageHelper.setColorCover(
                    viewHolder.coverView,
                    intArrayOf(DrawableResources.ic_notification_mtom)
                )
                viewHolder.actionText.setText(StringRes.notification_mtom)
                viewHolder.titleText.text = userNotification.locArgs[1]
                viewHolder.itemView.setOnClickListener {
                    mListener.onDismissNotification(userNotification)
                }
            } else if (userNotification.locKey == "MBM") {
                CoverImageHelper.setColorCover(
                    viewHolder.coverView,
                    intArrayOf(DrawableResources.ic_notification_mbm)
                )
                // locArgs[0] fills the format argument of the action text, and locArgs[1] fills
                // the title. The string is resolved through the TextView's own resources.
                viewHolder.actionText.text =
                    viewHolder.actionText.resources.getString(StringRes.notification_mbm, userNotification.locArgs[0])
                viewHolder.titleText.text = userNotification.locArgs[1]
                viewHolder.itemView.setOnClickListener { mListener.onDismissNotification(userNotification) }
            }
            // Runs for every notification row, whichever locKey branch was taken.
            viewHolder.timeText.text = DateFormatter.formatTimeAgo(userNotification.createdTime)
            // The tag records which entity this holder is currently bound to. It is written before
            // the fetch starts, so the identity checks in the callbacks compare against the most
            // recent bind.
            viewHolder.workspaceText.tag = userNotification
            // Without a board id there is nothing to look up, so the label is hidden and no fetch
            // is made.
            if (StringUtil.isEmpty(userNotification.boardId)) {
                viewHolder.workspaceText.setVisibility(View.GONE)
            } else {
                // The workspace label is filled in asynchronously. If the holder has been rebound
                // to another notification before the callback runs, the result is dropped.
                // The label is also not reset before the fetch, so the previous row's text can
                // remain until the callback fires.
                val newTermFileService = TermsManager.getInstance().newFileService()
                newTermFileService.fetchItem(
                    userNotification.boardId,
                    object : ResultListener<UserBinder?> {
                        override fun onSuccess(data: UserBinder?) {
                            // The reference comparison drops a result meant for an entity this
                            // holder no longer shows.
                            if (viewHolder.workspaceText.tag !== userNotification) return
                            // A null binder hides the label rather than showing an empty workspace
                            // name.
                            if (data == null) {
                                viewHolder.workspaceText.setVisibility(
                                    View.GONE
                                )
                            } else {
                                viewHolder.workspaceText.setVisibility(
                                    View.VISIBLE
                                )
                                // The label is the prefix "・" followed by notification_workspace,
                                // formatted with the binder's built title.
                                viewHolder.workspaceText.text =
                                    "・" + viewHolder.workspaceText.context.getString(
                                        StringRes.notification_workspace, BoardMeetUtil.buildMeetTitle(
                                            data
                                        )
                                    )
                            }
                        }

                        // A failed lookup hides the label after the same staleness check.
                        override fun onError2(errorCode: Int, errorMsg: String) {
                            if (viewHolder.workspaceText.tag !== userNotification) return
                            viewHolder.workspaceText.setVisibility(
                                View.GONE
                            )
                        }
                    }
                )
            }
            // The comparison is inclusive. With lastReadTime 1000, a notification created at 1000
            // counts as unread. INVISIBLE keeps the dot's space so row text stays aligned.
            if (userNotification.createdTime >= lastReadTime!!) {
                viewHolder.unreadIndicator.setVisibility(View.VISIBLE)
            } else {
                viewHolder.unreadIndicator.setVisibility(View.INVISIBLE)
            }
            // Only the last row drops its divider. Every mutator calls notifyDataSetChanged, so
            // after the list grows the former last row is rebound and gets its divider back.
            if (position == itemCount - 1) {
                viewHolder.divider.setVisibility(View.GONE)
            } else {
                viewHolder.divider.setVisibility(View.VISIBLE)
            }
            // A long-press menu offers a single delete entry. The handler returns true to consume
            // the click but does not touch the list. The row disappears only if the listener then
            // calls removeNotifications or setNotifications.
            viewHolder.itemView.setOnCreateContextMenuListener { contextMenu, view, contextMenuInfo ->
                val miItem =
                    contextMenu.add(StringRes.delete)
                miItem.setOnMenuItemClickListener {
                    mListener.onDeleteNotification(userNotification)
                    true
                }
            }
        } else if (viewHolder is DeleteViewHolder) {
            // On Android Q and later in dark mode the delete icon is tinted white. Otherwise the
            // filter is cleared so a recycled holder does not keep the tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(
                    mContext
                )
            ) {
                viewHolder.deleteButton.setColorFilter(Color.WHITE)
            } else {
                viewHolder.deleteButton.setColorFilter(null)
            }
            // Storing false stops later setNotifications calls from re-adding the guide row.
            viewHolder.deleteButton.setOnClickListener {
                // clears show guide flag
                SharedPrefsUtil.putValue(mContext, GuideFlags.guideKey, false)
                // Removes index 0 unconditionally. This holds because the comparator keeps the
                // empty-locKey guide entry first.
                notifications.removeAt(0)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Includes the guide row when it is present.
     */
    override fun getItemCount(): Int = notifications.size

    /**
     * Views are looked up once per holder when it is created. Only workflowIndicator is declared
     * nullable, so it is the only view whose absence from the layout the bind code tolerates.
     */
    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val unreadIndicator: ImageView = itemView.findViewById(IdRes.unread_indicator)
        val coverView: MXCoverView = itemView.findViewById(IdRes.action_item_image)
        val flowCoverView: MXCoverView = itemView.findViewById(IdRes.action_item_flow_image)
        val workflowIndicator: WorkFlowIndicator? = itemView.findViewById(IdRes.workflow_indicator)
        val actionText: TextView = itemView.findViewById(IdRes.tv_action_item_action)
        val titleText: TextView = itemView.findViewById(IdRes.tv_action_item_title)
        val timeText: TextView = itemView.findViewById(IdRes.tv_action_item_time)
        val divider: View = itemView.findViewById(IdRes.divider_view)
        val workspaceText: TextView = itemView.findViewById(IdRes.tv_action_item_workspace)
    }

    /**
     * Holder for the guide row. Only its delete button is bound.
     */
    class DeleteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deleteButton: ImageView = itemView.findViewById(IdRes.action_item_delete)
    }

    /**
     * Receives every user action. Each callback gets the originating entity, and the item-specific
     * ones also get the target object built during binding.
     */
    interface Listener {
        fun onOpenNotification(notification: NotificationEntity)

        fun onDismissNotification(notification: NotificationEntity)

        fun onTransactionClick(binderTransaction: BinderTransaction, notification: NotificationEntity)

        fun onSignatureClick(signatureFile: SignDocument, notification: NotificationEntity)

        fun onTodoClick(workflowTask: WorkflowTask, notification: NotificationEntity)

        fun onRelationClick(relation: UserRelation, notification: NotificationEntity)

        fun onTeamClick(teamId: String, notification: NotificationEntity)

        fun onDeleteNotification(notification: NotificationEntity)
    }

    /**
     * The shared-preferences key for the guide flag. The setter is private, so other code can read
     * the key but not change it.
     */
    object GuideFlags {
        var guideKey = "show_guide_message_for_notification"
            private set
    }

    companion object {}

    /**
     * mContext has no initializer, so this block is where it is assigned. Because the block comes
     * last, it runs after the other property initializers.
     */
    init {
        this.mContext = context!!
    }
}
