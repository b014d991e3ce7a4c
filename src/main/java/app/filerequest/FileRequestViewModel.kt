/*
 * Holds the state of a file request transaction: one uploader step and, while singleStep is true,
 * a second reviewer step with Reopen and Confirm actions. prepareActionView builds these step
 * drafts from sourceObject or from defaults. fillObjStepsRequest turns differences between a saved
 * transaction's steps and the current assignees into JSON step edits. Attached files that are not
 * yet server files wait in localFiles until onFilesUpdated reports them as server files. Then
 * addAttachmentTo links them to template and subscribes to their folder, so uploadedFileLiveData
 * is posted when the file changes.
 */
package app.filerequest

import android.text.TextUtils
import app.files.FileInfo
import entity.StepDraft
import app.model.BinderItem
import app.model.BinderFile
import app.model.BinderTransaction
import app.model.Folder
import app.model.Page
import app.model.ReferenceEntry
import app.meet2.TransactionPresenter
import com.belrazo.binder.ui.action.CommitStatus
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.util.Log
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONObject
import app.meet3.BinderService
import app.meet3.FileManager
import app.ui.listener.ResultCallback
import app.meet3.TransactionInteractor
import app.meet3.TransactionFeedInteractor
import session.Assignee

class FileRequestViewModel : TransactionViewModel() {
    /**
     * Saved transaction being edited. While it is null, submitStep and addAttachmentTo do nothing
     * and removeAttachment finds no server reference.
     */
    var template: BinderTransaction? = null
    /**
     * When true, a reviewer step follows the uploader step. retrieveDataFromTemplate sets it true
     * only when the template has more than one step, and outside code can write it only through
     * singleStepValue.
     */
    var singleStep: Boolean
        private set
    /**
     * Guards subscribeTransactionBinderFileUpdate so the folder is subscribed at most once per
     * view model.
     */
    private var subscribed: Boolean = false

    init {
        actionConfig.type = 30 // file request
        // A new request starts with the reviewer step included.
        singleStep = true
    }

    // files uploaded before they became server files
    private val localFiles: MutableList<BinderFile> = ArrayList()

    override fun retrieveDataFromTemplate(template: BinderTransaction) {
        super.retrieveDataFromTemplate(template)
        singleStep = template.fetchSteps().size > 1
    }

    /**
     * Also returns false when either list is empty, and an assignee change on the reviewer step
     * alone is not detected.
     */
    override fun hasAssigneeChanges(transaction: BinderTransaction): Boolean {
        // compares the assignee of the first step only
        val oldAssigneeIds = transaction.fetchSteps().map { it.assignee?.userId }
        // Entries without an assignee are dropped first, so index 0 here is the first assignee
        // that is set, not necessarily the first slot.
        val newAssigneeIds = assignees.filter { it.assignee != null }.map { it.assignee!!.userId }
        return oldAssigneeIds.isNotEmpty() && newAssigneeIds.isNotEmpty() &&
            oldAssigneeIds[0] != newAssigneeIds[0]
    }

    override fun fillObjStepsRequest(
        transaction: BinderTransaction,
        steps: JSONArray,
        stepGroups: JSONArray,
        attachmentsChanged: Boolean
    ): Boolean {
        // Each helper is placed before the ||, so its JSON edits are always appended even when
        // changed is already true.
        var changed = false
        // A saved transaction with two or more steps loses its second step while singleStep is
        // false. One with exactly one step gains a reviewer step while singleStep is true; for
        // example, order 1 gives a new step with order 2.
        if (transaction.fetchSteps().size > 1 && !singleStep) {
            // delete reviewer step
            changed = deleteReviewerStep(steps, transaction.fetchSteps()[1]) || changed
        } else if (transaction.fetchSteps().size == 1 && singleStep) {
            // add new reviewer step
            changed = addReviewerStep(steps, transaction.fetchSteps()[0].orderNumber) || changed
        }
        // Runs after the add or delete, so assignee edits are emitted for every existing step,
        // including one just marked deleted.
        if (transaction.fetchSteps().isNotEmpty()) {
            changed = updateUploaderStep(steps, transaction.fetchSteps()) || changed
        }

        Log.d(TAG, "fillObjStepsRequest: changed=$changed")
        return changed
    }

