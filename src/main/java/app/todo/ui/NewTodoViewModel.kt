/*
 * Drives the create and edit flow for a binder to-do. prepareAction fills actionConfig, the
 * control fields, assignees and attachments from the to-do being edited (currentBinder) or from a
 * template (sourceObject), and reports readiness through flowStateLiveData. New to-dos are built
 * in tempBinder, then either copied into targetBinder or added as a workflow step. Edits either
 * diff the form against a live to-do or update the temp copy held in resultObject. Outcomes reach
 * the screen through commitStateLiveData and uploadFailureLiveData, and reach other screens
 * through EventBus. For a mocked to-do, prepareAction's chain must finish before editing or
 * removing attachments.
 */
package app.todo.ui

import app.model.BinderReference
import app.ui.listener.ResultCallback
import app.model.BinderFile

import android.text.TextUtils
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.ActionState
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.action.CommitStatus
import com.belrazo.util.Log
import com.belrazo.util.removeIfCompatible
import app.meetings.model.BusEvent
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.model.BinderItem
import app.model.BinderEntity
import app.model.Board
import app.model.UserProfile
import app.model.WorkflowTask
import app.meet3.ApiClient
import app.meet3.BinderActionsFactory
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.meet3.TodoProfileInteractor
import app.meet3.ViewTokenInteractor
import session.Assignee
import todo.TodoPresenter
import app.files.FileInfo
import flow.FlowTemplate
import app.util4.BoardMeetUtil
import app.util4.PostActivityUtil
import org.greenrobot.eventbus.EventBus
import app.actionobject.ActionObjectSubscriber

class NewTodoViewModel : ActionViewModel<WorkflowTask>() {

    /**
     * Edit and complete permission levels, copied from the to-do in prepareAction. The commit
     * paths compare them with the stored values to decide whether updateEditorType is sent, and
     * commitToStep replaces the completable value with 20.
     */
    var editableControl = 0
    var completableControl = 0
    /**
     * Reminder time copied from the edited to-do, and 0 until prepareAction sets it. addTodo
     * receives it on creation. On edit, a difference from the to-do's reminderTime triggers
     * setMessageRead.
     */
    var reminderTime: Long = 0

    /**
     * Action type 200: a to-do of the binder (not a transaction).
     */
    init {
        actionConfig.type = 200
    }

    override fun isLimitEnforced() = false

    /**
     * Edit mode takes precedence: when currentBinder is set, sourceObject is ignored. When both
     * are null, nothing is loaded and flowStateLiveData is left unchanged.
     */
    override fun prepareAction() {
        Log.d("NewTodoViewModel", "createFromActionTemplate: ")
        val todo = currentBinder
        if (todo != null) {
            subscriber = ActionObjectSubscriber()
            subscriber!!.subscribe(todo)

            actionConfig.title = todo.name
            actionConfig.description = todo.note
            actionConfig.expirationDate = todo.dueDate
            editableControl = todo.editableControl
            completableControl = todo.completableControl
            reminderTime = todo.reminderTime
            // Only the to-do's single assignee is added, and the commit paths read only
            // assignees[0].
            todo.assignee?.let { assignees.add(Assignee(null, it)) }

            // A mocked to-do returns before SUCCESS is set and skips loadAttachments. Its flow
            // state is set later by the mockedTodoCopy chain: SUCCESS once the copy in tempBinder
            // exists, or FAILURE on any error along the way.
            if (todo.isMocked) {
                mockedTodoCopy(todo)
                return
            }

            loadAttachments(todo)
            // For a normal to-do the screen is ready synchronously, right after its attachments
            // are added.
            flowStateLiveData.value = ActionState.SUCCESS
            return
        }
        val source = sourceObject
        if (source != null) {
            // INIT marks the screen as loading until the listener below moves it to SUCCESS or
            // FAILURE.
            flowStateLiveData.value = ActionState.INIT
            tempConversation = BinderActionsFactory()
            tempConversation!!.setEventListener(object : ApiClient.FullListenerAdapter() {
                // The template data and the copy into tempBinder both run only after the fetch
                // reports online. The copy result becomes resultObject, which later edits and
                // attachment removals work on.
                override fun onOnlineChanged(isOnline: Boolean) {
                    Log.d("NewTodoViewModel", "onBinderLoadSuccess: ")
                    retrieveDataFromTemplate(source)

                    // The interactor is bound to the template, so copyTodoToBoard works on the
                    // template with tempBinder as the destination.
                    val sourceInteractor = TodoProfileInteractor()
                    sourceInteractor.bindSessionListener(source, null)
                    sourceInteractor.copyTodoToBoard(tempBinder, object : ResultListener<WorkflowTask> {
                        override fun onSuccess(result: WorkflowTask?) {
                            Log.d("NewTodoViewModel", "copyTodo: success")
                            resultObject = result
                            flowStateLiveData.value = ActionState.SUCCESS
                        }

                        override fun onError2(errorCode: Int, message: String?) {
                            Log.e("NewTodoViewModel", "copyTodo: errorCode=$errorCode, message=$message")
                            flowStateLiveData.value = ActionState.FAILURE
                        }
                    })
                }

                // Any warning code fails the whole load, and the template is not copied.
                override fun onWarning(ec: Int, msg: String) {
                    flowStateLiveData.value = ActionState.FAILURE
                }
            })
            // Fetches by the template's objectId. Everything after this point happens in the
            // listener callbacks.
            tempConversation!!.fetchDetails(source.objectId, null)
        }
    }

