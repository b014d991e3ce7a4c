/*
 * Base view model for screens that compose an action: it creates a temporary binder, uploads
 * files, images, videos, URLs and imported binder pages into it, and reports progress to the UI
 * through LiveData. Each attached file is a FileInfo in pendingFiles, and its outcome is kept
 * under its uuid in uploadedFilesMap or uploadErrorsMap, which the comparator, counters and
 * removal code all read. Uploads work only after createTempConversation has loaded the temp binder
 * and built fileManager and fileUploader. commit then needs both binder ids and hands off to a
 * subclass hook, with invites and flow steps awaited as suspend helpers.
 */
package com.belrazo.binder.ui.action

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.FileSizeUtils
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.util.Log
import app.meetings.model.BusEvent
import app.binder.file.BinderFileItem
import app.media.ImageProcessor.ImageInfo
import app.media.ImageProcessor.VideoInfo
import org.parceler.Parcels
import java.io.File
import java.util.Collections
import app.actionobject.ActionObjectSubscriber
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import app.chat.live.MepClientDelegate
import app.util4.BinderUtil
import app.util4.ChatFileUtils
import app.util4.UserCapUtil
import session.Assignee
import app.chatconfig.ChatEnabledCallback
import app.chatconfig.ChatLoader
import app.model.BinderTransaction as Attachment
import app.model.BinderEntity
import app.model.BinderItem
import app.model.BinderFile
import app.model.BinderPage
import app.model.Board
import app.model.SignDocument
import app.model.Folder
import app.model.Page
import app.model.UserBinder
import app.model.Workflow
import app.model.WorkflowStep
import app.model.toWorkflowStep
import app.kit.ApplicationDelegate
import message.OutgoingMessage
import app.meet3.ApiClient as BinderInteractor
import app.meet3.BinderActionsFactory as BinderInteractorImpl
import app.meet3.FileManager
import app.meet3.FileUploader
import app.meet3.NewWorkflowStepData
import app.meet3.ResultCallback
import app.meet3.BinderWorkflowInteractor
import app.meet3.ResultListener
import app.util5.TimeUtils
import app.util6.MockBinderHelper
import action.ActionConfig
import app.files.FileInfo
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.util.FileNameUtils

/**
 * T is the entity type held by actionObject, sourceObject and resultObject. As a ChatLoader it
 * gates outgoing content in load, and as the listener given to FileManager in
 * createTempConversation it hears file changes in the temp binder.
 */
