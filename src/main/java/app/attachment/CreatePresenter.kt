/*
 * Submits a form as a workflow task with optional file attachments and reports the created task to
 * an attached view. onSubmit fetches the current user board and installs an ApiClient event
 * listener. On the first online change, that listener creates the task, with a body built from the
 * form and the current user's profile. With files, each one is renamed against its folder listing
 * and uploaded, and a shared counter marks the end of the batch. The uploaded items are then
 * handed to the task, and notifyTodoCreated waits for the task's server sequence before calling
 * leaveMessage. bindModel and attachView must run before onSubmit or destroy, because the
 * interactors and the view are lateinit.
 */
package app.attachment

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import api.json.JsonResponse
import message.OutgoingMessage
import app.chatconfig.ChatEnabledCallback
import app.chatconfig.ChatLoader
import app.core.TermsManager
import app.files.FileInfo
import app.meet3.ApiClient
import app.meet3.BinderService
import app.meet3.BoardApi
import app.meet3.MeetingService
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.meet3.TodoDetailInteractor
import app.meet3.TodoInteractor
import app.model.UserBoard
import app.model.BinderItem
import app.model.BinderEntity
import app.model.Board
import app.model.Folder
import app.model.GroupMembership
import app.model.UserBinder
import app.model.WorkflowTask
import app.resource.TodoCreatedResult
import app.sync.SessionManager
import app.util.FileNameUtils
import app.util4.ChatFileUtils
import app.util4.PhoneFormatter
import app.util4.UserCapUtil
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log

class CreatePresenter : AttachmentListener, ChatLoader {
    lateinit var mView: AttachmentActions
    /**
     * Number of files in the current batch still awaiting a result; it is set to the batch size
     * before any upload starts and decremented once per file.
     */
    private var pendingCount = 0
    lateinit var mUserBinderInteractor: BoardApi
    lateinit var mBinderTodoInteractor: TodoInteractor
    lateinit var mTodoProfileInteractor: TodoDetailInteractor
    lateinit var mFileFolderInteractor: BinderService
    lateinit var mBinderInteractor: ApiClient
    private var binder: UserBoard? = null
    private var todo: WorkflowTask? = null
    private var dueTime: Long = 0
    /**
     * Copy of the files given to the latest onSubmit; it is cleared and refilled on each submit,
     * and the upload step reads this copy.
     */
    val files: MutableList<FileInfo> = mutableListOf()
    /**
     * Collects the item returned by each successful upload; countDownFile reads it to choose
     * between attaching and cancelling.
     */
    private val uploadedFiles: MutableList<BinderItem> = mutableListOf()
    /**
     * Main-looper handler used for the one-second polling; destroy removes its pending posts,
     * which ends any polling still running.
     */
    private val handler = Handler(Looper.getMainLooper())

    // retries every second until the todo has its server sequence
    private fun notifyTodoCreated(binderId: String?, todo: WorkflowTask?, dueTime: Long) {
        if (todo == null) return
        if (todo.sequence <= 0L) {
            // The same WorkflowTask object is checked again on each repost, so the loop ends only
            // once that object reports a positive sequence.
            handler.postDelayed({ notifyTodoCreated(binderId, todo, dueTime) }, 1000)
        } else {
            SessionManager.getInstance().contactCache.leaveMessage(binderId,
                todo.sequence,
                dueTime,
                object : ResultListener<JsonResponse> {
                    override fun onSuccess(response: JsonResponse) {
                        val json = response.data
                        // A response without data, or without board_id, yields an empty board id.
                        val boardId = json?.getString("board_id") ?: ""
                        val boardSeq = json?.getInt("todo_sequence").toString()
                        mView.onAttach2(TodoCreatedResult(boardId,  boardSeq))
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        // The loading flag sent to the view is true only for error code 3000; for
                        // example, 500 gives false.
                        mView.setLoading(errorCode == 3000)
                    }
                })
        }
    }


