/*
 * Coordinates saving an e-signature document from three starting points: a new binder, a workflow
 * step (flow mode) or an existing action (action mode). commit() first brings signees into the
 * target binder through notifyActors, then branches by mode. A new binder gets a unique title,
 * then the file is finalized. A step gets a view token, then a workflow step is created or
 * updated. An existing action is reopened, its page elements and signees are replaced, and the
 * file is updated. Progress goes to the inherited commitStateLiveData and errors to
 * uploadFailureLiveData; commitChanges alone reports through commitState.
 */
package esign

import flow.FlowTemplate
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.ActionState
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.action.CommitStatus
import com.belrazo.util.Log
import config.SignatureConfig
import app.meetings.model.BusEvent
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import app.model.BinderEntity
import app.model.BinderMember
import app.model.SignDocument
import app.model.Board
import app.model.PageElement
import app.model.SignatureElement
import app.model.SignatureFile
import app.model.SignatureRequest
import app.model.SigneeElements
import app.model.WorkflowStep
import kotlinx.coroutines.Dispatchers
import app.meet3.BinderActionsFactory
import app.meet3.ApiClient
import app.meet3.FileManager
import app.meet3.ResultListener
import app.meet3.SignatureFileService
import app.annotation.AnnotationState
import app.actionobject.ActionObjectSubscriber
import app.util4.BoardMeetUtil
import app.util4.ChatFileUtils
import util.SignatureFileCache
import org.greenrobot.eventbus.EventBus

/**
 * Callers set signatureFile, the mode flags and the step, template and binder ids before calling
 * commit() or commitChanges(). Both commit paths read these fields, and every network step reports
 * back through ResultListener callbacks.
 */
class ESignViewModel : ActionViewModel<SignatureFile>() {

    init {
        // Every instance sets the inherited action data to type 210 when it is built.
        this.actionData.type = 210
    }

    /**
     * Holds the edited document. commit() and commitChanges() read it, and every commit path
     * except submitAction uses it to build the request.
     */
    var signatureFile: SignatureFile? = null
    var stepLabel: String? = null
    var templateObjectId: String? = null
    var templateId: String? = null
    var flow: String? = null
    /**
     * When true, a successful finalize on the new-binder path also passes through saveTemplate,
     * provided templateObjectId is set.
     */
    var isSaveAsTemplate = false
    /**
     * Action mode and flow mode choose the commit branch. With both false, the file is committed
     * to targetBinder as a new document. With flow mode set, that branch wins even when action
     * mode is also set.
     */
    var isActionMode = false
    var isFlowMode = false
    /**
     * Together with stepId this names the workflow step to update. When it is empty in action or
     * flow mode, notifyActors uses the binder of actionObject instead.
     */
    var stepBinderId: String? = null
    var stepId: String? = null
    /**
     * Fed only by commitChanges and kept apart from the inherited commitStateLiveData, so a
     * metadata save has no effect on the commit flow's status.
     */
    val commitState = MutableLiveData<CommitState>()
    private val pendingEvents = MutableLiveData<Any>()
    var firstLoad = true
    /**
     * Set only by commitToBinder and read by updateExistingAction. Once true it stays true for the
     * life of the view model, because commitToBinder only re-evaluates it while it is false.
     */
    var needsApproval: Boolean? = false
        private set

    /** True once onBinderLoadSuccess has cached the order of the step the file is added at. */
    val isStepOrderCached: Boolean
        get() = cachedOrderNumber > 0f

    /** Id of the action whose document is signed; empty outside an existing action. */
    fun getActionId(): String? = actionObject?.id

    /**
     * The states that commitChanges publishes through commitState: COMMITTING before the request,
     * then COMMITTED or FAILED.
     */
    enum class CommitState {
        NONE, COMMITTING, COMMITTED, FAILED
    }