    override fun stepsChanged(transaction: BinderTransaction): Boolean {
        // True only when the saved step count disagrees with singleStep: two or more steps while
        // it is false, or exactly one step while it is true. For example, two steps with
        // singleStep true yields false.
        val changed = if (transaction.fetchSteps().size > 1 && !singleStep) {
            contentChanged()
        } else if (transaction.fetchSteps().size == 1 && singleStep) {
            contentChanged()
        } else {
            false
        }
        Log.d(TAG, "stepsChanged: changed=$changed")
        return changed
    }

    private fun addReviewerStep(
        transactions: JSONArray,
        orderNum: Int
    ): Boolean {
        Log.d(TAG, "addReviewerStep: ")
        val step = JSONObject()
        val actions = JSONArray()
        // The draft is built only for its actions. When there are fewer than two assignees, it
        // also appends the current user to assignees.
        val reviewerStep = buildStepForReviewer(null, orderNum)
        reviewerStep.actions.forEach {
            actions.put(it.toJson())
        }
        // The literal step_id new-step and an order_number one past the given step mark this entry
        // as an added step.
        step.put("step_id", "new-step")
        step.put("order_number", orderNum + 1)
        val assignee = if (assignees.size > 1) {
            assignees[1].assignee
        } else {
            // assign to current user
            tempBinder.myself
        }
        step.put("assignee_user_id", assignee?.userId)
        // The actions are stored as a JSON string, not as a nested array.
        step.put("actions", actions.toString())
        transactions.put(step)
        return true
    }

    private fun buildStepForReviewer(
        existingStep: BinderTransaction.Step?,
        newStepOrder: Int
    ): StepDraft {
        Log.d(TAG, "buildStepForReviewer: existingStep=$existingStep, newStepOrder=$newStepOrder")
        val stepConfig = StepDraft()
        // Assignee index 1 is the reviewer slot. With no reviewer chosen, the current user is used
        // and added to assignees so later reads of index 1 find it.
        stepConfig.member = if (assignees.size > 1) {
            assignees[1].assignee
        } else {
            tempBinder.myself.also { assignees.add(Assignee(null, it)) }
        }
        stepConfig.type = 0
        // An existing step keeps its order but never below 2, so 1 becomes 2 and 3 stays 3. A new
        // step uses newStepOrder.
        stepConfig.order = existingStep?.orderNumber?.coerceAtLeast(2) ?: newStepOrder
        if (existingStep != null) {
            stepConfig.actions.addAll(existingStep.actions)
        } else {
            stepConfig.actions.add(
                BinderTransaction.StepAction(
                    "Button1", "normal", "Reopen", "this is payload field",
                    "reopened", false, false, false,
                    "ACTION_TYPE_REOPEN"
                )
            )
            stepConfig.actions.add(
                BinderTransaction.StepAction(
                    "Button2", "branding", "Confirm", "this is payload field",
                    "Confirmed", false, false, false,
                    "ACTION_TYPE_CONFIRM"
                )
            )
        }
        return stepConfig
    }

    private fun deleteReviewerStep(
        transactions: JSONArray,
        step: BinderTransaction.Step
    ): Boolean {
        Log.d(TAG, "deleteReviewerStep: ")
        val obj = JSONObject()
        // Only the id and the is_deleted flag go into this entry.
        obj.put("step_id", step.id)
        obj.put("is_deleted", true)
        transactions.put(obj)
        return true
    }