    //attach the uploaded files to the todo, then report the created todo
    private fun attachFiles() {
        mTodoProfileInteractor.bindSessionListener(
            todo,
            null,
        )
        mTodoProfileInteractor.deleteSessions(ArrayList<BinderEntity>(uploadedFiles),
            object : ResultListener<Void?> {
                override fun onSuccess(data: Void?) {
                    notifyTodoCreated(binder?.getId(), todo, dueTime)
                }

                override fun onError2(errorCode: Int, message: String?) {

                    mView.setLoading(errorCode == 3000)
                }
            })
    }

    private fun createBinder(callback: ResultListener<UserBinder>) {
        // A fresh service instance is obtained here rather than reusing mUserBinderInteractor;
        // getCurrentItem delivers the UserBinder to the callback.
        val binderInteractor = TermsManager.getInstance().newFileService()
        binderInteractor.getCurrentItem(callback)
    }

    private fun createBinderWithFiles(folder: Folder?, fileList: List<FileInfo>) {
        val fileFormats = mutableListOf<String>()
        //check if the file type is allowed to upload or not
        for (resource in fileList) {
            // One extension is collected per file, in list order, so the whole batch is checked in
            // a single call.
            fileFormats.add(FileNameUtils.getExtension(resource.name))
        }
        //if the file type is not allowed, stop and tell user the create SR binder failed
        if (!app.util4.UserCapUtil.areFileTypesAllowed(fileFormats)) {
            // Stops the batch before any upload and reports code 2050 to the view with no message.
            mView.onResult(2050, null)
            return
        }

        // When the item-limit check returns true, the view is told onStart and nothing is
        // uploaded.
        if (app.util4.UserCapUtil.checkUploadItemsLimit(fileList)) {
            mView.onStart()
            return
        }

        mFileImportInteractor.setBinder(Board(binder?.getId()))
        mFileImportInteractor.setCallback(this)
        //upload files
        pendingCount = fileList.size
        for (resource in fileList) {
            uploadFile(folder, resource, null)
        }
    }

    private fun subscribeSubFiles(
        folder: Folder?, name: String,
        callback: ResultListener<String?>
    ) {
        // The folder's current items are listed so the new file name can be made unique against
        // them.
        mFileFolderInteractor.subscribeSubFiles4(folder,
            object : ResultListener<List<BinderItem>?> {

                override fun onSuccess(files: List<BinderItem>?) {
                    callback.onSuccess(
                        ChatFileUtils.getUniqueName(name, files)
                    )
                }

                override fun onError2(errorCode: Int, message: String) {
                    Log.e(
                        "SRCreatePresenter",
                        "subscribeSubFiles(), errorCode={}, message={}",
                        errorCode, message
                    )
                    // On a listing failure, null is passed on, and uploadFile then counts the file
                    // as finished without uploading it.
                    callback.onSuccess(null)
                }
            })
    }

    /**
     * Counts one file of the batch as finished; after the last one the uploaded files are attached
     * to the SR created on server side, or, with none uploaded, the batch is cancelled.
     */
    private fun countDownFile() {
        pendingCount--
        if (pendingCount <= 0) {
            // For example, with 3 files where one fails and two succeed, the count reaches zero
            // with 2 uploaded items, so attachFiles runs; if all 3 fail, the view gets onCancel.
            if (uploadedFiles.isEmpty()) mView.onCancel() else attachFiles()
        }
    }