    private fun mockedTodoCopy(todo: WorkflowTask) {
        // Guard for direct calls: a non-mocked to-do needs no copy, so the screen is marked ready
        // without one. prepareAction only calls this for mocked to-dos.
        if (!todo.isMocked) {
            Log.w("NewTodoViewModel", "copyMockedTodoToTempBinder: must be mocked to-do.")
            flowStateLiveData.value = ActionState.SUCCESS
            return
        }

        Log.d("NewTodoViewModel", "copyMockedTodoToTempBinder: mockedTodo=$todo")
        // The temp board is read through the view token stored on the mocked to-do's workflow
        // step, so workflowStep must be non-null here.
        val viewTokenInteractor = ViewTokenInteractor()
        viewTokenInteractor.setViewToken(todo.workflowStep.tmpBoardViewToken)
        viewTokenInteractor.readBinder(null, object : ResultListener<Board> {
            override fun onSuccess(result: Board) {
                findTodoObject(viewTokenInteractor, todo, result)
            }

            override fun onError2(errorCode: Int, message: String) {
                flowStateLiveData.value = ActionState.FAILURE
            }
        })
    }

    /**
     * Looks up the to-do by its sequence on the temp board, makes it the sourceObject and copies
     * it into tempBinder. The copy is stored as resultObject. Any failure along the chain sets
     * FAILURE.
     */
    private fun findTodoObject(viewTokenInteractor: ViewTokenInteractor, todo: WorkflowTask, board: Board) {
        // The to-do is found on the temp board by its sequence number. The found object, not the
        // mocked one, becomes sourceObject and the copy source.
        viewTokenInteractor.findTodoObject(todo.sequence, object : ResultListener<WorkflowTask> {
            override fun onSuccess(result: WorkflowTask) {
                Log.d("NewTodoViewModel", "findTodoObject: copying to " + tempBinder.objectId + "...")
                sourceObject = result
                val assigneeInteractor = TodoProfileInteractor()
                assigneeInteractor.bindSessionListener(result, null)
                // fetchMessages is given tempBinder, a null assignee and true. Its result is the
                // copy that commitToBinder and removeAttachment later work on.
                assigneeInteractor.fetchMessages(tempBinder, null, true, object : ResultListener<WorkflowTask?> {
                    override fun onSuccess(result: WorkflowTask?) {
                        Log.d("NewTodoViewModel", "copyTodo: copy of template data")
                        resultObject = result
                        flowStateLiveData.value = ActionState.SUCCESS
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        Log.e("NewTodoViewModel", "copyTodo: errorCode=$errorCode, message=$message")
                        flowStateLiveData.value = ActionState.FAILURE
                    }
                })
            }

            override fun onError2(errorCode: Int, message: String) {
                flowStateLiveData.value = ActionState.FAILURE
            }
        })
    }

    /**
     * Resumes when copyTodo's success callback runs; copyTodo's error path reports through the
     * LiveData fields instead.
     */
    private suspend fun copyToTargetBinder(todo: WorkflowTask) = suspendCancellableCoroutine<Void?> { cont ->
        Log.d("NewTodoViewModel", "copyToTargetBinder: ");
        // The copy starts inside the sendInviteRequest block, so it runs only when that block is
        // invoked.
        sendInviteRequest {
            Log.d("NewTodoViewModel", "copyToTargetBinder: invite successfully!");
            copyTodo(todo, cont);
        }
    }

