package app.notifications

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.chat3.ChatController
import app.core.KeyValueCache
import app.core.TermsManager
import app.meet3.BinderActionsFactory
import app.meet3.ResultListener
import app.meet3.TeamsInteractor
import app.meet3.UserTeamsInteractor
import app.model.BinderEntity
import app.model.BinderTransaction
import app.model.SignDocument
import app.model.Group
import app.model.NotificationEntity
import app.model.Task
import app.model.UserBinder
import app.model.UserRelation
import app.model.WorkflowTask
import app.overview.adapter.ConversationBinderLoader
import app.res.MepClient
import app.res.StringRes
import app.sync.UserNotificationManager
import app.sync.PagedChangeListener
import app.sync.SessionManager
import app.ui.listener.ResultCallback
import app.util4.AbstractNameSource
import app.util4.PendingActionQueue
import app.util5.MeetUtil
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The Presenter for notifications.
 */
class NotificationsPresenter : NotificationPresenter, PagedChangeListener<NotificationEntity>, TeamsInteractor.Listener {

    /**
     * Set only by attachView and cleared by detachView. Callbacks reach it through view?. so late
     * results have no effect.
     */
    var view: NotificationView? = null
        private set

    /**
     * Assigned in bindModel. Any use before that call throws UninitializedPropertyAccessException.
     */
    lateinit var mUserNotificationManager: UserNotificationManager

    private lateinit var userTeamsInteractor: TeamsInteractor
    /**
     * Backs getTeam for every key except "GMGM". attachView replaces its contents, and the teams
     * listener callbacks later add to it or remove from it.
     */
    val teams = mutableListOf<Group>()

    /**
     * Holds at most one loader. openNotification cleans up the previous loader before creating a
     * new one.
     */
    private var progress: ConversationBinderLoader? = null
    private fun cancelProgress() {
        progress?.cleanup()
        progress = null
    }

    /**
     * Initializes both lateinit fields and registers this presenter as the teams listener, so it
     * must precede attachView, clearAll and destroy.
     */
    override fun bindModel(v: Void?) {
        mUserNotificationManager = SessionManager.getInstance().searchManager
        userTeamsInteractor = UserTeamsInteractor()
        userTeamsInteractor.setListener(this)
    }

    /**
     * Progress is shown at once and hidden in onItemsLoaded. The notification listener is added
     * only after the team fetch ends, whether it succeeds or fails.
     */
    override fun attachView(notificationView: NotificationView?) {
        view = notificationView
        view?.showProgress()
        userTeamsInteractor.retrieveTeams2(object : ResultListener<Collection<Group>> {
            override fun onSuccess(collection: Collection<Group>?) {
                // Clearing first means a repeated attach replaces the cache rather than appending
                // a second copy of the same teams.
                teams.clear()
                if (collection != null) {
                    teams.addAll(collection)
                }
                mUserNotificationManager.addNotificationListener(this@NotificationsPresenter)
            }

            // The listener is registered on failure too, so notifications still load; teams keeps
            // whatever it held before.
            override fun onError2(errorCode: Int, errorMsg: String?) {
                mUserNotificationManager.addNotificationListener(this@NotificationsPresenter)
            }
        })
    }

    /**
     * Records the access time when the view is destroyed, independently of detachView.
     */
    override fun onViewDestroyed() {
        mUserNotificationManager.updateActionAccessTime()
    }

    override fun detachView() {
        view = null
    }

    /**
     * Reverses the registrations made in bindModel and attachView. It does not clear view.
     */
    override fun destroy() {
        mUserNotificationManager.removeNotificationListener(this)
        userTeamsInteractor.release()
    }

    override fun getRelationByUserId(userId: String): UserRelation? {
        return SessionManager.getInstance().conferenceManager.getContactById(userId)
    }

    /**
     * Tries findBinderByUserId first. On a miss it falls back to the first binder that
     * getBindersByIds returns for that single id, and yields null if both lookups find nothing.
     */
    override fun getMeetForRelation(relation: UserRelation): UserBinder? {
        var meet = SessionManager.getInstance().syncManager.findBinderByUserId(relation.userId)
        if (null == meet) {
            meet = SessionManager.getInstance().syncManager.getBindersByIds(setOf(relation.userId))[relation.userId]?.firstOrNull()
        }
        return meet
    }

    override fun clearAll() {
        // Dismisses every notification timestamped before now. Success needs no handling here.
        mUserNotificationManager.dismissNotificationsBefore(System.currentTimeMillis(), object : ResultListener<Void> {
            override fun onSuccess(data: Void?) {
                // Do nothing.
            }

            override fun onError2(code: Int, msg: String?) {
                // The view is asked to confirm, with a flag that is true only when the error code
                // equals 3000.
                view?.confirmClearAll(code == 3000)
            }
        })
    }