    private fun uploadFile(
        folder: Folder?, file: FileInfo,
        callback: ResultListener<BinderItem>?
    ) {
        val name = file.name
        subscribeSubFiles(folder, name, object : ResultListener<String?> {
            override fun onSuccess(uniqueName: String?) {
                // A null or empty unique name counts this file as finished without uploading it.
                if (uniqueName.isNullOrEmpty()) {
                    countDownFile()
                    return
                }
                val listener: ResultListener<BinderItem> =
                    object : ResultListener<BinderItem> {
                        override fun onSuccess(data: BinderItem) {
                            uploadedFiles.add(data)
                            Log.d(
                                "SRCreatePresenter",
                                "uploadResourceFile onCompleted"
                            )
                            countDownFile()
                            // The optional caller callback is notified after the count-down, so
                            // the batch may already have moved to attaching by then.
                            callback?.onSuccess(data)
                        }

                        override fun onError2(errorCode: Int, message: String) {
                            Log.e(
                                "SRCreatePresenter",
                                "onError(), errorCode={}, message={}",
                                errorCode, message
                            )
                            countDownFile()
                            // A failed upload still counts down, so the batch can finish; the view
                            // also receives the error code and message.
                            mView.onResult(errorCode, message)
                            callback?.onError2(errorCode, message)
                        }
                    }

                // A content uri takes precedence over a file path.
                if (file.uri != null) {
                    mFileImportInteractor.uploadResourceFile(
                        null, folder, file.uri, uniqueName, false, null, listener
                    )
                } else if (!TextUtils.isEmpty(file.path)) {
                    mFileImportInteractor.uploadFilePath(
                        null, folder, file.path, uniqueName, false, null, listener
                    )
                }
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e(
                    "SRCreatePresenter",
                    "onError(), errorCode={}, message={}",
                    errorCode, message
                )
                // This path decrements the counter directly, and at zero it reports cancel and
                // retry to the view instead of attaching.
                pendingCount--
                if (pendingCount <= 0) {
                    mView.onCancel()
                    mView.onRetry()
                }
                mView.onResult(errorCode, message)
            }
        })
    }

    /**
     * Set in bindModel; createBinderWithFiles binds it to the board and makes this presenter its
     * callback before the uploads that use it.
     */
    lateinit var mFileImportInteractor: MeetingService
    override fun bindModel(model: Void?) {
        mUserBinderInteractor = TermsManager.getInstance().newFileService()
        mBinderTodoInteractor = TermsManager.getInstance().newChatService()
        mTodoProfileInteractor = TermsManager.getInstance().newContactService()
        mFileFolderInteractor = TermsManager.getInstance().newProfileService()
        mBinderInteractor = TermsManager.getInstance().newBinderService()
        // Each interactor is a new instance from TermsManager, so every method that uses one
        // depends on bindModel having run first.
        mFileImportInteractor = TermsManager.getInstance().newMeetService()
    }

    override fun load(
        message: OutgoingMessage?,
        callback: ChatEnabledCallback?
    ) {
        // Size is checked before type; a size failure disables sending and finishes the view,
        // while a type failure disables sending and asks for a retry.
        if (!AndroidUtils.isContentSizeAccepted(message)) {
            callback?.onEnabledChanged(false)
            mView.onFinish()
            return
        }

        if (!AndroidUtils.isContentTypeAccepted(message)) {
            callback?.onEnabledChanged(false)
            mView.onRetry()
            return
        }
        callback?.onEnabledChanged(true)
    }

    override fun attachView(view: AttachmentActions?) {
        // A null view throws here, because mView is non-null and lateinit.
        this.mView = view!!
    }

    override fun detachView() {
    }

    override fun destroy() {
        // Pending posts are removed first so no polling callback runs after the interactors are
        // released; every interactor must already be set by bindModel, or lateinit access throws.
        handler.removeCallbacksAndMessages(null)
        mUserBinderInteractor.clearCache()
        mBinderTodoInteractor.cleanup()
        mTodoProfileInteractor.release()
        mFileFolderInteractor.release()
        mBinderInteractor.disconnect()
        mFileImportInteractor.release()
    }