abstract class ActionViewModel<T : BinderEntity> : ViewModel(), ChatLoader,
    FileManager.OnFilesChangedListener {

    init {
        // Registers at construction so onSubscribeEvent receives bus events; onCleared
        // unregisters, since the greenrobot bus keeps a reference to each registered subscriber
        // until then.
        EventBus.getDefault().register(this)
    }

    // When set, commit edits this object instead of adding a new one.
    var actionObject: T? = null
    // The screens read the edited object as currentBinder and the config as actionData.
    var currentBinder: T?
        get() = actionObject
        set(value) { actionObject = value }
    val actionData get() = actionConfig

    /**
     * Same test as isEditMode, so a subclass that overrides isEditMode changes this result too.
     */
    fun hasCurrentBinder() = isEditMode()
    /**
     * Read by isBinderStepChanged, which compares its isParallelWithPrev with flowEnabled, and by
     * hasCommitTarget.
     */
    var boundStep: WorkflowStep? = null
    /**
     * When set and no actionObject exists, commit goes to commitToStep; addFlowStep only does its
     * work when this is set and places the new step relative to it.
     */
    var selectedStep: WorkflowStep? = null
    /**
     * Null means unset, which makes isBinderStepChanged false; addFlowStep passes it unchanged
     * into the new step data.
     */
    var flowEnabled: Boolean? = null
    /** Whether files may be added now; a submit locks uploads and a failed commit unlocks them. */
    var canUpload: Boolean = true
    /**
     * Set together with fileManager in createTempConversation and released in onCleared;
     * createUrlFile does nothing while it is null, and the other upload paths stop after the name
     * lookup.
     */
    private var fileUploader: FileUploader? = null

    /**
     * While null, findNextFileName reports a null name, so uploads stop there, and
     * removeAttachment does nothing.
     */
    private var fileManager: FileManager? = null
    /**
     * Set to the batch size by uploadMultiFiles and decremented by each upload result handler;
     * once it drops to zero or below, the large file alert is dismissed.
     */
    private var pendingFileCount = 0
    /**
     * Base order number that addFlowStep uses when the selected step is temporary.
     */
    protected var cachedOrderNumber = 0f
    protected var cachedWorkflow: Workflow? = null
    /**
     * Read by addFlowStep in its default position: with a temporary selected step, a temporary
     * cached step makes cachedStepIndex pick the order, and any other cached step lends its own
     * order number.
     */
    protected var cachedStep: WorkflowStep? = null
    var currentWorkflow: Workflow? = null
    var subscriber: ActionObjectSubscriber? = null
    /**
     * Disconnected and dropped in onCleared, as is tempConversation, which createTempConversation
     * sets to the interactor that loads the temp binder.
     */
    protected var conversation: BinderInteractor? = null
    protected var tempConversation: BinderInteractor? = null
    var actionTag: String? = null
    var actionTitle: String? = null
    var actionDescription: String? = null
    var actionComment: String? = null
    // Id of a binder file passed in to be attached once the temp binder loads; null when none.
    var targetBinderId: String? = null
    /**
     * Destination binder: commit needs its objectId, invites and workflow creation run against it,
     * and addFlowStep takes its id and workflow.
     */
    var targetBinder: Board? = null
    var sourceObject: T? = null
    var resultObject: T? = null
    /**
     * Index into the order-sorted steps used by addFlowStep; an index at or past the end means
     * after the last step, plus 100.
     */
    protected var cachedStepIndex: Int? = 0
    val actionConfig = ActionConfig()
    /**
     * Entries with a null user are skipped everywhere this list is read: invites, the team lookup
     * and the user list of a new step.
     */
    val assignees: MutableList<Assignee> = ArrayList()
    /**
     * Gets its id only when the interactor from createTempConversation comes online; while the
     * objectId is empty, commit returns early and onCleared skips its removal call.
     */
    val tempBinder = Board()
    /**
     * Selects the branch in addFlowStep: 200 and 300 are handled on their own, and any other
     * value, including this default of 100, takes the default branch.
     */
    var newStepPosition = 100
    /**
     * These LiveData fields are set with setValue, which must run on the main thread, so the
     * methods and callbacks that set them are expected to run there.
     */
    val largeFileAlert = MutableLiveData<FileAlertType>()
    val uploadErrorLiveData = MutableLiveData<ActionError>()
    /**
     * Becomes COMMITTING once commit passes its binder checks, then FAILED or COMMITTED through
     * the helpers below or the subclass.
     */
    val commitStateLiveData = MutableLiveData<CommitStatus>()
    val uploadFailureLiveData = MutableLiveData<ActionCommitError>()
    val uploadedFileLiveData = MutableLiveData<FileInfo>()
    val addedFile = MutableLiveData<FileInfo>()
    val removedFileLiveData = MutableLiveData<FileInfo>()
    /**
     * Carries how many files were left out when the 50-file limit stopped a batch.
     */
    val limitReachedLiveData = MutableLiveData<FileLimitReachedError>()
    val flowStateLiveData = MutableLiveData<ActionState>()

    // Expiry time of the file share link.
    val expiryLiveData = MutableLiveData<Long>()
    /**
     * Every attached file, including failed ones, in the order shown; postUploadFailure re-sorts
     * it, and its size drives the upload limit.
     */
    val pendingFiles: MutableList<FileInfo> = ArrayList()
    /**
     * Keyed by FileInfo.uuid; an entry means the file is in the temp binder. Being a
     * LinkedHashMap, it is iterated in insertion order by onFilesUpdated.
     */
    val uploadedFilesMap: MutableMap<String, BinderFile> = LinkedHashMap()
    /**
     * Keyed by FileInfo.uuid; an entry means the file failed, which makes hasUnfinishedFiles count
     * it as finished. removeAttachment drops the entry.
     */
    val uploadErrorsMap: MutableMap<String, ActionError> = LinkedHashMap()
    var isActionEnabled = true
    /**
     * When false, onCleared leaves the temp binder in place.
     */
    protected var deleteTempBinderAtLast = true

    /**
     * Failed files come before the others; files in the same state are ordered by size.
     */
    private val comparator = Comparator<FileInfo> { file1, file2 ->
        val hasError1 = uploadErrorsMap[file1.uuid] != null
        val hasError2 = uploadErrorsMap[file2.uuid] != null
        // Worked case: a failed 5 MB file against a clean 1 MB file gives -1, so the failed one
        // comes first; two failed files fall back to size, smaller first.
        if (hasError1 and hasError2) {
            return@Comparator file1.size.compareTo(file2.size)
        }
        if (hasError1) {
            return@Comparator -1
        }
        if (hasError2) {
            return@Comparator 1
        }
        file1.size.compareTo(file2.size)
    }

    /**
     * Invalid attachments are rejected before they are listed. Files with an unsupported type or
     * over the size limit are listed first and then marked failed. Any other file gets a name made
     * unique against the temp binder's names and is sent by uri when it has one, otherwise by
     * path.
     */
    private fun uploadFile(fileInfo: FileInfo, callback: ResultCallback<BinderFile>?) {
        Log.d(TAG, "uploadFile(), file={}", fileInfo)
        if (!FileSizeUtils.isValidAttachment(fileInfo)) {
            Log.w(TAG, "uploadFile: invalid path")
            callback?.onError2(404, "invalid file")
            return
        }
        // Listed before the type and size checks so that rejected files still appear, with their
        // error, in the list.
        pendingFiles.add(fileInfo)
        addedFile.value = fileInfo
        if (!UserCapUtil.isSupportedMimeType(fileInfo.mimeType)) {
            postUploadFailure(fileInfo, FileUploadError(2050, ""))
            return
        }
        if (UserCapUtil.isExceedFileSizeLimit(fileInfo)) {
            Log.w(TAG, "uploadFile: exceed file size limit!")
            postUploadFailure(fileInfo, FileUploadError(160, ""))
            return
        }
        val name = fileInfo.name
        findNextFileName(name, object : ResultCallback<String> {
            override fun onSuccess(result: String?) {
                // A null name comes back when fileManager is missing; the file then stays listed
                // with neither a result nor an error.
                if (TextUtils.isEmpty(result)) {
                    return
                }
                val uploader = fileUploader
                if (uploader != null) {
                    if (fileInfo.uri != null) {
                        uploader.uploadUri(
                            null /*boardId*/,
                            null /*objectId*/,
                            fileInfo.uri,
                            result,
                            false /*inPrivate*/,
                            null /*workflowId*/,
                            object : ResultCallback<BinderFile> {
                                override fun onSuccess(result: BinderFile?) {
                                    // Success and failure both go through the shared handlers, so
                                    // the counter, maps and LiveData stay in step across every
                                    // upload path.
                                    handleFileUploadSuccess(fileInfo, result!!, callback)
                                }

                                override fun onError2(errorCode: Int, message: String?) {
                                    handleFileUploadError(fileInfo, FileUploadError(errorCode, message), callback)
                                }
                            }
                        )
                    } else if (!TextUtils.isEmpty(fileInfo.path)) {
                        uploader.uploadPath(
                            null /*boardId*/,
                            null /*objectId*/,
                            fileInfo.path,
                            result,
                            false /*inPrivate*/,
                            null /*workflowId*/,
                            object : ResultCallback<BinderFile> {
                                override fun onSuccess(result: BinderFile?) {
                                    handleFileUploadSuccess(fileInfo, result!!, callback)
                                }

                                override fun onError2(errorCode: Int, message: String?) {
                                    handleFileUploadError(fileInfo, FileUploadError(errorCode, message), callback)
                                }
                            }
                        )
                    } else {
                        Log.w(TAG, "uploadFile: invalid uri or path")
                    }
                }
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e(TAG, "findNextFileName() onError, errorCode={}, message={}", errorCode, message)
                handleFileUploadError(fileInfo, FileUploadError(errorCode, message), callback)
            }
        })
    }

    /**
     * Image counterpart of uploadFile: it has no validity check and no caller callback, reports
     * size and upload failures as ImageUploadError, and also sends width, height and rotation.
     */
    private fun createImageFile(imageInfo: ImageInfo) {
        Log.d(TAG, "createImageFile(), path=${imageInfo.path}")
        val fileInfo = FileInfo.fromPath(imageInfo.path)
        pendingFiles.add(fileInfo)
        addedFile.value = fileInfo
        if (!UserCapUtil.isSupportedMimeType(imageInfo.mimeType)) {
            postUploadFailure(fileInfo, FileUploadError(2050, ""))
            return
        }
        if (UserCapUtil.isExceedFileSizeLimit(fileInfo)) {
            Log.w(TAG, "createImageFile: exceed file size limit!")
            postUploadFailure(fileInfo, ImageUploadError(160, ""))
            return
        }
        // The name comes from the image's path rather than from the FileInfo.
        val nextFileName = FileNameUtils.getFileName(imageInfo.path)
        findNextFileName(nextFileName, object : ResultCallback<String> {
            override fun onSuccess(result: String?) {
                if (TextUtils.isEmpty(result)) {
                    return
                }
                val uploader = fileUploader
                if (uploader != null) {
                    // keepOriginal is set only when the original path is present and valid;
                    // otherwise the flag's existing value decides whether originalPath is sent.
                    if (!TextUtils.isEmpty(imageInfo.originalPath) && AndroidUtils.isValidPath(imageInfo.originalPath)) {
                        imageInfo.keepOriginal = true
                    }
                    uploader.uploadImage(
                        null /*boardId*/,
                        null /*objectId*/,
                        imageInfo.path,
                        result,
                        imageInfo.width.toLong(),
                        imageInfo.height.toLong(),
                        imageInfo.rotation,
                        if (imageInfo.keepOriginal) imageInfo.originalPath else null,
                        false /*inPrivate*/,
                        null /*workflowId*/,
                        object : ResultCallback<BinderFile> {
                            override fun onSuccess(result: BinderFile?) {
                                handleFileUploadSuccess(fileInfo, result!!, null)
                            }

                            override fun onError2(errorCode: Int, message: String?) {
                                handleFileUploadError(fileInfo, ImageUploadError(errorCode, message), null)
                            }
                        }
                    )
                }
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e(TAG, "findNextFileName: errorCode=$errorCode, message=$message")
                handleFileUploadError(fileInfo, ImageUploadError(errorCode, message), null)
            }
        })
    }

    /**
     * Decrements the batch counter, records the error, then passes the error's own code and
     * message to the caller's callback, if any.
     */
    internal fun handleFileUploadError(
        fileInfo: FileInfo, error: ActionError, callback: ResultCallback<BinderFile>?
    ) {
        if (--pendingFileCount <= 0) {
            largeFileAlert.value = FileAlertType.DISMISS_LARGE_FILE_ALERT
        }
        postUploadFailure(fileInfo, error)
        callback?.onError2(error.code, error.message)
    }

    internal fun handleFileUploadSuccess(
        fileInfo: FileInfo, binderFile: BinderFile, callback: ResultCallback<BinderFile>?
    ) {
        Log.d(TAG, "handleFileUploadSuccess: ")
        if (--pendingFileCount <= 0) {
            largeFileAlert.value = FileAlertType.DISMISS_LARGE_FILE_ALERT
        }
        // The map is filled before uploadedFileLiveData fires, so observers can look up the
        // BinderFile by uuid; onFileAttached runs last, after the caller's callback.
        uploadedFilesMap[fileInfo.uuid] = binderFile
        uploadedFileLiveData.value = fileInfo
        callback?.onSuccess(binderFile)
        onFileAttached(binderFile)
    }

    /**
     * Stops at the first image that would pass the limit, and the error carries how many were not
     * started. Example: 5 images with 48 already listed: two are created, then at index 2 the list
     * holds 50, so 3 are reported.
     */
    private fun createImageFiles(imgList: List<ImageInfo>?) {
        Log.d(TAG, "createImageFiles()")
        if (imgList == null) {
            Log.w(TAG, "createImageFiles: empty image list!")
            return
        }
        var index = 0
        for (image in imgList) {
            if (isUploadLimitReached()) {
                limitReachedLiveData.value = FileLimitReachedError(imgList.size - index)
                break
            }
            createImageFile(image)
            index++
        }
    }

    /**
     * Invites the assignees who are not members of the target binder yet.
     *
     * @param excludedUsers users that must not be invited here
     */
    private suspend fun inviteAssignees(excludedUsers: List<String>?): Boolean = suspendCoroutine { continuation ->
        Log.d(TAG, "inviteAssignees: excludedUsers=$excludedUsers")
        val binder = targetBinder
        // With targetBinder null nobody is invited and the result is false.
        if (binder != null) {
            // getMembers(true) supplies the current member ids. Example: assignees A, B and C,
            // where A is already a member and C is in excludedUsers, gives invitees [B].
            val memberIds = binder.getMembers(true).map { it.userId }
            val inviteeUserIds = assignees
                .filter { it.user != null }
                .filter {
                    // The second test is true unless the list holds the user, so a null
                    // excludedUsers excludes nobody.
                    !memberIds.contains(it.user!!.userId) &&
                        excludedUsers?.contains(it.user!!.userId) != true
                }
                .map { it.user!!.userId }
            Log.d(TAG, "inviteAssignees: inviteeUserIds=$inviteeUserIds")
            // An empty invitee list resumes with true without any call, so the result is false
            // only when there is no target binder or the call fails.
            if (inviteeUserIds.isNotEmpty()) {
                BinderInteractorImpl(binder).syncTags(
                    inviteeUserIds,
                    true /*sendWelcomeMail*/,
                    true /*sendInvitationNotif*/,
                    true /*sendInviteNotifToHost*/,
                    object : ResultListener<Void> {
                        override fun onSuccess(result: Void?) {
                            continuation.resume(true)
                        }

                        override fun onError2(errorCode: Int, message: String?) {
                            Log.e(TAG, "inviteAssignees: errorCode=$errorCode, message=$message")
                            continuation.resume(false)
                        }
                    }
                )
            } else {
                Log.d(TAG, "inviteAssignees: already binder member")
                continuation.resume(true)
            }
        } else {
            continuation.resume(false)
        }
    }

    /**
     * Invites team members to the target binder as individuals.
     *
     * @param inviteeUserIds the user IDs to invite
     */
    private suspend fun inviteTeamMembersAsIndividual(inviteeUserIds: List<String>): Boolean =
        suspendCoroutine { continuation ->
            Log.d(TAG, "inviteTeamMembersAsIndividual: ")
            val binder = targetBinder
            // With targetBinder null nobody is invited and the result is false.
            if (binder != null) {
                // Unlike inviteAssignees, every given id is sent with no check against current
                // members, and an empty list still makes the call.
                BinderInteractorImpl(binder).syncTags(
                    inviteeUserIds,
                    true /*sendWelcomeMail*/,
                    true /*sendInvitationNotif*/,
                    true /*sendInviteNotifToHost*/,
                    object : ResultListener<Void> {
                        override fun onSuccess(result: Void?) {
                            continuation.resume(true)
                        }

                        override fun onError2(errorCode: Int, message: String?) {
                            Log.e(TAG, "inviteTeamMembersAsIndividual: errorCode=$errorCode, message=$message")
                            continuation.resume(false)
                        }
                    }
                )
            } else {
                continuation.resume(false)
            }
        }

    /**
     * Lists the names at the root of the temp binder (null folder) and lets
     * ChatFileUtils.makeUniqueName pick a name against them; a listing error is passed on
     * unchanged.
     */
    private fun findNextFileName(name: String, callback: ResultCallback<String>) {
        val manager = fileManager
        if (manager == null) {
            callback.onSuccess(null)
            return
        }
        manager.listFileNames(null, object : ResultCallback<List<String>> {
            override fun onSuccess(result: List<String>?) {
                callback.onSuccess(ChatFileUtils.makeUniqueName(name, result))
            }

            override fun onError2(errorCode: Int, message: String?) {
                callback.onError2(errorCode, message)
            }
        })
    }

    /**
     * Returns the IDs of the assignees who are team members of the target binder.
     */
    private fun getTeamMemberIds(): List<String>? {
        // Example: assignees A and B, where the target's filtered members list A as a team entry
        // and B as a user, gives [A]. Null comes back when there is no target binder or no
        // filtered member list, and sendInviteRequest treats that as no team members.
        val assigneeIds = assignees.filter { it.user != null }.map { it.user!!.userId }
        val members = targetBinder?.filteredMembers ?: return null
        return members
            .filter { assigneeIds.contains(it.userId) }
            .filter { it.isTeam }
            .map { it.userId }
    }

    /**
     * Records the upload error of the file.
     *
     * @param fileInfo the file which failed to upload
     * @param error    the upload error
     */
    internal fun postUploadFailure(fileInfo: FileInfo, error: ActionError) {
        // The error is stored before the list is re-sorted because the comparator reads the map;
        // uploadedFileLiveData then fires for the failed file as well.
        uploadErrorLiveData.value = error
        uploadErrorsMap[fileInfo.uuid] = error
        Collections.sort(pendingFiles, comparator)
        uploadedFileLiveData.value = fileInfo
    }

    /**
     * Marks the commit as failed with the given error, as commit() does for its own failures.
     */
    internal fun postUploadFailure(errorCode: Int, message: String?) {
        commitStateLiveData.value = CommitStatus.FAILED
        uploadFailureLiveData.value = ActionCommitError(errorCode, message)
    }

    /**
     * Marks the commit as done, as commit() does on success.
     */
    internal fun finishCommit() {
        onCommitFinished()
        commitStateLiveData.value = CommitStatus.COMMITTED
        // Same order as notifyCommitted inside commit: the subclass hook first, then the state,
        // then the bus event.
        EventBus.getDefault().post(BusEvent(228))
    }

    /**
     * Checks run in this order: temp binder id, target binder id, edit mode, selected step, mock
     * target, then a new binder. The first case that applies wins, so editing ignores
     * selectedStep.
     */
    open fun commit() {
        fun notifyCommitFailed(errorCode: Int, message: String?) {
            commitStateLiveData.value = CommitStatus.FAILED
            uploadFailureLiveData.value = ActionCommitError(errorCode, message)
        }

        fun notifyCommitted() {
            onCommitFinished()
            commitStateLiveData.value = CommitStatus.COMMITTED
            EventBus.getDefault().post(BusEvent(228))
        }

        Log.d(TAG, "commit: ")
        // Both binders must have an ID before committing; otherwise commit returns without
        // changing commitStateLiveData.
        if (TextUtils.isEmpty(tempBinder.objectId)) {
            Log.w(TAG, "commit: temp binder not ready")
            return
        }
        if (TextUtils.isEmpty(targetBinder?.objectId)) {
            Log.w(TAG, "commit: target binder not ready")
            return
        }
        // From here the outcome is reported by the subclass hooks, or by notifyCommitFailed when
        // the mock conversion fails.
        commitStateLiveData.value = CommitStatus.COMMITTING
        if (actionObject != null) {
            commitToBinder()
            return
        }
        if (selectedStep != null) {
            commitToStep()
            return
        }
        val binder = targetBinder
        // A mock binder is converted into a real one before the new action is added to it.
        if (binder != null && binder.isMock) {
            Log.d(TAG, "commit: in mock binder")
            // The new binder commit runs only after the conversion succeeds; a conversion error
            // marks the commit failed.
            MockBinderHelper.convertToBinder(binder.objectId, object : ResultCallback<Void> {
                override fun onSuccess(result: Void?) {
                    commitToNewBinder()
                }

                override fun onError2(errorCode: Int, message: String?) {
                    notifyCommitFailed(errorCode, message)
                }
            })
            return
        }
        commitToNewBinder()
    }

    /**
     * Example: editing with a bound step whose isParallelWithPrev is false while flowEnabled is
     * true gives true; a null flowEnabled or bound step gives false.
     */
    protected val isBinderStepChanged: Boolean get() {
        return isEditMode() && boundStep != null && flowEnabled != null &&
            boundStep!!.isParallelWithPrev != flowEnabled
    }

    /**
     * Copies files from one binder to another.
     *
     * @param fromBinderId the source binder ID
     * @param files        the files to copy
     * @param fileNames    the names of the copied files
     * @param toBinderId   the destination binder ID
     * @param folder       the destination folder, null for the root folder
     * @param callback     the copy result callback
     */
    protected fun copyFilesFrom(
        fromBinderId: String,
        files: List<BinderFile>,
        fileNames: List<String>?,
        toBinderId: String,
        folder: Folder?,
        importBlank: Boolean = true,
        recognizable: Boolean = false,
        callback: ResultCallback<List<BinderFile>>? = null
    ) {
        Log.d(TAG, "copyFilesFrom: fromBinderId=$fromBinderId, toBinderId=$toBinderId")
        val board = Board()
        board.setBoardId(fromBinderId)
        // A new Board carries only the source id. With a custom content provider, the source
        // binder is fetched first, the copy starts in onOnlineChanged, and the interactor is
        // disconnected when the copy ends. Without a provider the copy starts at once. hasListener
        // also becomes updateSteps, so the source folder is set from the first file only in the
        // first case.
        val hasListener = MepClientDelegate.getCustomContentProvider() != null
        Log.d(TAG, "copyFilesFrom: hasListener=$hasListener")
        if (hasListener) {
            // Copy once the source binder is loaded.
            val interactor = BinderInteractorImpl(board)
            interactor.setEventListener(object : BinderInteractor.FullListenerAdapter() {
                override fun onOnlineChanged(online: Boolean) {
                    copyFilesToBinder(
                        board, hasListener, files, toBinderId, folder, fileNames,
                        importBlank, recognizable, callback
                    ) { interactor.disconnect() }
                }
            })
            interactor.fetchDetails(fromBinderId, null)
        } else {
            copyFilesToBinder(board, hasListener, files, toBinderId, folder, fileNames, importBlank, recognizable, callback)
        }
    }

    fun uploadImageList(imgList: List<ImageInfo>) {
        Log.d(TAG, "uploadImageList: ")
        // A single image is created directly while below the limit; otherwise createImageFiles
        // checks the limit and reports it.
        if (imgList.size == 1 && !isUploadLimitReached()) {
            createImageFile(imgList[0])
        } else {
            createImageFiles(imgList)
        }
    }

    fun uploadMultiFiles(infoList: List<FileInfo>) {
        Log.d(TAG, "uploadMultiFiles: infoList=$infoList")
        // Set to the full list size before any upload starts, and each upload's result handler
        // decrements it. Example: 3 files with 49 listed: a valid first file brings the list to
        // 50, so at index 1 the loop stops and reports 2.
        pendingFileCount = infoList.size
        Log.d(TAG, "uploadMultiFiles: uploadFilesCount=$pendingFileCount")
        var index = 0
        for (fileInfo in infoList) {
            if (isUploadLimitReached()) {
                limitReachedLiveData.value = FileLimitReachedError(infoList.size - index)
                break
            }
            uploadFile(fileInfo, null)
            index++
        }
    }

    fun uploadScanDoc(file: File) {
        Log.d(TAG, "uploadScanDoc: file=$file")
        // Scans go through uploadFile with a callback that only logs, so their state reaches the
        // UI through the same LiveData as other files.
        val fileInfo = FileInfo.fromPath(file.path)
        uploadFile(fileInfo, object : ResultCallback<BinderFile> {
            override fun onSuccess(result: BinderFile?) {
                Log.d(TAG, "uploadScanDoc: success")
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "uploadScanDoc: errorCode=$errorCode, message=$message")
            }
        })
    }

    /**
     * Upload the video to the wall.
     *
     * @param info VideoInfo contains video file info.
     */
    fun uploadVideo(info: VideoInfo) {
        Log.d(TAG, "uploadVideo: ")
        // A uri is preferred over a path; with neither, the video is not listed at all.
        val fileInfo: FileInfo? = if (info.uri != null) {
            FileInfo.fromUri(ApplicationDelegate.getContext(), info.uri)
        } else if (!TextUtils.isEmpty(info.path)) {
            FileInfo.fromPath(info.path)
        } else {
            null
        }
        if (fileInfo == null) {
            Log.w(TAG, "uploadVideo: invalid file info")
            return
        }
        pendingFiles.add(fileInfo)
        addedFile.value = fileInfo
        // The type check uses the video's extension rather than a mime type.
        if (!UserCapUtil.isSupportedMimeType(info.extension)) {
            postUploadFailure(fileInfo, FileUploadError(2050, ""))
            return
        }
        if (UserCapUtil.isExceedFileSizeLimit(fileInfo)) {
            Log.w(TAG, "uploadVideo: exceed max file size!")
            postUploadFailure(fileInfo, VideoUploadError(160, ""))
            return
        }
        val nextFileName = info.name
        findNextFileName(nextFileName, object : ResultCallback<String> {
            override fun onSuccess(result: String?) {
                if (TextUtils.isEmpty(result)) {
                    return
                }
                if (fileUploader == null) {
                    return
                }
                val callback = object : ResultCallback<BinderFile> {
                    override fun onSuccess(result: BinderFile?) {
                        handleFileUploadSuccess(fileInfo, result!!, null)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        handleFileUploadError(fileInfo, VideoUploadError(errorCode, message), null)
                    }
                }
                // One callback object serves both send paths; with neither a uri nor a path,
                // nothing is sent and the video stays listed without a result.
                if (info.uri != null) {
                    fileUploader!!.uploadUri(
                        null /*boardId*/,
                        null /*objectId*/,
                        info.uri,
                        result,
                        false /*inPrivate*/,
                        null /*workflowId*/,
                        callback
                    )
                } else if (!TextUtils.isEmpty(info.path)) {
                    fileUploader!!.uploadPath(
                        null /*boardId*/,
                        null /*objectId*/,
                        info.path,
                        result,
                        false /*inPrivate*/,
                        null /*workflowId*/,
                        callback
                    )
                }
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e(TAG, "createVideoFile(), errorCode=$errorCode, message=$message")
                // A name lookup failure marks the video as failed, as on the other upload paths.
                largeFileAlert.value = FileAlertType.DISMISS_LARGE_FILE_ALERT
                postUploadFailure(fileInfo, VideoUploadError(errorCode, message))
            }
        })
    }

    /**
     * Matches updated binder files to uploaded ones by id, maps back to the FileInfo through the
     * uuid key, and re-emits it. It returns at the first match, so one call refreshes at most one
     * file.
     */
    override fun onFilesUpdated(files: List<BinderFile>?) {
        if (files != null) {
            for (newerFile in files) {
                for ((key, olderFile) in uploadedFilesMap) {
                    if (TextUtils.equals(newerFile.id, olderFile.id)) {
                        for (fileInfo in pendingFiles) {
                            if (TextUtils.equals(fileInfo.uuid, key)) {
                                Log.d(TAG, "onBinderFilesUpdated: file=$newerFile")
                                uploadedFileLiveData.value = fileInfo
                                return
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Create a temporary conversation to capture annotation comments before publishing the image
     * file to create a binder page to convert these comments to flow comments.
     */
    open fun createTempConversation() {
        Log.d(TAG, "createTempConversation: ")
        // The temp binder must be loaded before the file manager and uploader exist; uploads
        // before that find no uploader and are dropped.
        // The temp binder is a plain binder of the user's own, with no type or name.
        app.meet3.BinderInteractorImpl().createItem(null, null, 0, false, false, null, null, null, object : ResultListener<UserBinder> {
            override fun onSuccess(result: UserBinder?) {
                Log.d(TAG, "createTempConversation: success")
                tempConversation = BinderInteractorImpl()
                tempConversation!!.setEventListener(object : BinderInteractor.FullListenerAdapter() {
                    override fun onOnlineChanged(online: Boolean) {
                        // The id is set inside the online callback, so FileManager and
                        // FileUploader are built on a binder that already has it; prepareAction,
                        // the subclass hook, runs only after both exist.
                        tempBinder.setBoardId(result!!.boardId)
                        fileManager = FileManager(tempBinder, this@ActionViewModel)
                        fileUploader = FileUploader(tempBinder)
                        prepareAction()
                    }
                })
                tempConversation!!.fetchDetails(result!!.boardId, null)
            }

            // On failure the temp binder never gets an id, so commit returns early and uploads
            // find no manager.
            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "onError: errorCode=$errorCode, message=$message")
            }
        })
    }

    fun hasFilesWithoutError(): Boolean {
        // True when at least one listed file has no recorded error, whether it is uploaded or
        // still in flight.
        return pendingFiles.filter { uploadErrorsMap[it.uuid] == null }.isNotEmpty()
    }

    /**
     * Upload file to the binder by the url.
     *
     * @param url the file url.
     */
    fun createUrlFile(url: String) {
        // Unlike the other upload paths, this one skips the name lookup, the limit, type and size
        // checks and the batch counter, and passes a null file name. With no uploader, the URL is
        // not even listed.
        Log.d(TAG, "createUrlFile: url=$url")
        val uploader = fileUploader
        if (uploader != null) {
            val fileInfo = FileInfo.fromUrl(url)
            pendingFiles.add(fileInfo)
            addedFile.value = fileInfo
            uploader.uploadUrl(
                null /*boardId*/,
                null /*objectId*/,
                url,
                null /*fileName*/,
                false /*inPrivate*/,
                null /*workflowId*/,
                object : ResultCallback<BinderFile> {
                    override fun onSuccess(result: BinderFile?) {
                        uploadedFilesMap[fileInfo.uuid] = result!!
                        uploadedFileLiveData.value = fileInfo
                        onFileAttached(result)
                    }

                    override fun onError2(errorCode: Int, message: String) {
                        Log.e(TAG, "createUrlFile errorCode = $errorCode, message = $message")
                        postUploadFailure(fileInfo, UrlUploadError(errorCode, message))
                    }
                })
        }
    }

    override fun onFilesCreated(files: List<BinderFile>?) {
        if (files != null) {
            var addedCount = 0
            for (file in files) {
                // Only files created by the current user are taken; files from others are skipped
                // without being counted.
                if (file.creator?.isMyself != true) {
                    continue
                }
                // Example: 4 created files and the limit is hit after one was added: 3 are
                // reported, counted from files.size, which includes any skipped files.
                if (isUploadLimitReached()) {
                    limitReachedLiveData.value = FileLimitReachedError(files.size - addedCount)
                    return
                }
                // A file this view model uploaded itself is listed already (uploadedFilesMap is
                // keyed by FileInfo uuid, so its files are looked up by their id).
                if (uploadedFilesMap.values.none { it.id == file.id }) {
                    addAttachmentFrom(file)
                    addedCount++
                }
            }
        }
    }

    fun hasUnfinishedFiles(): Boolean {
        // A file is finished once it has either an error or an uploaded BinderFile; a file with
        // neither is still in flight. An empty list gives false.
        for (fileInfo in pendingFiles) {
            if (uploadErrorsMap[fileInfo.uuid] != null || uploadedFilesMap[fileInfo.uuid] != null) {
                continue
            }
            return true
        }
        return false
    }

    /**
     * Returns the flow of the target binder, creating it when it does not exist yet.
     */
    protected suspend fun createWorkflow(): Workflow? = suspendCoroutine { continuation ->
        Log.d(TAG, "createWorkflow: ")
        // An existing workflow is returned without any call; otherwise the result of the
        // interactor call below is returned, or null on error.
        val existingFlow = targetBinder?.workflow
        if (existingFlow != null) {
            Log.d(TAG, "createWorkflow: workflow already existing.")
            continuation.resume(existingFlow)
        } else {
            BinderInteractorImpl(targetBinder).login("", "", object : ResultListener<Workflow> {
                override fun onSuccess(result: Workflow?) {
                    continuation.resume(result)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(TAG, "createWorkflow: errorCode=$errorCode, message=$message")
                    continuation.resume(null)
                }
            })
        }
    }

    suspend fun generateTempBinderViewToken(): String? = suspendCoroutine { continuation ->
        Log.d(TAG, "generateTempBinderViewToken: ")
        // The token is for the temp binder's id; an error resumes with null, so callers must
        // handle a missing token.
        BinderUtil.generateViewToken(tempBinder.objectId, object : ResultCallback<String> {
            override fun onSuccess(result: String?) {
                continuation.resume(result)
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "generateTempBinderViewToken: errorCode=$errorCode, message=$message")
                continuation.resume(null)
            }
        })
    }

    override fun onCleared() {
        Log.d(TAG, "onCleared: deleteTempBinderAtLast=$deleteTempBinderAtLast")
        // Only a temp binder that got an id is handled, and only while deleteTempBinderAtLast is
        // set; the call's result is only logged because the view model is going away.
        if (!TextUtils.isEmpty(tempBinder.objectId) && deleteTempBinderAtLast) {
            BinderInteractorImpl(tempBinder).syncAll(object : ResultListener<Void> {
                override fun onSuccess(result: Void?) {
                    Log.d(TAG, "onCleared: temp binder deleted")
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(TAG, "onCleared: errorCode=$errorCode, message=$message")
                }
            })
        }
        // The uploader, the manager and both interactors are released before the lists are
        // cleared; uploadErrorsMap is left as it is.
        fileUploader?.cleanup()
        fileUploader = null
        fileManager?.release()
        fileManager = null
        tempConversation?.disconnect()
        tempConversation = null
        conversation?.disconnect()
        conversation = null
        pendingFileCount = 0
        pendingFiles.clear()
        uploadedFilesMap.clear()
        // Pairs with the registration in init.
        EventBus.getDefault().unregister(this)
        actionComment = null
        actionTitle = null
        actionDescription = null
        subscriber?.cleanup()
        subscriber = null
        super.onCleared()
    }

    /**
     * Remove the attachment from the action.
     *
     * @param fileInfo an object indicates the local file.
     */
    open fun removeAttachment(fileInfo: FileInfo?) {
        Log.d(TAG, "removeAttachment: fileInfo=$fileInfo")
        // An uploaded file is deleted from the temp binder and reported removed only after the
        // delete succeeds; a file that was never uploaded is reported at once. The error entry is
        // dropped right away in both cases, and pendingFiles is not changed here.
        val manager = fileManager
        if (manager != null && fileInfo != null) {
            val binderFile = uploadedFilesMap[fileInfo.uuid]
            if (binderFile != null) { // file is uploaded.
                // delete the uploaded file from the binder.
                manager.deleteFiles(mutableListOf<BinderItem>(binderFile), object : ResultListener<Void> {
                    override fun onSuccess(result: Void?) {
                        Log.d(TAG, "deleteFiles: success")
                        uploadedFilesMap.remove(fileInfo.uuid)
                        removedFileLiveData.value = fileInfo
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        Log.e(TAG, "deleteFiles: errorCode=$errorCode, message=$message")
                    }
                })
            } else { // file is not uploaded yet.
                removedFileLiveData.value = fileInfo
            }
            uploadErrorsMap.remove(fileInfo.uuid)
        }
    }

    /** Invites the team members, one by one, by their user ids. */
    internal suspend fun inviteTeamMembersFor(members: List<app.model.Member>): Boolean =
        inviteTeamMembersAsIndividual(members.map { it.userId })

    /** Invites the assignees, leaving out the given team members, by their user ids. */
    internal suspend fun inviteAssigneesFor(excludedMembers: List<app.model.Member>?): Boolean =
        inviteAssignees(excludedMembers?.map { it.userId })

    /**
     * Send an invite request when assignees are not a binder member.
     */
    fun sendInviteRequest(completion: (() -> Unit)? = null) {
        Log.d(TAG, "sendInviteRequest: ")
        val assigneesFromTeam = getTeamMemberIds()
        Log.d(TAG, "sendInviteRequest: assigneesFromTeam=$assigneesFromTeam")
        // Team members among the assignees are invited one by one first, then the other assignees
        // are invited with those team ids excluded, so nobody is sent twice. Both results are
        // ignored, and completion runs after both calls finish. The coroutine runs in
        // viewModelScope, so clearing the view model cancels it.
        viewModelScope.launch {
            if (!assigneesFromTeam.isNullOrEmpty()) {
                inviteTeamMembersAsIndividual(assigneesFromTeam)
            }
            inviteAssignees(assigneesFromTeam)
            completion?.invoke()
        }
    }

    /**
     * Checks whether the attached content may be uploaded.
     */
    override fun load(content: OutgoingMessage?, callback: ChatEnabledCallback?) {
        // Length is checked before type. Each refusal disables sending and sets its own alert, and
        // only content that passes both checks is enabled; with a null callback the alert is still
        // set.
        if (!AndroidUtils.isContentLengthAllowed(content)) {
            callback?.onEnabledChanged(false)
            largeFileAlert.value = FileAlertType.CONTENT_LENGTH_NOT_ALLOWED
            return
        }
        if (!AndroidUtils.isContentTypeAllowed(content)) {
            callback?.onEnabledChanged(false)
            largeFileAlert.value = FileAlertType.CONTENT_TYPE_NOT_ALLOWED
            return
        }
        callback?.onEnabledChanged(true)
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        if (event.type == 216) { // import pages from a binder.
            @Suppress("UNCHECKED_CAST")
            val binderFileList = event.data as? List<BinderFileItem<*>>
            // Both the file list and binder_id are required; a list of the wrong type comes back
            // null from the safe cast and ends the handler.
            val binderId = (event.extras as Bundle).getString("binder_id", null)
            Log.d(TAG, "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: binderId=$binderId")
            if (binderFileList == null || binderId == null) {
                Log.e(
                    TAG,
                    "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: files or binder is null when import pages from binder."
                )
                return
            }
            val srcBinder = (event.extras as Bundle).getString("sourceBoardId", null)
            Log.d(TAG, "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: srcBinder=$srcBinder")
            val pages: MutableList<BinderFile> = ArrayList()
            for (item in binderFileList) {
                pages.add(item.target as BinderFile)
            }
            val pageNames: MutableList<String> = ArrayList()
            // Names of the files already attached are collected so that makeUniqueNames gives the
            // imported pages names that do not clash with them.
            for (file in ePendingFilesSafe()) {
                val name: CharSequence? = file.name
                if (name != null && name.length > 0) {
                    pageNames.add(file.name)
                }
            }
            val newPageNames = ChatFileUtils.makeUniqueNames(pages, pageNames)
            val bundle = event.extras as Bundle
            // API 33 added the typed getParcelable; older versions use the untyped form.
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                bundle.getParcelable("BinderFolderVO", Parcelable::class.java)
            } else {
                bundle.getParcelable<Parcelable>("BinderFolderVO")
            }
            // The folder arrives wrapped by Parceler; when it is missing, dstFolder is null and
            // the copy goes to the root folder.
            val binderFolderVo = Parcels.unwrap<Any>(parcelable) as BinderFolderVO?
            val dstFolder = binderFolderVo?.toBinderFolder()
            // Copies from the binder named by binder_id into the one named by sourceBoardId, with
            // the default importBlank and recognizable values and no callback.
            copyFilesFrom(binderId, pages, newPageNames, srcBinder, dstFolder)
        }
    }

    /**
     * Returns the live list itself, not a copy.
     */
    private fun ePendingFilesSafe(): List<FileInfo> = pendingFiles

    /**
     * Add attachment from the binder.
     */
    internal fun addAttachmentFrom(file: BinderFile) {
        Log.d(TAG, "addAttachmentFrom: f=$file")
        // A new FileInfo stands for the binder file and is recorded as already uploaded, so
        // hasUnfinishedFiles counts it as finished and removeAttachment deletes the binder file.
        val fileInfo = FileInfo.create()
        fileInfo.setName(file.displayName)

        // A web link page keeps its URL.
        val page = file.firstPage
        if (page != null && page.pageType == 60 && !TextUtils.isEmpty(page.url)) {
            fileInfo.setUri(Uri.parse(page.url))
            fileInfo.setRemote(true)
        }
        pendingFiles.add(fileInfo)
        uploadedFilesMap[fileInfo.uuid] = file
        addedFile.value = fileInfo
        onFileAttached(file)
    }

    /**
     * Adds a step for the object to the flow of the selected step.
     *
     * @return true when the step is added
     */
    protected suspend fun addFlowStep(
        baseObj: BinderEntity?,
        tempBinderViewToken: String?,
        tempBinderId: String? = ""
    ): Boolean = suspendCoroutine { continuation ->
        Log.d(TAG, "addFlowStep: baseObj=$baseObj, tempBinderId=$tempBinderId")
        // All the work happens inside the selected step branch, and the coroutine is resumed by
        // the addFlowStepAfter listener.
        val step = selectedStep
        if (step != null) {
            val destBinderId = targetBinder?.objectId ?: ""
            var workflowId: String? = step.workflowId
            // A step without its own workflow id falls back to the target binder's workflow; with
            // no target, the binder id is empty.
            if (workflowId.isNullOrEmpty()) {
                workflowId = targetBinder?.workflow?.id
            }
            val flow = Workflow(destBinderId, workflowId)
            Log.d(TAG, "addFlowStep: flow=$flow")
            val interactor = BinderWorkflowInteractor()
            interactor.configure(flow, null, null)
            // The title comes from the object's own title or name, and is empty for other types or
            // for null values.
            val title = when (baseObj) {
                is Attachment -> baseObj.title ?: ""
                is BinderPage -> baseObj.name ?: ""
                is SignDocument -> baseObj.name ?: ""
                else -> ""
            }
            // Step type for the action type.
            val stepType = when (actionConfig.type) {
                10 -> 40
                20 -> 41
                30 -> 30
                40 -> 31
                50 -> 20
                75 -> 70
                200 -> 60
                210 -> 50
                78 -> 73
                79 -> 74
                else -> 0
            }
            var orderNumber: Float
            // Base order: cachedOrderNumber for a temporary step, otherwise the selected step's
            // own order.
            if (step.isTemporary) {
                Log.d(TAG, "addFlowStep: using cached order number -> $cachedOrderNumber")
                orderNumber = cachedOrderNumber
            } else {
                Log.d(TAG, "addFlowStep: add after the current step.")
                orderNumber = step.orderNumber
            }
            val allSteps: MutableList<WorkflowStep> = ArrayList()
            // Steps and milestones are merged and sorted by order so the position rules below
            // compare across both.
            allSteps.addAll(interactor.steps)
            allSteps.addAll(interactor.milestones.map { it.toWorkflowStep() })
            val stepsBeforeAdded = allSteps.sortedBy { it.orderNumber }
            Log.d(
                TAG,
                "addFlowStep: stepsBeforeAdded=$stepsBeforeAdded, currentOrderNum=$orderNumber, newStepPosition=$newStepPosition"
            )
            var nearestMilestone: WorkflowStep? = null
            val newStepOrderNumber: Float = if (stepsBeforeAdded.isNotEmpty()) {
                when (newStepPosition) {
                    // Example: orders 100 (root), 200 and 300 (root) with the selected step at
                    // 200: the last root at or before 200 is 100, giving 200. With no such root,
                    // the first order, 100, is used.
                    200 -> {
                        nearestMilestone = stepsBeforeAdded.lastOrNull {
                            it.isRootStep && step.orderNumber >= it.orderNumber
                        }
                        Log.d(TAG, "addFlowStep: the nearest milestone is $nearestMilestone")
                        if (nearestMilestone != null) {
                            nearestMilestone!!.orderNumber + 100
                        } else {
                            stepsBeforeAdded.first().orderNumber
                        }
                    }

                    // Example with the same orders: the first root at or after 200 is 300, so the
                    // result is the base order plus 100, which is 300 here. With no such root, it
                    // is the last order plus 100, which is 400.
                    300 -> {
                        nearestMilestone = stepsBeforeAdded.firstOrNull {
                            it.isRootStep && step.orderNumber <= it.orderNumber
                        }
                        (if (nearestMilestone == null) stepsBeforeAdded.last().orderNumber else orderNumber) + 100
                    }

                    else -> {
                        nearestMilestone = stepsBeforeAdded.lastOrNull {
                            it.isRootStep && orderNumber >= it.orderNumber
                        }
                        // A temporary step with a temporary cached step uses cachedStepIndex to
                        // pick an existing order, or the last order plus 100 when the index is
                        // past the end; for example, index 5 over three steps ending at 300 gives
                        // 400. A null index keeps the base order.
                        if (step.isTemporary && cachedStep?.isTemporary == true) {
                            Log.d(TAG, "addFlowStep: run into case 2, cachedStepIndex=$cachedStepIndex")
                            if (cachedStepIndex != null && stepsBeforeAdded.isNotEmpty()) {
                                if (cachedStepIndex!! >= stepsBeforeAdded.size) {
                                    orderNumber = stepsBeforeAdded.last().orderNumber
                                    orderNumber += 100
                                } else {
                                    orderNumber = stepsBeforeAdded[cachedStepIndex!!].orderNumber
                                }
                            }
                        } else if (step.isTemporary && cachedStep != null) {
                            Log.d(TAG, "addFlowStep: run into case 1")
                            orderNumber = cachedStep!!.orderNumber
                        } else {
                            // A non-temporary selected step gets its order plus 100, so 200
                            // becomes 300.
                            orderNumber += 100
                        }
                        orderNumber
                    }
                }
            } else {
                // An empty flow starts at 100.
                100.0f
            }
            Log.d(TAG, "addFlowStep: newAddedStepOrder=$newStepOrderNumber")
            val description = actionConfig.description
            val users = assignees.filter { it.user != null }.map { it.user!! }
            // The default empty tempBinderId, like a null one, falls back to the temp binder's own
            // id.
            val binderId = if (TextUtils.isEmpty(tempBinderId)) tempBinder.objectId else tempBinderId
            interactor.addFlowStepAfter(
                step,
                NewWorkflowStepData(
                    stepType,
                    description,
                    title,
                    newStepOrderNumber,
                    users,
                    binderId,
                    tempBinderViewToken,
                    baseObj,
                    customTitle,
                    flowEnabled
                ),
                object : ResultListener<Void?> {
                    override fun onSuccess(result: Void?) {
                        // The interactor is closed on both outcomes before the coroutine resumes.
                        interactor.close()
                        continuation.resume(true)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        Log.e(TAG, "addFlowStep: errorCode=$errorCode, message=$message")
                        interactor.close()
                        continuation.resume(false)
                    }
                }
            )
        }
    }

    open fun isCommitEnabled(): Boolean {
        // Example: a non-mock actionObject gives true. A null actionObject gives false unless a
        // step is selected, since null == false is false.
        return actionObject?.isMock == false || selectedStep != null
    }

    override fun onPagesCreated(pages: List<Page>?) {}

    /**
     * Called by commit when there is no actionObject and no selectedStep, after any mock
     * conversion; commitStateLiveData stays COMMITTING until the subclass reports, for example
     * through finishCommit or postUploadFailure.
     */
    abstract fun commitToNewBinder()

    /**
     * Called by commit when selectedStep is set and there is no actionObject.
     */
    abstract fun commitToStep()

    /**
     * Called once the temp binder is online and both the file manager and the uploader exist.
     */
    abstract fun prepareAction()

    override fun onBinderUpdated() {}

    override fun onPagesUpdated(pages: List<Page>?) {}

    /**
     * Hook run after each file is recorded as uploaded, whether from an upload or added from a
     * binder.
     */
    open fun onFileAttached(file: BinderFile) {}

    /**
     * Called by commit in edit mode, before any step or binder check.
     */
    abstract fun commitToBinder()

    /**
     * True when the action goes into a workflow step, where the due date is a duration counted
     * from the step's start rather than a date.
     */
    open fun hasCommitTarget(): Boolean {
        return selectedStep != null || boundStep != null
    }

    /**
     * True while no destination binder has been chosen, so the action cannot be committed yet.
     */
    val isBinderUnavailable: Boolean
        get() = TextUtils.isEmpty(targetBinder?.objectId)

    /**
     * True when files are attached to the action, whether uploaded or still uploading.
     */
    fun hasPendingUploads(): Boolean {
        return pendingFiles.isNotEmpty()
    }

    open fun isEditMode(): Boolean {
        return actionObject != null
    }

    /**
     * @return true when the file limit has been reached
     */
    open fun isUploadLimitReached(): Boolean {
        // Example: 49 listed files allow one more; at 50 the limit holds unless a subclass turns
        // isLimitEnforced off. Failed files count toward it too.
        return pendingFiles.size >= 50 && isLimitEnforced()
    }

    protected val isSingleFileAction: Boolean get() {
        val actionType = actionConfig.type
        return actionType == 10 || actionType == 20 || actionType == 79
    }

    /**
     * @return the cut off time in millis
     */
    protected fun toExpiryTimestamp(expiryDate: Long): Long {
        // The offset is added to the current time before TimeUtils.startOfDay rounds it, so the
        // cut-off is that day boundary rather than exactly now plus the offset.
        return TimeUtils.startOfDay(System.currentTimeMillis() + expiryDate)
    }

    open fun isLimitEnforced(): Boolean {
        return true
    }

    override fun onFoldersCreated(folders: List<Folder>?) {}

    /**
     * Hook run by finishCommit and by commit's success path before the COMMITTED state is set.
     */
    open fun onCommitFinished() {}

    override fun onPagesDeleted(pages: List<Page>?) {}

    override fun onFolderChanged(folder: Folder?) {}

    override fun onFoldersUpdated(folders: List<Folder>?) {}

    /**
     * Subclasses override this to pass a custom title into the new flow step; it is empty by
     * default.
     */
    open val customTitle: String
        get() = ""

    override fun onFilesDeleted(files: List<BinderFile>?) {}

    override fun onFoldersDeleted(folders: List<Folder>?) {}

    companion object {
        private const val TAG = "ActionViewModel"

        /**
         * Copies the files of the loaded board to the destination binder; with updateSteps the
         * source folder is set from the first file. The copier is released, and completion run,
         * after the callback.
         */
        internal fun copyFilesToBinder(
            board: Board,
            updateSteps: Boolean,
            files: List<BinderFile>,
            toBinderId: String,
            folder: Folder?,
            fileNames: List<String>?,
            importBlank: Boolean,
            recognizable: Boolean,
            callback: ResultCallback<List<BinderFile>>?,
            completion: (() -> Unit)? = null
        ) {
            Log.d(TAG, "doCopyFiles: ")
            // Each copy gets a new FileManager, released after the result in both cases, so
            // nothing from one copy outlives it.
            val copier = FileManager()
            copier.initWithListeners(board, null, null)
            if (updateSteps) {
                val firstFile = files.firstOrNull()
                if (firstFile != null) {
                    copier.setSourceFolder(firstFile.parent, null)
                }
            }
            copier.setListener(MepClientDelegate.getCustomContentProvider())
            copier.copyFiles(
                files, toBinderId, folder, fileNames, importBlank, recognizable, null,
                object : ResultListener<List<BinderItem>> {
                    override fun onSuccess(result: List<BinderItem>?) {
                        Log.d(TAG, "copyFiles: success")
                        // The listener's items are cast to BinderFile for the caller.
                        callback?.onSuccess(result as List<BinderFile>?)
                        // The callback runs first, then the release, then completion; in
                        // copyFilesFrom, completion disconnects the interactor that loaded the
                        // source binder.
                        copier.release()
                        completion?.invoke()
                    }

                    override fun onError2(errorCode: Int, message: String) {
                        Log.e(TAG, "copyFiles: errorCode=$errorCode, message=$message")
                        callback?.onError2(errorCode, message)
                        copier.release()
                        completion?.invoke()
                    }
                })
        }

        /** As above, reporting through a result listener. */
        internal fun copyFilesToBinder(
            board: Board,
            updateSteps: Boolean,
            files: List<BinderFile>,
            toBinderId: String,
            folder: Folder?,
            fileNames: List<String>?,
            importBlank: Boolean,
            recognizable: Boolean,
            callback: ResultListener<List<BinderFile>>?,
            completion: (() -> Unit)?
        ) {
            // A null listener maps to a null callback; otherwise each result is forwarded
            // unchanged.
            copyFilesToBinder(board, updateSteps, files, toBinderId, folder, fileNames, importBlank, recognizable,
                if (callback == null) null else object : ResultCallback<List<BinderFile>> {
                    override fun onSuccess(result: List<BinderFile>?) {
                        callback.onSuccess(result)
                    }

                    override fun onError2(errorCode: Int, errorMessage: String?) {
                        callback.onError2(errorCode, errorMessage)
                    }
                }, completion)
        }
    }
}