    /**
     * A binder counts as openable only when it is non-null and at least one of its items has
     * isHost set. A recurring meet is first resolved through MeetUtil.queryMeetForSameDay, and any
     * other case asks the view to dismiss the notification.
     */
    override fun openNotification(userNotification: NotificationEntity) {
        TermsManager.getInstance().newFileService().queryBinder(userNotification.boardId, object : ResultListener<UserBinder?> {
            override fun onSuccess(binder: UserBinder?) {
                view?.hideProgress()
                val hasHost = binder != null && binder.items.any { it.isHost }
                if (binder != null && hasHost) {
                    if (binder.isRecurringMeet) {
                        MeetUtil.queryMeetForSameDay(binder, object : ResultListener<Collection<UserBinder>> {
                            override fun onError2(code: Int, msg: String?) {
                                view?.requestDismiss(userNotification)
                            }

                            override fun onSuccess(data: Collection<UserBinder>?) {
                                if (data != null) {
                                    // The first element of the returned collection is shown.
                                    view?.showMeet(data.toList()[0])
                                } else {
                                    view?.requestDismiss(userNotification)
                                }
                            }
                        })
                    } else {
                        view?.showMeet(binder)
                    }
                } else {
                    view?.requestDismiss(userNotification)
                }
            }

            // A failed query hides progress and requests dismissal, the same outcome as a missing
            // binder.
            override fun onError2(code: Int, message: String) {
                view?.hideProgress()
                view?.requestDismiss(userNotification)
            }
        })
    }

    override fun dismissNotification(userNotification: NotificationEntity) {
        mUserNotificationManager.dismissNotification(userNotification, object : ResultListener<Void> {
            override fun onError2(code: Int, message: String?) {
                // Same confirmation pattern as clearAll: the flag is true only for error code
                // 3000.
                view?.confirmDelete(userNotification, code == 3000)
            }

            override fun onSuccess(data: Void?) {
                // Do nothing.
            }
        })
    }

    /**
     * A "GMGM" notification waits for the lookup among the managed teams. Every other key is
     * answered from the cached team list.
     */
    override suspend fun getTeam(userNotification: NotificationEntity): Group? {
        // "GMGM" suspends on findTeam, which fetches the managed teams on every call. Any other
        // key is matched against the cache, and the result is null when no group id matches.
        return if (userNotification.locKey == "GMGM") {
            findTeam(userNotification.groupId)
        } else {
            //find cached team
            teams.find { it.groupId == userNotification.groupId }
        }
    }

    /**
     * Progress stays visible in the branch that hands off to openNotification, and is hidden there
     * once the loader reports back.
     */
    override fun removeNotification(entity: BinderEntity?, userNotification: NotificationEntity) {
        view?.showProgress()
        TermsManager.getInstance().newFileService().queryBinder(userNotification.boardId, object : ResultListener<UserBinder?> {
            override fun onSuccess(binder: UserBinder?) {
                // A null binder leads to a dismissal request rather than an error dialog.
                if (binder == null) {
                    view?.hideProgress()
                    view?.requestDismiss(userNotification)
                } else {
                    if (entity == null) {
                        view?.hideProgress()
                        // With no entity, the chat opens at feed sequence 0 with no callback, so
                        // no follow-up action is queued.
                        MepClient.openChat(userNotification.boardId, 0L, null)
                    } else {
                        // binder.isBoardType100 becomes openBoard, which later picks the feed
                        // sequence and the fallback when the entity cannot be loaded.
                        openNotification(entity, userNotification, binder.isBoardType100)
                    }
                }
            }

            override fun onError2(errCode: Int, msg: String?) {
                view?.hideProgress()
                // The error flag is true only when errCode equals 3000.
                view?.confirmRemove(entity, userNotification, errCode == 3000)
            }
        })
    }

    override fun onItemsLoaded(objects: Collection<NotificationEntity>) {
        view?.hideProgress()
        // Only notifications accepted by isSupported reach the list.
        view?.replaceNotifications(objects.filter { isSupported(it) })
    }

    override fun onItemsAdded(objects: Collection<NotificationEntity>) {
        view?.addNotifications(objects.filter { isSupported(it) })
    }

    override fun onItemsRemoved(objects: Collection<NotificationEntity>) {
        // Removals are forwarded as given, without the isSupported filter.
        view?.removeNotifications(objects.toList())
    }

    override fun onItemsUpdated(objects: Collection<NotificationEntity>) {
        // Updated items are filtered the same way and then passed to clearNotifications.
        view?.clearNotifications(objects.filter { isSupported(it) })
    }