    /**
     * Updates the step named by stepBinderId and stepId. flowEnabled is sent only when the binder
     * step changed; otherwise null is passed. The template is null when this runs from commit()
     * and is built by commitToStep otherwise.
     */
    private fun submitAction(template: FlowTemplate?) {
        SignatureFileService().updateFlowStep(
            stepBinderId,
            stepId,
            if (isBinderStepChanged) flowEnabled else null,
            template,
            object : ResultListener<Void?> {
                override fun onCompleted(response: Void?) {
                    // The step path always posts event 230, as updateExistingAction does for files
                    // that have a workflow step.
                    val busEvent = BusEvent(230)
                    EventBus.getDefault().post(busEvent)
                    commitStateLiveData.setValue(CommitStatus.COMMITTED)
                }

                override fun onError(errorCode: Int, message: String?) {
                    commitStateLiveData.setValue(CommitStatus.FAILED)
                    uploadFailureLiveData.setValue(
                        ActionCommitError(
                            errorCode, message
                        )
                    )
                }
            }
        )
    }


    /**
     * Replaces the page elements and signees of orgSignature with those of tempSignature in two
     * batch calls, the second started only after the first succeeds. The caller's listener
     * receives the final result or the first error.
     */
    private fun submitSignatures(
        tempSignature: SignatureFile,
        orgSignature: SignatureFile,
        listener: ResultListener<Void?>
    ) {
        // The signee ids and the element ids of the original file are gathered here and later
        // passed in the fourth slot of each batch call. The new data goes in the second slot.
        val signees: MutableList<SigneeElements> = ArrayList()
        val orderedSignees: List<SignatureRequest> = orgSignature.orderedSignees
        val elements: MutableList<SignatureElement> = ArrayList()
        for (signee in orderedSignees) {
            elements.addAll(signee.elements)
            signees.add(SigneeElements(signeeId = signee.id))
        }
        val pageElements: MutableList<PageElement> = ArrayList()
        for (element in elements) {
            val pageElement = PageElement()
            pageElement.setPageId(element.currentSignaturePage)
            pageElement.setElementId(element.id)
            pageElements.add(pageElement)
        }

        // create array of pages id
        val tempPagesId: ArrayList<String> = ArrayList()
        for (page in tempSignature.pages) {
            tempPagesId.add(page.id)
        }
        // create array of org pages id
        val orgPagesId: ArrayList<String> = ArrayList()
        for (page in orgSignature.pages) orgPagesId.add(page.id)

        // The edited file's elements, which are sent in the second slot of the first batch call as
        // new elements.
        val orderedSignees2: List<SignatureRequest> = tempSignature.orderedSignees
        val elements2: MutableList<SignatureElement> = ArrayList()
        val addElements: MutableList<PageElement> = ArrayList()
        for (tempSignee in orderedSignees2) {
            elements2.addAll(tempSignee.elements)
        }
        for (element in elements2) {
            val pageElement = PageElement()
            // Pages are matched by position: an element on the k-th page of tempSignature lands on
            // the k-th page of orgSignature. For example, with temp pages [t1, t2] and original
            // pages [o1, o2], an element on t2 gets page id o2. Every element's page must
            // therefore appear in tempSignature.pages, and orgSignature needs at least as many
            // pages.
            val elementPageIdx: Int = tempPagesId.indexOf(element.currentSignaturePage)
            pageElement.setPageId(orgPagesId[elementPageIdx])
            pageElement.setSvgTag(element.svgTag)
            pageElement.setType(element.svgTagType)
            pageElement.setSigner(element.signee)
            // A fresh client UUID for each requested element lets the response be matched back to
            // its request, and so to its signer.
            pageElement.setClientUuid(UUID.randomUUID().toString())
            pageElement.setSigned(element.isSigned)
            addElements.add(pageElement)
        }
        val signatureFileService = SignatureFileService()
        signatureFileService.batchUpdatePageElements(
            orgSignature,
            addElements,
            null,
            pageElements,
            object : ResultListener<List<PageElement>> {
                // The server returns the created elements. Each one is paired with its request by
                // client UUID, and its new element id is grouped under that request's signer. When
                // the result is null, no second call is made and the listener gets no callback.
                override fun onCompleted(pageElements: List<PageElement>?) {
                    if (pageElements != null) {
                        val deleteSignees: MutableList<SigneeElements> = ArrayList()
                        // A LinkedHashMap keeps signers in the order their first element appears.
                        // The signee list built from it follows that order too.
                        val results: MutableMap<SignatureRequest, MutableList<String>> = LinkedHashMap()
                        for (pageElement in pageElements) {
                            for (addElement in addElements) {
                                // match the created elements to the requested ones by client UUID
                                if (pageElement.clientUuid == addElement.clientUuid) {
                                    if (results.containsKey(addElement.signer)) {
                                        val tempList: MutableList<String> =
                                            results.getValue(addElement.signer)
                                        tempList.add(pageElement.elementId)
                                        results[addElement.signer] = tempList
                                    } else {
                                        results[addElement.signer] = mutableListOf(
                                            pageElement.elementId
                                        )
                                    }
                                }
                            }
                        }
                        // Each signer becomes one SigneeElements entry carrying the user id, the
                        // new element ids and the order number. For example, signer A with two
                        // created elements gives one entry with two ids.
                        for ((key, value) in results) {
                            deleteSignees.add(
                                SigneeElements(
                                    userId = key.actor.userId,
                                    elements = value,
                                    orderNumber = key.orderNumber
                                )
                            )
                        }
                        signatureFileService.batchUpdateSignatureSignees(
                            orgSignature,
                            deleteSignees, null, signees, listener
                        )
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    listener.onError(errorCode, message)
                }
            })
    }

    /**
     * Applies the edited name, description, sign-by-order flag and expiration to the existing
     * action file, keeping that file's own template flag. When needsApproval is set, it also
     * resets the signature status before reporting COMMITTED.
     */
    private fun updateExistingAction(existingFile: SignatureFile) {
        val signatureFileService = SignatureFileService()
        signatureFileService.updateSignatureFile(
            existingFile,
            signatureFile!!.name,
            signatureFile!!.description,
            actionData.expirationDate,
            existingFile.isTemplate,
            signatureFile!!.isSignByOrder,
            true,
            object : ResultListener<Void?> {
                override fun onCompleted(response: Void?) {
                    if (needsApproval == true) {
                        signatureFileService.resetSignatureStatus(
                            existingFile,
                            object : ResultListener<Void?> {
                                override fun onCompleted(response: Void?) {
                                    // Event 230 is posted when the existing file belongs to a
                                    // workflow step, and 229 otherwise.
                                    val busEvent = BusEvent(if (existingFile.workflowStep != null) 230 else 229)
                                    EventBus.getDefault().post(busEvent)
                                    commitStateLiveData.setValue(CommitStatus.COMMITTED)
                                }

                                override fun onError(errorCode: Int, message: String?) {
                                    commitStateLiveData.setValue(CommitStatus.FAILED)
                                    uploadFailureLiveData.setValue(
                                        ActionCommitError(
                                            errorCode, message
                                        )
                                    )
                                }
                            }
                        )
                    } else {
                        // This is the same event choice as the approval branch, used when no
                        // status reset is needed.
                        val busEvent = BusEvent(if (existingFile.workflowStep != null) 230 else 229)
                        EventBus.getDefault().post(busEvent)
                        commitStateLiveData.setValue(CommitStatus.COMMITTED)
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    commitStateLiveData.setValue(CommitStatus.FAILED)
                    uploadFailureLiveData.setValue(
                        ActionCommitError(
                            errorCode, message
                        )
                    )
                }
            }
        )
    }

    /**
     * Finalizes the new document in targetBinder and does nothing when that binder is null.
     * Signees who are admin members are synced first, and finalizeTask runs only after that sync
     * succeeds.
     */
    private fun finalizeSignatureFile() {
        val binder: BinderEntity? = targetBinder
        if (binder != null) {
            val binderInteractor = BinderActionsFactory()
            binderInteractor.setEventListener(null)
            binderInteractor.fetchDetails(binder.objectId, null)
            // Deferred so the same finalize logic can run either at once or from the sync
            // callback.
            val finalizeTask = Runnable {
                val file = signatureFile
                if (file != null) {
                    binderInteractor.finalizeSignatureFile(file, object : ResultListener<Void?> {
                        override fun onCompleted(response: Void?) {
                            // The finalized file is cached under its object id before the commit
                            // is reported.
                            SignatureFileCache.put(signatureFile, signatureFile!!.objectId)
                            if (isSaveAsTemplate) {
                                val template: BinderEntity = SignatureFile()
                                template.setObjectId(templateObjectId)
                                template.setId(templateId)
                                // With no template object id, nothing is saved and COMMITTED is
                                // posted directly on this path.
                                if (templateObjectId != null) {
                                    saveTemplate(template)
                                } else {
                                    commitStateLiveData.setValue(CommitStatus.COMMITTED)
                                }
                            } else {
                                commitStateLiveData.setValue(CommitStatus.COMMITTED)
                            }
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            commitStateLiveData.setValue(CommitStatus.FAILED)
                            uploadFailureLiveData.setValue(
                                ActionCommitError(
                                    errorCode, message
                                )
                            )
                        }
                    })
                }
            }
            val userIds: MutableList<String> = ArrayList()
            // This needs signatureFile and its ordered signees to be non-null at this point. The
            // two non-null assertions throw otherwise.
            for (signee in signatureFile?.orderedSignees!!) {
                val actor = signee.actor
                if (actor is BinderMember && actor.isAdmin) {
                    userIds.add(actor.userId)
                }
            }
            // With no admin signees there is nothing to sync, so finalizing starts right away.
            if (userIds.isEmpty()) {
                finalizeTask.run()
            } else {
                binderInteractor.syncTags(
                    userIds, true, true, true,
                    object : ResultListener<Void?> {
                        override fun onCompleted(response: Void?) {
                            finalizeTask.run()
                        }

                        override fun onError(errorCode: Int, message: String) {
                            Log.e(
                                "ESignViewModel",
                                "finalizeSignatureFile - onError() called with: errorCode = {}, message = {}",
                                errorCode, message
                            )
                            commitStateLiveData.setValue(CommitStatus.FAILED)
                            uploadFailureLiveData.setValue(ActionCommitError(errorCode, message))
                        }
                    }
                )
            }
        }
    }

    /**
     * Looks up the signature files in the board with the given object id and passes the caller
     * either the title or a unique variant. Any lookup error falls back to the unchanged title, so
     * naming never fails a commit.
     */
    private fun checkFileName(objectId: String, title: String, listener: ResultListener<String>) {
        val board = Board(objectId)
        val fileManager = FileManager()
        fileManager.initWithListeners(board, null, null)
        fileManager.retrieveSignatureFiles(
            object : ResultListener<List<SignDocument>> {
                override fun onCompleted(existingFiles: List<SignDocument>) {
                    val nameList: MutableList<String> = ArrayList(existingFiles.size)
                    for (file in existingFiles) {
                        nameList.add(file.name)
                    }
                    // Counting stops once a second match is seen. A single exact match keeps the
                    // title, and two or more matches ask ChatFileUtils for a unique name. For
                    // example, names [Plan, Plan, Memo] with title Plan give a count of 2, so a
                    // new name is made.
                    var i = 0
                    for (name in nameList) {
                        if (TextUtils.equals(name, title)) {
                            i++
                        }
                        if (i > 1) {
                            break
                        }
                    }
                    if (i > 1) {
                        listener.onCompleted(
                            ChatFileUtils.makeUniqueName(
                                title,
                                nameList
                            )
                        )
                    } else {
                        listener.onCompleted(title)
                    }
                    // The file manager is released after the listener runs on both the success
                    // path and the error path.
                    fileManager.release()
                }

                override fun onError(errorCode: Int, message: String) {
                    listener.onCompleted(title)
                    fileManager.release()
                }
            }
        )
    }

    /**
     * Raises the use count of the template. Both outcomes post COMMITTED, so a failed count update
     * does not fail the commit.
     */
    private fun saveTemplate(template: BinderEntity) {
        BoardMeetUtil.increaseContentUseCount(template, object : ResultListener<Void?> {
            override fun onCompleted(response: Void?) {
                commitStateLiveData.setValue(CommitStatus.COMMITTED)
            }

            override fun onError(errorCode: Int, message: String) {
                commitStateLiveData.setValue(CommitStatus.COMMITTED)
            }
        })
    }

    /**
     * Ensures every signee belongs to the binder being committed to. Signees who are not members
     * are synced with all three flags false. Signees who are admin members are synced with all
     * three flags true. Non-members go first, then admins, and an error at either stage is passed
     * on.
     */
    private fun notifyActors(listener: ResultListener<Void?>) {
        // The binder is targetBinder on the new-binder path. In action or flow mode it is the step
        // binder when stepBinderId is set, and the binder of actionObject otherwise; actionObject
        // must then be non-null.
        val binder: Board? = if (!isActionMode && !isFlowMode) {
            targetBinder
        } else if (TextUtils.isEmpty(stepBinderId)) {
            Board(actionObject!!.objectId)
        } else {
            Board(stepBinderId)
        }
        val actors = signatureFile?.orderedSignees?.map { it.actor }
        val binderInteractor: ApiClient = BinderActionsFactory(binder)
        val notInBinder: ArrayList<String> = ArrayList()
        val other: ArrayList<String> = ArrayList()
        if (actors != null) {
            for (actor in actors) {
                var found = false
                // Members come from the interactor of the chosen binder. An actor who matches a
                // member is marked found, and is added to the admin list only when that member is
                // an admin.
                for (member in binderInteractor.retrieveMembers()) {
                    if (actor.userId == member.userId) {
                        if (member.isAdmin) {
                            other.add(actor.userId)
                        }
                        found = true
                    }
                }
                if (!found) {
                    notInBinder.add(actor.userId)
                }
            }
        }

        // When nobody needs syncing, the listener completes at once.
        if (notInBinder.isEmpty() && other.isEmpty()) {
            listener.onCompleted(null)
        } else if (notInBinder.isNotEmpty()) {
            binderInteractor.syncTags(
                notInBinder, false, false, false,
                object : ResultListener<Void?> {
                    override fun onCompleted(response: Void?) {
                        if (other.isNotEmpty()) {
                            binderInteractor.syncTags(
                                other, true, true, true,
                                object : ResultListener<Void?> {
                                    override fun onCompleted(response: Void?) {
                                        listener.onCompleted(null)
                                    }

                                    override fun onError(i: Int, str: String?) {
                                        listener.onError(i, str)
                                    }
                                }
                            )
                        } else {
                            listener.onCompleted(null)
                        }
                    }

                    override fun onError(i: Int, str: String?) {
                        listener.onError(i, str)
                    }
                }
            )
        } else if (other.isNotEmpty()) {
            binderInteractor.syncTags(
                other, true, true, true,
                object : ResultListener<Void?> {
                    override fun onCompleted(response: Void?) {
                        listener.onCompleted(null)
                    }

                    override fun onError(i: Int, str: String?) {
                        listener.onError(i, str)
                    }
                }
            )
        }
    }

    /**
     * Subscribes the file to one shared ActionObjectSubscriber, which is created on first use and
     * cleaned up in onCleared.
     */
    fun attachSignatureFile(signatureFile: SignatureFile) {
        if (this.subscriber == null) {
            this.subscriber = ActionObjectSubscriber()
        }
        this.subscriber?.subscribe(signatureFile)
    }

    /**
     * Saves the edited title, description and expiration from actionData to the file without
     * running the commit flow. It does nothing when signatureFile is null.
     */
    fun commitChanges() {
        val file = this.signatureFile
        if (file != null) {
            // In action mode, any change to the title, description or due date turns
            // AnnotationState on. commit() later reads that flag to decide whether the existing
            // action needs rewriting.
            if (isActionMode && (!TextUtils.equals(
                    this.actionData.title,
                    file.name
                )
                        || !TextUtils.equals(
                    this.actionData.description,
                    file.description
                )
                        || actionData.expirationDate != file.dueDate)
            ) {
                AnnotationState.getInstance().setEnabled(true)
            }
            commitState.setValue(CommitState.COMMITTING)
            SignatureFileService().updateSignatureFile(
                file,
                actionData.title,
                actionData.description,
                actionData.expirationDate,
                if (isActionMode || isFlowMode) signatureFile!!.isTemplate else false,
                signatureFile!!.isSignByOrder, false,
                object : ResultListener<Void?> {
                    override fun onCompleted(response: Void?) {
                        commitState.setValue(CommitState.COMMITTED)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        commitState.setValue(CommitState.FAILED)
                    }
                }
            )
        }
    }

    /**
     * Sets COMMITTING, syncs signees into the target binder, then picks one of three paths.
     * Without action or flow mode the file goes to a new binder. Flow mode goes to the step.
     * Action mode rewrites the existing action only if commitChanges recorded a change.
     */
    override fun commit() {
        this.commitStateLiveData.setValue(CommitStatus.COMMITTING)
        notifyActors(object : ResultListener<Void?> {
            override fun onCompleted(response: Void?) {
                if (!isActionMode && !isFlowMode) {
                    commitToNewBinder()
                } else if (isFlowMode) {
                    commitToStep()
                } else {
                    // If no change was recorded, only a changed binder step is submitted.
                    // Otherwise COMMITTED is reported without touching the file.
                    if (!AnnotationState.getInstance().isEnabled) {
                        if (isBinderStepChanged) {
                            submitAction(null)
                        } else {
                            commitStateLiveData.setValue(CommitStatus.COMMITTED)
                        }
                        return
                    }
                    // The flag is cleared before the rewrite starts, so a later commit with no new
                    // edits takes the short path above.
                    AnnotationState.getInstance().setEnabled(false)
                    // Both step ids are required to treat the action as part of a workflow step.
                    // Otherwise the commit uses actionObject directly, and when actionObject is
                    // null no further state is posted.
                    if (!TextUtils.isEmpty(stepId) && !TextUtils.isEmpty(stepBinderId)) {
                        val workflowStep = WorkflowStep()
                        workflowStep.setObjectId(stepBinderId)
                        workflowStep.setId(stepId)
                        // For a step of type 10, the expiration is converted to a timestamp and
                        // actionObject is pointed at the step's base object before the binder
                        // rewrite. Other step types go through commitToStep.
                        if (workflowStep.type == 10) {
                            actionData.expirationDate = toExpiryTimestamp(actionData.expirationDate)
                            if (actionObject == null) {
                                actionObject = SignatureFile()
                            }
                            actionObject!!.setObjectId(workflowStep.baseObject?.objectId)
                            actionObject!!.setId(workflowStep.baseObject?.id)
                            commitToBinder()
                        } else {
                            commitToStep()
                        }
                    } else if (actionObject != null) {
                        commitToBinder()
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                commitStateLiveData.setValue(CommitStatus.FAILED)
                uploadFailureLiveData.setValue(
                    ActionCommitError(
                        errorCode, message
                    )
                )
            }
        })
    }

    /**
     * Gives the new document a title that is unique among the binder's signature files, renaming
     * it first when needed, then finalizes it. It does nothing when signatureFile is null.
     */
    override fun commitToNewBinder() {
        val file: SignatureFile? = this.signatureFile
        if (file != null) {
            checkFileName(
                file.objectId, actionData.title,
                object : ResultListener<String> {
                    override fun onCompleted(title: String?) {
                        // An unchanged title skips the rename call.
                        if (actionData.title == title) {
                            finalizeSignatureFile()
                        } else {
                            SignatureFileService().updateSignatureFileTitle(
                                file,
                                title, null,
                                object : ResultListener<Void?> {
                                    override fun onCompleted(response: Void?) {
                                        finalizeSignatureFile()
                                    }

                                    override fun onError(errorCode: Int, message: String?) {
                                        commitStateLiveData.setValue(
                                            CommitStatus.FAILED
                                        )
                                        uploadFailureLiveData
                                            .setValue(
                                                ActionCommitError(
                                                    errorCode, message
                                                )
                                            )
                                    }
                                }
                            )
                        }
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        commitStateLiveData.setValue(CommitStatus.FAILED)
                        uploadFailureLiveData.setValue(
                            ActionCommitError(
                                errorCode, message
                            )
                        )
                    }
                }
            )
        }
    }

    /**
     * Requests a view token for the file and uses it either to create a workflow and add a flow
     * step (flow mode) or to update the existing step through submitAction.
     */
    override fun commitToStep() {
        val file: SignatureFile? = this.signatureFile
        BoardMeetUtil.generateViewToken(file?.objectId, object : ResultListener<String> {
            override fun onCompleted(str: String?) {
                val template = FlowTemplate(
                    signatureFile?.objectId, str, action = signatureFile
                )
                if (isFlowMode) {
                    val stepFile: SignatureFile? = signatureFile
                    if (stepFile != null) {
                        // The workflow creation and the addition of the step both run on the main
                        // dispatcher. A null token is passed on as an empty string.
                        MainScope().launch {
                            launch(Dispatchers.Main) {
                                createWorkflow()
                                addFlowStep(
                                    stepFile,
                                    str ?: "", stepFile.objectId
                                )
                            }
                        }
                    }
                } else {
                    submitAction(template)
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                commitStateLiveData.setValue(CommitStatus.FAILED)
                uploadFailureLiveData.setValue(
                    ActionCommitError(
                        errorCode, message
                    )
                )
            }
        })
    }

    /**
     * Decides whether signatures must be collected again, then rewrites the existing action in
     * order: reopen it, replace its elements and signees, then update its file data. It requires
     * actionObject to be non-null and does nothing when signatureFile is null.
     */
    override fun commitToBinder() {
        if (this.signatureFile != null) {
            val existingSignees: List<SignatureRequest> = actionObject!!.orderedSignees
            // A signee who has already submitted forces needsApproval.
            for (signee in existingSignees) {
                if (signee.isSubmitted) {
                    needsApproval = true
                    break
                }
            }
            if (needsApproval == false) {
                // For ordered signing, approval is needed when the next pending signer changes.
                // For example, an existing pending signer A and an edited pending signer B give
                // true.
                if (this.signatureFile?.isSignByOrder == true) {
                    val userId = this.signatureFile!!.pendingSignee.actor.userId
                    if (userId != actionObject!!.pendingSignee.actor.userId) {
                        needsApproval = true
                    }
                } else {
                    val uniqueSignees = this.signatureFile!!.orderedSignees
                        .map { it.actor.userId }.toSet().toList()
                    val uniqueExisting = existingSignees
                        .map { it.actor.userId }.toSet().toList()
                    // If the existing action signs in order but the edit does not, more than one
                    // distinct signer forces approval. For example, signers [A, A, B] give {A, B},
                    // which has size 2, so approval is needed.
                    if (actionObject!!.isSignByOrder) {
                        if (uniqueSignees.size > 1) {
                            needsApproval = true
                        }
                    } else {
                        // When neither signs in order, approval is needed only if a new distinct
                        // signer appears. For example, existing {A, B} and edited {A, C} give true
                        // because of C.
                        needsApproval = uniqueSignees.any { !uniqueExisting.contains(it) }
                    }
                }
            }
            val listener: ResultListener<Void?> = object : ResultListener<Void?> {
                override fun onError(errorCode: Int, message: String?) {
                    commitStateLiveData.setValue(CommitStatus.FAILED)
                    uploadFailureLiveData.setValue(
                        ActionCommitError(
                            errorCode, message
                        )
                    )
                }

                override fun onCompleted(response: Void?) {
                    updateExistingAction(actionObject!!)
                }
            }
            SignatureFileService().reopenSignatureFile(
                actionObject,
                object : ResultListener<Void?> {
                    override fun onCompleted(response: Void?) {
                        submitSignatures(
                            signatureFile!!, actionObject!!,
                            listener
                        )
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        commitStateLiveData.setValue(CommitStatus.FAILED)
                        uploadFailureLiveData.setValue(
                            ActionCommitError(
                                errorCode, message
                            )
                        )
                    }
                }
            )
        }
    }

    /**
     * Caches the step order number and workflow from SignatureConfig when a current binder is
     * loaded. A missing config gives an order of 0, which leaves isStepOrderCached false.
     */
    fun onBinderLoadSuccess() {
        if (currentBinder != null) {
            cachedOrderNumber = SignatureConfig.get()?.getOrderNumber() ?: 0.0f
            cachedWorkflow = SignatureConfig.get()?.getWorkflow()
            Log.d("ESignViewModel", "onBinderLoadSuccess: cachedStepOrder=$cachedOrderNumber, cachedFlow=$cachedWorkflow")
        }
    }

    /**
     * After a commit finishes, the template's use count is raised whenever templateObjectId is
     * set; templateId may be null.
     */
    override fun onCommitFinished() {
        if (templateObjectId != null) {
            val template: BinderEntity = SignatureFile()
            template.setObjectId(templateObjectId)
            template.setId(templateId)
            saveTemplate(template)
        }
    }

    override fun onCleared() {
        super.onCleared()
        subscriber?.cleanup()
    }

    override fun hasCommitTarget(): Boolean {
        // Because && binds tighter than ||, this reads as flow mode, or action mode with a
        // non-empty stepId.
        return isFlowMode || isActionMode && !TextUtils.isEmpty(
            stepId
        )
    }

    override fun prepareAction() {
    }

    /**
     * Publishes SUCCESS on the inherited flow state.
     */
    fun onActionSuccess() {
        flowStateLiveData.setValue(ActionState.SUCCESS)
    }

    companion object
}