    override fun onSubmit(
        topic: String, name: String, email: String,
        description: String, mFiles: List<FileInfo>, dueTime: Long
    ) {
        this.dueTime = dueTime
        this.files.clear()
        // mFiles is copied into the field, so later changes to the caller's list do not affect the
        // upload.
        this.files.addAll(mFiles)
        createBinder(object : ResultListener<UserBinder> {
            override fun onSuccess(data: UserBinder?) {
                binder = data
                // The listener is installed before fetchDetails is called, so events raised while
                // details load reach it.
                mBinderInteractor.disconnect()
                var taskRequested = false
                mBinderInteractor.setEventListener(object : ApiClient.EventListener2 {
                    override fun onConnected() {

                    }

                    override fun onDisconnected() {

                    }

                    // The task is built once, on the first online change (READY gives false, a
                    // first UPTODATE gives true).
                    override fun onOnlineChanged(online: Boolean) {
                        if (taskRequested) return
                        taskRequested = true
                        //create SR workflow task
                        val config = MyProfileInteractorImpl.getInstance().currentUser
                        // Builds a body such as "Client Name: N\nEmail: E\n\nDescription", adding
                        // User ID and Phone lines only when they are non-empty.
                        val sb = java.lang.StringBuffer()
                        sb.append("Client Name: $name")
                        sb.append("\n")
                        if (!TextUtils.isEmpty(config.uniqueId)) {
                            sb.append("User ID: " + config.uniqueId)
                            sb.append("\n")
                        }

                        sb.append("Email: $email")
                        sb.append("\n")
                        var phone = config.phoneNumber
                        if (TextUtils.isEmpty(phone)) {
                            // The work phone is used only when the primary phone is empty; with
                            // both empty, no Phone line is written.
                            phone = config.workPhoneNumber
                        }
                        if (!TextUtils.isEmpty(phone)) {
                            sb.append("Phone: " + PhoneFormatter.formatPhoneNumber(phone))
                            sb.append("\n")
                        }

                        sb.append("\n")
                            .append(description)

                        val binder = Board(data?.getId())
                        mBinderTodoInteractor.subscribeTodos(binder, null)

                        mBinderTodoInteractor.createTodo3(topic,
                            sb.toString(),
                            null,
                            0, 0,
                            object : ResultListener<WorkflowTask> {
                                override fun onSuccess(task: WorkflowTask?) {
                                    todo = task

                                    if (mFiles.isEmpty()) {
                                        notifyTodoCreated(data?.getId(), task, dueTime)
                                    } else {
                                        // Here binder is the local Board built above, not the
                                        // UserBoard field.
                                        mFileFolderInteractor.initWithListeners(Board(binder?.getId()), null, null)
                                        //start to upload files
                                        createBinderWithFiles(null, files)
                                    }

                                }

                                override fun onError2(errorCode: Int, message: String?) {
                                    // Clearing the flag lets the next online change try to create
                                    // the task again.
                                    taskRequested = false
                                    mView.setLoading(errorCode == 3000)
                                }
                            })

                    }

                    override fun onStatus(status: Int) {

                    }

                    override fun onProgress(item: GroupMembership?, progress: Long) {

                    }

                    override fun onItemsLoaded(items: MutableList<GroupMembership>?) {

                    }

                    override fun onItemsUpdated(items: MutableList<GroupMembership>?) {

                    }

                    override fun onItemsRemoved(items: MutableList<GroupMembership>?) {

                    }

                    override fun onSyncStarted() {

                    }

                    override fun onSyncFinished() {

                    }

                    override fun onItemChanged(item: ApiClient.ItemRecord?) {

                    }

                    override fun onWarning(code: Int, message: String?) {

                    }

                    override fun onFailure(code: Int, message: String?) {

                        mView.setLoading(code == 3000)

                    }

                    override fun onLogin() {

                    }

                    override fun onLogout() {

                    }

                    override fun onReset() {

                    }

                    override fun onErrorCode(code: Int, message: String?) {

                    }
                })

                if (data != null) {
                    // Details are fetched only for a non-null board; this fetch is what can raise
                    // the online change that starts task creation.
                    mBinderInteractor.fetchDetails(data.getId(), null)
                }
            }

            override fun onError2(errorCode: Int, message: String?) {

                mView.setLoading(errorCode == 3000)
            }
        })
    }
}