    ////////// Team Interactor ///////////////////
    override fun onTeamsLoaded(collection: Collection<Group>?) {
        if (collection != null) {
            // Appends without checking for groups already in the cache.
            teams.addAll(collection)
        }
    }

    override fun onTeamsDeleted(collection: Collection<Group>?) {
        if (collection != null) {
            // removeAll matches by Group equality.
            teams.removeAll(collection)
        }
    }

    override fun onTeamsUpdated(collection: Collection<Group>?) {
        //do nothing
    }

    /**
     * Turns the callback API into a suspension. It resumes with the matching group, or with null
     * on error or when no group id matches. The second argument is the onCancellation handler,
     * here none.
     */
    private suspend fun findTeam(clientGroupId: String): Group? = suspendCancellableCoroutine {cont ->
        UserTeamsInteractor().retrieveManagedTeams2(object : ResultListener<Collection<Group>?>{
            override fun onError2(code: Int, msg: String?) {
                cont.resume(null, null)
            }

            override fun onSuccess(collection: Collection<Group>?) {
                val r = collection?.find { it.groupId == clientGroupId }
                cont.resume(r, null)
            }
        })
    }

    private fun openNotification(entity: BinderEntity?, notification: NotificationEntity, openBoard: Boolean) {
        var sequence = 0L
        var type = ""
        if (entity is WorkflowTask) {
            sequence = notification.todoSequence
            type = "todo"
        } else if (entity is SignDocument) {
            sequence = notification.signatureSequence
            type = "signature"
        } else if (entity is BinderTransaction) {
            sequence = notification.transactionSequence
            type = "transaction"
        }

        // Cleans up any earlier loader before the reference is replaced.
        cancelProgress()
        progress = ConversationBinderLoader(notification.boardId, type, sequence, object : ResultListener<BinderEntity?> {
            override fun onSuccess(retEntity: BinderEntity?) {
                // Clears the field before the view is updated, so a later call starts without a
                // stale loader.
                cancelProgress()

                // For example, with openBoard true the chat opens at 0 whatever
                // notification.feedSequence holds. With openBoard false it opens at the
                // notification's own feed sequence.
                val feedSequence = if (openBoard) 0L else notification.feedSequence
                // Can get the model, then open it.
                if (retEntity != null) {
                    // A non-null retEntity shows the item exists, but the entity passed into this
                    // method is the one that gets opened.
                    if (entity is WorkflowTask) {
                        openTodo(entity, feedSequence)
                    } else if (entity is SignDocument) {
                        openSignature(entity, feedSequence)
                    } else if (entity is BinderTransaction) {
                        openTransaction(entity, feedSequence, openBoard)
                    }
                    view?.hideProgress()
                } else {
                    view?.hideProgress()

                    if (openBoard) {
                        // For a board-type binder whose item cannot be loaded, the chat is opened
                        // anyway and an inaccessibility dialog is queued.
                        openChat(notification.boardId)
                    } else {
                        // Then we just remove it.
                        view?.requestDismiss(notification)
                    }
                }
            }

            override fun onError2(code: Int, message: String) {
                cancelProgress()
                // The flag is true only for error code 3000.
                view?.confirmRemove(entity, notification, code == 3000)
            }
        })
        // load runs after the field is assigned, so cancelProgress inside the callbacks finds this
        // same loader.
        progress!!.load()
    }

    private fun openChat(boardId: String) {
        // Opens at feed sequence 0. Only on success is a non-cancelable dialog queued, to show
        // once a ChatActivity is current. Errors are ignored.
        MepClient.openChat(boardId, 0L, object : ResultCallback<Void?> {
            override fun onSuccess(msg: Void?) {
                PendingActionQueue.getInstance().enqueue(object : AbstractNameSource() {
                    override fun run(activity: Activity) {
                        if (activity is OpenChat.ChatActivity) {
                            MaterialAlertDialogBuilder(activity)
                                    .setTitle(activity.getString(StringRes.Board_No_Longer_Accessible))
                                    .setMessage(StringRes.You_Are_No_Longer_A_Member_OF_This_Board)
                                    .setCancelable(false)
                                    .setPositiveButton(StringRes.OK, null)
                                    .show()
                        }
                    }

                    // The queue uses shouldRun to wait for a ChatActivity, and run checks the type
                    // again before acting.
                    override fun shouldRun(activity: Activity?): Boolean {
                        return activity is OpenChat.ChatActivity
                    }
                })
            }

            override fun onError(code: Int, e: String?) {}
        })
    }