    private fun updateUploaderStep(
        transactions: JSONArray,
        oldSteps: List<BinderTransaction.Step>
    ): Boolean {
        Log.d(TAG, "updateUploaderStep: ")
        var changed = false
        // Pairs each saved step with the assignee at the same index and emits an edit only where
        // the user id differs. Steps beyond the end of the assignees list are left untouched.
        oldSteps.forEachIndexed { index, step ->
            if (assignees.size > index)
            {
                val member = assignees[index].assignee
                // TextUtils.equals treats two null ids as equal, so a missing user id on both
                // sides counts as unchanged.
                if (TextUtils.equals(member?.userId, step.assignee.userId)) {
                    // not changed
                    return@forEachIndexed
                }
                changed = true

                val obj = JSONObject()
                obj.put("step_id", step.id)
                obj.put("assignee_user_id", member?.userId)
                transactions.put(obj)
            }
        }
        return changed
    }

    /**
     * Always reports a change, so stepsChanged reduces to the step-count check.
     */
    private fun contentChanged(): Boolean {
        Log.d(TAG, "contentChanged: ")
        return true
    }

    override fun onFilesUpdated(files: List<BinderFile>?) {
        Log.d(TAG, "onBinderFilesUpdated: files = {}", files)
        super.onFilesUpdated(files)
        if (files != null) {
            for (file in files) {
                Log.d(TAG, "onBinderFilesUpdated: f.isServerFile = {}", file.isServerFile())
                Log.d(TAG, "onBinderFilesUpdated localFileList = {}", localFiles)
                // Matching relies on BinderFile equality. A file attached before its upload
                // finished is linked to the template here once it arrives as a server file.
                if (file.isServerFile() && localFiles.contains(file)) {
                    localFiles.remove(file)
                    addAttachmentTo(file)
                }
            }
        }
    }

    override fun onFileAttached(file: BinderFile) {
        Log.d(TAG, "doActionAfterUploadFileSuccess file.isServerFile = {}", file.isServerFile())
        // Server files are linked at once; others wait in localFiles for onFilesUpdated.
        if (file.isServerFile()) {
            addAttachmentTo(file)
        } else {
            localFiles.add(file)
            Log.d(TAG, "doActionAfterUploadFileSuccess localFileList = {}", localFiles)
        }
    }

    override fun removeAttachment(fileInfo: FileInfo?) {
        Log.d(TAG, "removeAttachment: fileInfo=$fileInfo")
        fileInfo?.let {
            val removedRef = ArrayList<ReferenceEntry>()
            val removedBinderFile = uploadedFilesMap[fileInfo.uuid]
            // Stops at the first reference holding the file, so at most one reference is deleted.
            for (ref in template?.transactionReferences.orEmpty()) {
                if (ref.fetchReferenceFiles().contains(removedBinderFile)) {
                    removedRef.add(ref)
                    break
                }
            }
            // removedRef can be non-empty only if template had references, so template!! is
            // non-null here.
            if (removedRef.isNotEmpty()) {
                val interactor = TransactionInteractor()
                interactor.setBinder(targetBinder)
                interactor.deleteAttachments(template!!, removedRef,
                    object : ResultCallback<Void> {
                        override fun onSuccess(response: Void?) {
                            Log.d(TAG, "removeAttachment: success")
                            // The map entry and the UI removal happen only after the server
                            // deletion succeeds. On error the file stays listed.
                            uploadedFilesMap.remove(fileInfo.uuid)
                            removedFileLiveData.value = fileInfo
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            Log.e(TAG, "removeAttachment: errorCode=$errorCode, message=$message")
                        }
                    }
                )
            } else {
                // delete local file
                removedFileLiveData.value = fileInfo
            }
            // Runs synchronously in both branches, before any server callback.
            uploadErrorsMap.remove(fileInfo.uuid)
        }
    }