    private fun copyTodo(todo: WorkflowTask, cont: CancellableContinuation<Void?>) {
        val assigneeInteractor: TodoProfileInteractor = TodoProfileInteractor()
        assigneeInteractor.bindSessionListener(todo, null)
        // With no assignees the id is an empty string; if the first assignee has no user, it is
        // null. Only the first assignee is ever sent.
        val assigneeId: String? = if (assignees.isNotEmpty()) assignees[0].user?.userId else ""
        // targetBinder must be set before committing to a new binder. The callback's result is the
        // to-do created in targetBinder, which is then logged as created.
        assigneeInteractor.fetchMessages(targetBinder!!, assigneeId, true, object : ResultListener<WorkflowTask?> {
            override fun onSuccess(todo: WorkflowTask?) {
                if (todo != null) {
                    PostActivityUtil.logToDoCreated(targetBinder!!, todo)

                    val interactor: TodoProfileInteractor = TodoProfileInteractor()
                    interactor.bindSessionListener(todo, null)
                    // Only uploaded files whose objectId equals targetBinder's are pinned on the
                    // new to-do. For example, with three uploaded files of which one belongs to
                    // targetBinder, one file is pinned. The pin result is only logged and does not
                    // affect the commit status.
                    if (uploadedFilesMap.isNotEmpty()) {
                        val files: MutableList<BinderEntity> = mutableListOf()
                        uploadedFilesMap.values.forEach {
                            if (it.objectId == targetBinder!!.objectId) {
                                files.add(it)
                            }
                        }
                        if (files.isNotEmpty()) {
                            interactor.setSessionsPinned(files, true, object : ResultListener<Void?> {
                                override fun onSuccess(result: Void?) {
                                    Log.d("NewTodoViewModel", "createReferences: success!")
                                }

                                override fun onError2(errorCode: Int, message: String?) {
                                    Log.e("NewTodoViewModel", "createReferences: errorCode=$errorCode, message=$message")
                                }
                            })
                        }
                    }
                }

                // The template's use count is raised only when the to-do came from a template.
                // COMMITTED is set even when the callback's to-do is null.
                sourceObject?.let { BoardMeetUtil.increaseContentUseCount(it, null) }
                commitStateLiveData.value = CommitStatus.COMMITTED

                // Resuming with a null cancellation handler ends the suspension in
                // copyToTargetBinder and lets commitToNewBinder's block finish.
                cont.resume(null, null)
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e("NewTodoViewModel", "copyTodo errorCode = $errorCode, message = $message")
                commitStateLiveData.value = CommitStatus.FAILED
                uploadFailureLiveData.value = ActionCommitError(errorCode, message)
            }
        })
    }

    /**
     * Creates the to-do in tempBinder from the form state. Inside a flow the completable control
     * is forced to 20, so completableControl 0 becomes 20 when isInFlow is true. The coroutine
     * resumes only with a non-null to-do; errors are reported through commitStateLiveData and
     * uploadFailureLiveData.
     */
    private suspend fun createTodoInTempBinder(isInFlow: Boolean = false) = suspendCancellableCoroutine<WorkflowTask> { cont ->
        Log.d("NewTodoViewModel", "createTodoInTempBinder: ");
        val todoPresenter = TodoPresenter()
        todoPresenter.init(tempBinder)
        todoPresenter.addTodo(actionConfig.title, actionConfig.description, false, actionConfig.expirationDate, null,
                reminderTime, null, editableControl, if (isInFlow) 20 else completableControl, false, object : ResultListener<WorkflowTask?> {
            override fun onSuccess(todo: WorkflowTask?) {
                Log.d("NewTodoViewModel", "addTodo: success, sequence=${todo?.sequence}")
                todo?.let { cont.resume(it, null) }
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e("NewTodoViewModel", "addTodo: errorCode=$errorCode, message=$message")
                commitStateLiveData.value = CommitStatus.FAILED
                uploadFailureLiveData.value = ActionCommitError(errorCode, message)
            }
        })
    }

    /**
     * Runs deleteSessions on the uploaded files whose objectId equals the new to-do's objectId.
     * Every branch, including the error callback, resumes with null, so this step never stops the
     * commit sequence.
     */
    private suspend fun createTodoReferences(todo: WorkflowTask) = suspendCancellableCoroutine<Void?> { cont ->
        Log.d("NewTodoViewModel", "createTodoReferences: ");
        val interactor: TodoProfileInteractor = TodoProfileInteractor()
        interactor.bindSessionListener(todo, null)
        if (uploadedFilesMap.isNotEmpty()) {
            val files = ArrayList<BinderEntity>()
            uploadedFilesMap.values.forEach {
                if (it.objectId == todo.objectId) {
                    files.add(it)
                }
            }
            if (files.isNotEmpty()) {
                interactor.deleteSessions(files, object : ResultListener<Void?> {
                    override fun onSuccess(result: Void?) {
                        Log.d("NewTodoViewModel", "createReferences: success!")
                        cont.resume(null, null)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        Log.e("NewTodoViewModel", "createReferences: errorCode=$errorCode, message=$message")
                        cont.resume(null, null)
                    }
                })
            } else {
                cont.resume(null, null)
            }
        } else {
            cont.resume(null, null)
        }
    }