    fun openTodo(todo: WorkflowTask, feedSequence: Long) {
        MepClient.openChat(todo.binderId, feedSequence, object : ResultCallback<Void?> {
            override fun onSuccess(msg: Void?) {
                PendingActionQueue.getInstance().enqueue(object : AbstractNameSource() {
                    override fun run(activity: Activity) {
                        if (activity is OpenChat.ChatActivity) {
                            Handler(Looper.getMainLooper()).postDelayed({ openTodoNow() }, 500L)
                        }
                    }

                    private fun openTodoNow() {
                        val ctrl = KeyValueCache.getInstance().get(todo.binderId, "ChatController")
                        if (ctrl !is ChatController) {
                            // Only a warning is logged. The safe cast below then yields null, so
                            // nothing opens.
                            Log.w("NotificationsPresenter", "openTodo: invalid chat controller!")
                        }

                        val chatController = ctrl as? ChatController
                        chatController?.openTodo(todo.sequence.toString())
                    }

                    override fun shouldRun(activity: Activity?): Boolean {
                        return activity is OpenChat.ChatActivity
                    }
                })
            }

            override fun onError(code: Int, e: String?) {}
        })
    }

    fun openSignature(signature: SignDocument, feedSequence: Long) {
        // Follows the same path as openTodo, but the cached controller opens the signature by its
        // id.
        MepClient.openChat(signature.binderId, feedSequence, object : ResultCallback<Void?> {
            override fun onSuccess(msg: Void?) {
                PendingActionQueue.getInstance().enqueue(object : AbstractNameSource() {
                    override fun run(activity: Activity) {
                        if (activity is OpenChat.ChatActivity) {
                            Handler(Looper.getMainLooper()).postDelayed({ openSignatureNow() }, 500L)
                        }
                    }

                    private fun openSignatureNow() {
                        val ctrl = KeyValueCache.getInstance().get(signature.binderId, "ChatController")
                        // On a missing or wrong-type controller the warning is logged and the
                        // null-safe call does nothing.
                        if (ctrl !is ChatController) {
                            Log.w("NotificationsPresenter", "openSignature: invalid chat controller!")
                        }
                        val chatController = ctrl as? ChatController
                        chatController?.openSignature(signature.id)
                    }

                    override fun shouldRun(activity: Activity?): Boolean {
                        return activity is OpenChat.ChatActivity
                    }
                })
            }

            override fun onError(code: Int, e: String?) {}
        })
    }

    fun openTransaction(transaction: BinderTransaction, sequenceId: Long, openBoard: Boolean) {
        // Opens the chat at sequenceId. Once a ChatActivity runs the queued action, it fetches
        // page data for the transaction instead of using a cached controller.
        MepClient.openChat(transaction.binderId, sequenceId, object : ResultCallback<Void?> {
            override fun onSuccess(msg: Void?) {
                PendingActionQueue.getInstance().enqueue(object : AbstractNameSource() {
                    override fun run(activity: Activity) {
                        if (activity is OpenChat.ChatActivity) {
                            // A fresh interactor with no event listener is built for each run.
                            val interactor = BinderActionsFactory()
                            interactor.setEventListener(null)
                            // Details are fetched only when binderId is non-null, with no
                            // callback.
                            transaction.binderId?.let { interactor.fetchDetails(it, null) }
                            interactor.fetchPage(transaction, object : ResultListener<Task> {
                                override fun onSuccess(task: Task?) {
                                    // A non-null Task is shown as a contact profile. Errors are
                                    // ignored.
                                    task?.let { view?.showContactProfile(it) }
                                }

                                override fun onError2(code: Int, msg: String?) {}
                            })
                        }
                    }

                    override fun shouldRun(activity: Activity?): Boolean {
                        return activity is OpenChat.ChatActivity
                    }
                })
            }

            override fun onError(code: Int, e: String?) {}
        })
    }

    companion object {

        /**
         * Service requests are always rejected. Each listed key is accepted as is, and any
         * unlisted key is rejected.
         */
        fun isSupported(ntf: NotificationEntity): Boolean {
            if (ntf.isServiceRequest) {
                return false
            }
            when (ntf.locKey) {
                "GIM",
                "MBM",
                "SAM",
                "SHM",
                "GAMM",
                "GMGM",
                "MTOM",
                "SADM",
                "SBDM",
                "SDAM",
                "TADM",
                "TASM",
                "TBDM",
                "TDAM",
                "TRAM",
                "TREM",
                "TRPM",
                "BIRMM",
                "BORMM",
                "TRADM",
                "TRBDM",
                "TRROM",
                "UCAIM",
                "UCASM" -> return true

                "BTOM" -> {
                    // "BTOM" is rejected for content-library items. Otherwise boardType decides:
                    // "" or "BOARD_TYPE_WORKFLOW" passes, and any other value, such as a different
                    // board type, fails.
                    if (ntf.isContentLibrary) {
                        return false
                    }
                    val type = ntf.boardType
                    return type.isEmpty() || type == "BOARD_TYPE_WORKFLOW"
                }
                else -> return false
            }
        }
    }
}