    fun submitStep() {
        if (template == null) {
            return
        }
        // Captured so the callback sends the callback-url request for this transaction even if
        // template is reassigned meanwhile.
        val transaction = template!!
        // Always submits the first step with its first action, so both lists must be non-empty.
        val step = template!!.fetchSteps()[0]
        val action = step.actions[0]
        val interactor = TransactionFeedInteractor()
        interactor.attach(template!!, null)
        commitStateLiveData.value = CommitStatus.COMMITTING
        interactor.submitStepStatus(step, action, 20, null,
            object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    Log.i(TAG, "submitStep onCompleted")
                    commitStateLiveData.value = CommitStatus.COMMITTED
                    // Sent only once the submit has succeeded.
                    TransactionPresenter.sendRequestToCallbackUrl(transaction, step, action)
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.i(TAG, "submitStep onError message = $message")
                    // HTTP 409 maps to FLOW_STEP_INVALID_STATUS; every other error maps to FAILED.
                    if (errorCode == HttpURLConnection.HTTP_CONFLICT) {
                        // conflict on step change
                        commitStateLiveData.value = CommitStatus.FLOW_STEP_INVALID_STATUS
                    } else {
                        commitStateLiveData.value = CommitStatus.FAILED
                    }
                }
            })
    }

    fun subscribeTransactionBinderFileUpdate(folder: Folder) {
        Log.d(TAG, "subscribeTransactionBinderFileUpdate isSubscribed = {}", subscribed)
        // subscribed is set only when targetBinder is non-null, so a call made without a target
        // binder can be repeated later.
        if (!subscribed && targetBinder != null) {
            val fileManager = FileManager()
            fileManager.initWithListeners(targetBinder, object : BinderService.BinderListener {
                override fun onPagesUpdated(pages: MutableList<Page>?) {
                }

                override fun onFilesAdded(files: MutableList<BinderItem>?) {
                }

                override fun onFilesUpdated(files: MutableList<BinderItem>?) {
                    // Looks for a changed item whose id matches an uploaded file, then for the
                    // pending FileInfo with the same uuid. Without such a FileInfo, the next map
                    // entry is tried.
                    files?.forEach { file ->
                        for (entry in uploadedFilesMap.entries) {
                            val uid = entry.key
                            val binderFile = entry.value
                            if (TextUtils.equals(file.id, binderFile.id)) {
                                // flow file
                                val uploadedFile = pendingFiles.find {
                                    TextUtils.equals(it.uuid, uid)
                                } ?: continue

                                Log.d(TAG, "onBinderFilesUpdated: file=$file")
                                // The return that follows leaves onFilesUpdated entirely, so at
                                // most one file is posted per update.
                                uploadedFileLiveData.value = uploadedFile

                                // only one flow file
                                return
                            }
                        }
                    }
                }

                override fun onFilesDeleted(files: MutableList<BinderItem>?) {
                }

                override fun onPagesAdded(pages: MutableList<Page>?) {
                }

                override fun onFolderUpdated(folder: Folder?) {
                }

                override fun onFoldersAdded(folders: MutableList<Folder>?) {
                }

                override fun onFoldersRemoved(contents: MutableList<Folder>?) {
                }

                override fun onFoldersUpdated(contents: MutableList<Folder>?) {
                }

                override fun onPagesRemoved(pages: MutableList<Page>?) {
                }

                override fun onReset() {
                }
            }, null)
            // Listens to the given folder; only the onFilesUpdated callback above does any work.
            fileManager.subscribeSubFiles4(folder, null)
            subscribed = true
            Log.d(TAG, "subscribeTransactionBinderFileUpdate  222 isSubscribed = {}", subscribed)
        }
    }

    override fun prepareActionView() {
        Log.d(TAG, "generateSteps: ")
        // Steps are rebuilt from scratch on each call, and uploaderSteps and reviewerSteps below
        // are both this same list.
        actionConfig.steps.clear()
        val templateSteps = sourceObject?.fetchSteps()
        val uploaderSteps = actionConfig.steps
        val uploaderStep = StepDraft()
        // Requires at least one entry in assignees; index 0 is the uploader.
        uploaderStep.member = assignees[0].assignee
        uploaderStep.type = 0
        if (templateSteps.isNullOrEmpty()) {
            uploaderStep.order = 1
            uploaderStep.actions.add(
                BinderTransaction.StepAction(
                    "Button1", "branding", "Upload Files", "this is payload field",
                    "Uploaded", false, false, false,
                    "ACTION_TYPE_UPLOAD"
                )
            )
        } else {
            // Order comes from the source object's first step, raised to at least 1, so 0 becomes
            // 1.
            uploaderStep.order = templateSteps[0].orderNumber.coerceAtLeast(1)
            uploaderStep.actions.addAll(templateSteps[0].actions)
        }
        uploaderSteps.add(uploaderStep)

        if (!singleStep) {
            return
        }

        val stepLen = templateSteps?.size ?: 0
        Log.d(TAG, "generateSteps: stepLen=$stepLen")
        val reviewerSteps = actionConfig.steps
        // Reuses the source object's second step when it has one; otherwise a new reviewer step
        // with order 2 is built.
        reviewerSteps.add(buildStepForReviewer(
            if (stepLen > 1) templateSteps?.get(1) else null, 2))
    }

    private fun addAttachmentTo(serverFile: BinderFile) {
        Log.d(TAG, "addAttachmentTo: serverFile = {}", serverFile)
        if (template == null) {
            return
        }

        val interactor = TransactionInteractor()
        interactor.setBinder(tempBinder)
        // Asks for the template's reference feeds for this server file.
        interactor.retrieveFeeds(targetBinder, template!!, serverFile,
            object : ResultCallback<List<ReferenceEntry>> {
                override fun onSuccess(response: List<ReferenceEntry>) {
                    Log.d(TAG, "addAttachmentTo: success")
                    if (response.isEmpty()) {
                        return
                    }
                    val files = response[0].fetchReferenceFiles()
                    if (files.isEmpty()) {
                        return
                    }
                    // Every uploadedFilesMap entry whose value equals serverFile is replaced by a
                    // returned BinderFile. With several returned files, the last BinderFile wins.
                    files.forEach { item ->
                        for (entry in uploadedFilesMap.entries) {
                            val uid = entry.key
                            val binderFile = entry.value
                            if (binderFile == serverFile && item is BinderFile) {
                                uploadedFilesMap[uid] = item
                            }
                        }
                    }
                    // Subscribes to the folder holding the first returned item, reached through
                    // its parent or through its page's file parent.
                    when(val firstItem = files[0]) {
                        is BinderFile -> subscribeTransactionBinderFileUpdate(
                            firstItem.parent)
                        is Page -> subscribeTransactionBinderFileUpdate(
                            firstItem.file.parent)
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "addAttachmentTo: errorCode=$errorCode, message=$message")
                }
            }
        )
    }

    /**
     * Rebuilds pending files from template's references. Each BinderFile becomes a FileInfo, is
     * keyed by its uuid in uploadedFilesMap and is posted through addedFile. Each call appends
     * again without clearing.
     */
    fun loadAttachments() {
        template?.let {
            it.transactionReferences.forEach { ref ->
                ref.fetchReferenceFiles().forEach { item ->
                    if (item is BinderFile) {
                        val page = item.getFirstPage()
                        // A first page of type 60 supplies the URL for the FileInfo; any other
                        // file gets an empty FileInfo that takes the item's name.
                        val fileInfo = if (page?.pageType == 60) {
                            FileInfo.fromUrl(page.url)
                        } else {
                            // default
                            FileInfo.empty()
                        }
                        fileInfo.name = item.name
                        pendingFiles.add(fileInfo)
                        uploadedFilesMap[fileInfo.uuid] = item
                        addedFile.value = fileInfo
                    }
                }
            }
        }
    }

    /**
     * Plain wrappers around template and singleStep; singleStepValue is the only public way to set
     * singleStep.
     */
    var templateValue: BinderTransaction?
        get() = this.template
        set(value) { this.template = value }

    var singleStepValue: Boolean
        get() = this.singleStep
        set(value) {
            this.singleStep = value
        }

    companion object {
        private const val TAG = "FileRequestViewModel"
    }
}