    override fun commitToNewBinder() {
        Log.d("NewTodoViewModel", "createAction: ")

        // The three steps run in order on the main dispatcher. Each one waits for the previous
        // step's continuation to resume.
        MainScope().launch {
            val todo: WorkflowTask = createTodoInTempBinder()
            createTodoReferences(todo)
            copyToTargetBinder(todo)
        }
    }

    override fun commitToStep() {
        Log.d("NewTodoViewModel", "createActionAsFlowStep: ")

        MainScope().launch {
            // Created with isInFlow true, so the temp to-do gets completable control 20.
            val todo: WorkflowTask = createTodoInTempBinder(true)
            createTodoReferences(todo)
            // Only logging is inside the block. The view token and flow step steps below are
            // outside it and do not depend on it being called.
            sendInviteRequest {
                Log.d("NewTodoViewModel", "createActionAsFlowStep: invite successfully!");
            }

            val viewToken: String? = generateTempBinderViewToken()
            // A null or empty token fails the commit with code 500 before any workflow is created.
            if (TextUtils.isEmpty(viewToken)) {
                commitStateLiveData.value = CommitStatus.FAILED
                uploadFailureLiveData.value = ActionCommitError(500, "invalid view token")
                return@launch
            }

            createWorkflow()
            // On success the template's use count is raised, and the temp binder is kept by
            // clearing deleteTempBinderAtLast. A false result changes neither.
            val result: Boolean = addFlowStep(todo, viewToken!!)
            if (result) {
                sourceObject?.let { BoardMeetUtil.increaseContentUseCount(it, null) }
                deleteTempBinderAtLast = false
            }
        }
    }

    /**
     * Edit path. For a normal to-do the changes are applied to it directly. For a mocked step, if
     * its base object has already started, that object is edited like a normal to-do. Otherwise
     * the temp copy (resultObject) is edited and the flow step updated. If resultObject is
     * null, nothing is committed.
     */
    override fun commitToBinder() {
        Log.d("NewTodoViewModel", "editAction: ")

        val todoProfileInteractor = TodoProfileInteractor()
        // The interactor is bound to currentBinder, which must be non-null here. For a mocked step
        // it is used for updateFlowStep; for a normal to-do it is used for updateBaseObject.
        todoProfileInteractor.bindSessionListener(currentBinder, null)
        val currentTodo = currentBinder!!

        if (currentTodo.isMocked) {
            // update not-started flow.
            Log.d("NewTodoViewModel", "editTodo: editing not-started flow step...")
            currentTodo.workflowStep?.let {
                // A base object that exists and is no longer a mock has started, so the edit goes
                // to that object rather than to the temp copy.
                if (it.baseObject != null && !it.baseObject!!.isMock) {
                    // update task as normal todo
                    val task = it.baseObject as? WorkflowTask
                    if (task != null) {
                        Log.d("NewTodoViewModel", "editTodo: base object became in-progress.")
                        // The form's date is passed through toExpiryTimestamp before
                        // updateBaseObject compares it with the task's dueDate. The normal to-do
                        // path at the end does not convert it.
                        actionConfig.expirationDate = toExpiryTimestamp(actionConfig.expirationDate)
                        val profileInteractor = TodoProfileInteractor()
                        profileInteractor.bindSessionListener(task, null)

                        updateBaseObject(task, profileInteractor)
                        return
                    }
                }
            }

            // update not-started flow step.
            val todo = resultObject
            if (todo != null) {
                val tempProfileInteractor = TodoProfileInteractor()
                tempProfileInteractor.bindSessionListener(todo, null)

                MainScope().launch {
                    launch {
                        // Runs on the main thread, so the LiveData `.value` writes in this block
                        // are made from the main thread.
                        val contentChanged: Boolean = updateTempBaseObject(todo, tempProfileInteractor)

                        if (contentChanged) {
                            // temp binder needs to be kept for commit,
                            // reset deletion flag of temp binder in this case.
                            deleteTempBinderAtLast = false

                            // A view token for tempBinder is needed to build the FlowTemplate that
                            // points the step at the edited temp copy.
                            val viewToken: String? = generateTempBinderViewToken()
                            if (!TextUtils.isEmpty(viewToken)) {
                                val flowTemplate = FlowTemplate(tempBinder.objectId, viewToken, null, null, todo)

                                val assignee: UserProfile? = if (assignees.isNotEmpty()) assignees[0].user else null
                                sendInviteRequest {
                                    Log.d("NewTodoViewModel", "editTodo: invite successfully!");
                                    // flowEnabled is sent only when the step setting changed;
                                    // otherwise null is passed. The later branch follows the same
                                    // rule.
                                    val flowEnabled: Boolean? = if (isBinderStepChanged) this@NewTodoViewModel.flowEnabled else null
                                    todoProfileInteractor.updateFlowStep(todo.name, todo.note, todo.dueDate, flowEnabled,
                                            assignee?.userId ?: "", todo.editableControl, todo.completableControl, flowTemplate, object : ResultListener<Void?> {
                                        override fun onSuccess(result: Void?) {
                                            Log.d("NewTodoViewModel", "updateFlowStep: ")
                                            // Event 230 is the same code postBinderUpdate posts
                                            // for to-dos that belong to a workflow step.
                                            EventBus.getDefault().post(BusEvent(230))
                                            commitStateLiveData.value = CommitStatus.COMMITTED
                                        }

                                        override fun onError2(errorCode: Int, message: String?) {
                                            Log.e("NewTodoViewModel", "updateFlowStep: errorCode=$errorCode, message=$message")
                                            commitStateLiveData.value = CommitStatus.FAILED
                                            uploadFailureLiveData.value = ActionCommitError(errorCode, message)
                                        }
                                    })
                                }
                                return@launch
                            } else {
                                Log.w("NewTodoViewModel", "failed to generate temp binder view token.")
                                commitStateLiveData.value = CommitStatus.FAILED
                                // A missing token fails with code 404, while
                                // deleteTempBinderAtLast stays cleared from the check above.
                                uploadFailureLiveData.value = ActionCommitError(404, "no view token")
                                return@launch
                            }
                        } else {
                            // Nothing changed in the temp copy, so the temp binder is flagged for
                            // deletion. Only the assignee or the step setting can still need an
                            // update.
                            deleteTempBinderAtLast = true
                            val assignee: UserProfile? = if (assignees.isNotEmpty()) assignees[0].user else null
                            // TextUtils.equals treats two nulls as equal. So a to-do that had no
                            // assignee and still has none, with the step setting unchanged,
                            // commits without any server call.
                            if (TextUtils.equals(assignee?.userId, currentTodo.assignee?.userId) && !isBinderStepChanged) {
                                commitStateLiveData.value = CommitStatus.COMMITTED
                            } else {
                                Log.d("NewTodoViewModel", "editTodo: assignee changed")
                                sendInviteRequest {
                                    Log.d("NewTodoViewModel", "editTodo: invite successfully!");
                                    val flowEnabled: Boolean? = if (isBinderStepChanged) this@NewTodoViewModel.flowEnabled else null
                                    // Unlike the changed-content path, the stored values of
                                    // currentTodo are sent and no FlowTemplate is passed, since
                                    // the temp copy holds no changes.
                                    todoProfileInteractor.updateFlowStep(currentTodo.name, currentTodo.note, currentTodo.dueDate, flowEnabled,
                                            assignee?.userId ?: "", currentTodo.editableControl, currentTodo.completableControl, null, object : ResultListener<Void?> {
                                        override fun onSuccess(result: Void?) {
                                            Log.d("NewTodoViewModel", "updateFlowStep: ")
                                            EventBus.getDefault().post(BusEvent(230))
                                            commitStateLiveData.value = CommitStatus.COMMITTED
                                        }

                                        override fun onError2(errorCode: Int, message: String?) {
                                            Log.e("NewTodoViewModel", "updateFlowStep: errorCode=$errorCode, message=$message")
                                            commitStateLiveData.value = CommitStatus.FAILED
                                            uploadFailureLiveData.value = ActionCommitError(errorCode, message)
                                        }
                                    })
                                }
                            }
                            return@launch
                        }
                    }
                }
            }
        } else {
            // A normal to-do is diffed and updated directly, with the form date used unconverted.
            updateBaseObject(currentTodo, todoProfileInteractor)
        }
    }

    private fun loadAttachments(todo: WorkflowTask) {
        Log.d("NewTodoViewModel", "loadAttachments: ")
        // Only files that are BinderItem are kept; anything else returned by fetchReferenceFiles
        // is skipped. Files from every reference are collected, in order, before any is attached.
        val files = ArrayList<BinderItem>()
        todo.todoReferences.forEach {
            it.fetchReferenceFiles().forEach { file ->
                if (file is BinderItem) {
                    files.add(file)
                }
            }
        }

        files.forEach {
            // The reference's files are attached as binder files with the same object and item id.
            addAttachmentFrom(it as? BinderFile ?: BinderFile().apply { setObjectId(it.objectId); setId(it.id) })
        }
    }

    /**
     * For an existing to-do the attachment is first looked up in that to-do's references. For a
     * mocked to-do the temp copy is used, so resultObject must be set. If nothing matches, the
     * base class removal runs.
     */
    override fun removeAttachment(fileInfo: FileInfo?) {
        if (fileInfo == null) {
            return
        }

        // Without a to-do being edited, the base class removal handles every file.
        if (currentBinder != null) {
            val isRemoved: Boolean = if (currentBinder!!.isMocked) {
                // For a mocked to-do the lookup uses the temp copy, so resultObject must already
                // be set by prepareAction's chain.
                removeAttachmentFromExistingObject(fileInfo, resultObject!!)
            } else {
                removeAttachmentFromExistingObject(fileInfo, currentBinder!!)
            }

            if (isRemoved) {
                Log.d("NewTodoViewModel", "removeAttachment: attachment is removed!")
                return
            }
        }
        super.removeAttachment(fileInfo)
    }

    private fun removeAttachmentFromExistingObject(fileInfo: FileInfo?, todoObj: WorkflowTask): Boolean {
        val groups = ArrayList<BinderItem>()
        todoObj.todoReferences.forEach {
            val originFiles = it.fetchReferenceFiles()
            val files = originFiles.filterIsInstance<BinderItem>()
            groups.addAll(files)
        }

        // The match is by equality with the entry stored for the file's uuid. When the uuid is not
        // in uploadedFilesMap, the lookup is null, no group equals it and false is returned.
        val group: BinderItem? = groups.firstOrNull { it == uploadedFilesMap[fileInfo?.uuid] }
        return if (group != null) {
            Log.d("NewTodoViewModel", "removeAttachmentFromExistingObject: remove ${fileInfo?.uuid} from local")
            // Only the local entry is removed. The reference itself is deleted at commit, when
            // updateBaseObject finds a referenced file missing from uploadedFilesMap.
            uploadedFilesMap.remove(fileInfo?.uuid)
            removedFileLiveData.value = fileInfo
            true
        } else {
            false
        }
    }

    private fun updateBaseObject(todo: WorkflowTask, interactor: TodoProfileInteractor) {
        // The guards run in this order, and each ends the commit with FAILED: deleted (404),
        // completed (409), then limited access with editableControl 10 (2083).
        if (todo.isDeleted) {
            Log.d("NewTodoViewModel", "updateBaseObject: action deleted.")
            commitStateLiveData.value = CommitStatus.FAILED
            uploadFailureLiveData.value = ActionCommitError(404, "Action was deleted")
            return
        }

        if (todo.isCompleted) {
            Log.d("NewTodoViewModel", "updateBaseObject: action completed or declined.")
            commitStateLiveData.value = CommitStatus.FAILED
            uploadFailureLiveData.value = ActionCommitError(409, "Unable to save changes")
            return
        }

        val myConfig = MyProfileInteractorImpl.getInstance().config
        if (myConfig.isLimitedAccess && todo.editableControl == 10) {
            commitStateLiveData.value = CommitStatus.FAILED
            uploadFailureLiveData.value = ActionCommitError(2083, "Editor type internal only")
            return
        }

        Log.d("NewTodoViewModel", "updateBaseObject: ")
        // needFeed is true only when neither the title nor the description changed.
        // isContentChanged decides whether an update event is posted at the end.
        var needFeed = false
        var isContentChanged = false

        val isTitleChanged = actionConfig.title != todo.name
        if (isTitleChanged) {
            Log.d("NewTodoViewModel", "updateBaseObject: title changed")
        }

        val isDescChanged = actionConfig.description != todo.note
        if (isDescChanged) {
            Log.d("NewTodoViewModel", "updateBaseObject: description changed")
        }

        if (isTitleChanged || isDescChanged) {
            // Only the changed field is sent; the unchanged one is passed as null.
            interactor.updateNameAndNote(if (isTitleChanged) actionConfig.title else null,
                    if (isDescChanged) actionConfig.description else null, null)
            isContentChanged = true
        } else {
            // no title or description change: a feed may have to be forced below
            needFeed = true
        }

        val isDueDateChanged = actionConfig.expirationDate != todo.dueDate
        if (isDueDateChanged) {
            Log.d("NewTodoViewModel", "updateBaseObject: due date changed")
            // Each field update below passes a null listener, so its outcome does not affect the
            // commit status.
            interactor.updateMessageStatus(actionConfig.expirationDate, true, true, null)
            isContentChanged = true
        }

        val isControlChanged = editableControl != todo.editableControl || completableControl != todo.completableControl
        if (isControlChanged) {
            Log.d("NewTodoViewModel", "updateBaseObject: edit controls changed")
            interactor.updateEditorType(editableControl, completableControl, null)
            isContentChanged = true
        }

        val assignee: UserProfile? = if (assignees.size > 0) assignees[0].user else null
        // The assignee is compared by user id. Removing the assignee is sent as a null profile,
        // with the second argument true.
        val isAssigneeChanged = !TextUtils.equals(assignee?.userId, todo.assignee?.userId)
        if (isAssigneeChanged) {
            Log.d("NewTodoViewModel", "updateBaseObject: assignee changed")
            // The assignee update is sent only inside the sendInviteRequest block, while
            // isContentChanged is set right away.
            sendInviteRequest {
                Log.d("NewTodoViewModel", "updateBaseObject: invite successfully!");
                interactor.updateUserSettings(assignee, assignee == null, false, true, null)
            }
            isContentChanged = true
        }

        if (reminderTime != todo.reminderTime) {
            Log.d("NewTodoViewModel", "updateBaseObject: reminder time changed")
            interactor.setMessageRead(reminderTime, true, null)
            isContentChanged = true
        }

        var hasAttachmentChanged = false
        // Starts as a copy of every uploaded file, and each file already referenced by the to-do
        // is removed from it. What remains are uploaded files not yet referenced. Referenced files
        // absent from uploadedFilesMap have their reference deleted. Example: references A and B
        // with uploads B and C give a deleted reference for A, and C left to add.
        val removedAttachments: MutableMap<String, BinderFile> = uploadedFilesMap.toMutableMap()
        todo.todoReferences.forEach {
            it.fetchReferenceFiles().forEach { file ->
                val attachment: BinderItem? = ArrayList(uploadedFilesMap.values).firstOrNull { item -> item == file }
                if (attachment == null) {
                    interactor.deleteReference(BinderReference.from(it), true, null)
                    Log.d("NewTodoViewModel", "updateBaseObject: one attachment deleted!")
                    isContentChanged = true
                    hasAttachmentChanged = true
                } else {
                    removedAttachments.values.removeIfCompatible { removedItem -> removedItem == attachment }
                }
            }
        }

        if (removedAttachments.isNotEmpty()) {
            Log.d("NewTodoViewModel", "updateBaseObject: add new attachments")
            // New files are copied from tempBinder to the edited to-do's objectId, or to an empty
            // id when currentBinder is null. The copies are then pinned on the to-do, and
            // COMMITTED waits for both steps.
            copyFilesFrom(tempBinder.objectId, removedAttachments.values.toList(), null, currentBinder?.objectId ?: "", null, true, true, object : ResultCallback<List<BinderFile>> {
                override fun onSuccess(result: List<BinderFile>?) {
                    if (result.isNullOrEmpty()) {
                        commitStateLiveData.value = CommitStatus.COMMITTED
                    } else {
                        interactor.setSessionsPinned(result, true, object : ResultListener<Void?> {
                            override fun onSuccess(result: Void?) {
                                commitStateLiveData.value = CommitStatus.COMMITTED
                            }

                            override fun onError2(errorCode: Int, message: String?) {
                                commitStateLiveData.value = CommitStatus.FAILED
                                uploadFailureLiveData.value = ActionCommitError(errorCode, message)
                            }
                        })
                    }
                }

                override fun onError2(errorCode: Int, message: String?) {
                    commitStateLiveData.value = CommitStatus.FAILED
                    uploadFailureLiveData.value = ActionCommitError(errorCode, message)
                }
            })
            isContentChanged = true
            hasAttachmentChanged = true
        } else {
            // With no new files the commit is reported at once, since the earlier update calls do
            // not report back.
            commitStateLiveData.value = CommitStatus.COMMITTED
        }

        // Forces a feed with the current title when the title and description were untouched but
        // another field or an attachment changed.
        if (needFeed && (hasAttachmentChanged || isDueDateChanged || isControlChanged || isAssigneeChanged)) {
            Log.d("NewTodoViewModel", "updateBaseObject: force to generate to-do updated feed.")
            // The update event for this edit is posted once by the contentChanged check below.
            interactor.updateNameWithFeed(actionConfig.title, null)
        }

        Log.d("NewTodoViewModel", "updateBaseObject: contentChanged=$isContentChanged")
        // Posts event 230 or 229 only if at least one field or attachment change was sent.
        if (isContentChanged) {
            postBinderUpdate(this)
        }
    }

    private fun postBinderUpdate(viewModel: NewTodoViewModel) {
        // Event 230 when the edited to-do belongs to a workflow step, otherwise 229.
        EventBus.getDefault().post(BusEvent(if (viewModel.currentBinder?.workflowStep != null) 230 else 229))
    }

    /**
     * Builds the local diff for the temp copy and resumes before any of the null-listener calls
     * report. The result therefore says whether changes were sent, not whether they succeeded.
     */
    private suspend fun updateTempBaseObject(todo: WorkflowTask, interactor: TodoProfileInteractor): Boolean = suspendCoroutine { cont ->
        Log.d("NewTodoViewModel", "updateTempBaseObject: ")
        var changed = false

        if (actionConfig.title != todo.name) {
            Log.d("NewTodoViewModel", "updateTempBaseObject: title changed")
            // Title and description are sent in separate calls, each with the other field passed
            // as null.
            interactor.updateNameAndNote(actionConfig.title, null, null)
            changed = true
        }

        if (actionConfig.description != todo.note) {
            Log.d("NewTodoViewModel", "updateTempBaseObject: description changed")
            interactor.updateNameAndNote(null, actionConfig.description, null)
            changed = true
        }

        val current = currentBinder
        // The due date is compared with currentBinder rather than the temp copy, and counts as
        // changed whenever currentBinder is null. The new date is sent through deleteMessage.
        if (!(current != null && actionConfig.expirationDate == current.dueDate)) {
            Log.d("NewTodoViewModel", "updateTempBaseObject: due date changed")
            interactor.deleteMessage(actionConfig.expirationDate, null)
            changed = true
        }

        // The old controls also come from currentBinder, defaulting to 0. For example,
        // editableControl 10 with currentBinder null counts as changed.
        val oldEditableControl = currentBinder?.editableControl ?: 0
        val oldCompletableControl = currentBinder?.completableControl ?: 0
        Log.d("NewTodoViewModel", "updateTempBaseObject: oldEditableControl=$oldEditableControl, oldCompletableControl=$oldCompletableControl")
        if (editableControl != oldEditableControl || completableControl != oldCompletableControl) {
            Log.d("NewTodoViewModel", "updateTempBaseObject: edit controls changed")
            interactor.updateEditorType(editableControl, completableControl, null)
            changed = true
        }

        if (reminderTime != todo.reminderTime) {
            Log.d("NewTodoViewModel", "updateTempBaseObject: reminder time changed")
            interactor.setMessageRead(reminderTime, true, null)
            changed = true
        }

        // The same attachment diff as updateBaseObject: referenced files no longer uploaded lose
        // their reference, and uploaded files not yet referenced are passed to deleteSessions.
        val removedAttachments: MutableMap<String, BinderItem> = uploadedFilesMap.toMutableMap()
        todo.todoReferences.forEach {
            it.fetchReferenceFiles().forEach { file ->
                val attachment: BinderItem? = ArrayList(uploadedFilesMap.values).firstOrNull { item -> item == file }
                if (attachment == null) {
                    interactor.deleteReference(BinderReference.from(it), true, null)
                    Log.d("NewTodoViewModel", "updateTempBaseObject: one attachment deleted")
                    changed = true
                } else {
                    removedAttachments.values.removeIfCompatible { removedItem -> removedItem == attachment }
                }
            }
        }
        if (removedAttachments.isNotEmpty()) {
            Log.d("NewTodoViewModel", "updateTempBaseObject: add new attachments")
            val files = ArrayList<BinderEntity>(removedAttachments.size)
            for ((_, file) in removedAttachments) {
                files.add(file)
            }
            interactor.deleteSessions(files, null)
            changed = true
        } else {
            Log.d("NewTodoViewModel", "updateTempBaseObject: no new files added!")
        }

        Log.d("NewTodoViewModel", "updateTempBaseObject: changed=$changed")
        cont.resume(changed)
    }

    fun retrieveDataFromTemplate(template: WorkflowTask) {
        // Copies the title and note. A zero due date leaves expirationDate as it was. With a
        // commit target the date is used as stored; otherwise it is converted through
        // toExpiryTimestamp.
        Log.d("NewTodoViewModel", "retrieveDataFromTemplate: ")
        actionConfig.title = template.name
        actionConfig.description = template.note
        if (template.dueDate != 0L) {
            actionConfig.expirationDate = if (hasCommitTarget()) template.dueDate else toExpiryTimestamp(template.dueDate)
        }
    }
}
