/*
 * Loads a transaction action's data into the form state and commits the edited action back to the
 * server. Loading takes one of three paths: an existing object in currentBinder, a mocked flow
 * step whose content is first copied into tempBinder, or a template in sourceObject that is copied
 * into tempBinder. Each path fills actionConfig, assignees and attachments and reports progress
 * through loadStateLiveData. A commit creates a transaction in tempBinder and copies it to
 * targetBinder, or adds it as a flow step, or edits an existing object by comparing actionConfig,
 * assignees and uploadedFilesMap with the server object and sending only what differs. Commit
 * results go to commitStateLiveData and uploadFailureLiveData, so prepareAction must have filled
 * that shared state before any commit call.
 */
package com.belrazo.binder.ui.action

import session.AssigneeOption as ActionConfigMode
import session.Assignee
import session.AssigneeOrder as SigningOrder
import app.actionobject.ActionObjectSubscriber
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.belrazo.util.Log
import com.belrazo.util.removeIfCompatible
import entity.ActionTemplate
import app.files.FileInfo
import app.meetings.model.BusEvent
import flow.FlowTemplate
import org.greenrobot.eventbus.EventBus
import app.meet3.ApiClient
import app.meet3.BinderActionsFactory as BinderInteractorImpl
import app.meet3.FeedInteractor
import app.meet3.ResultListener
import app.meet3.FeedSyncInteractor
import app.meet3.TransactionInteractor
import app.meet3.TransactionFeedInteractor
import app.meet3.ViewTokenInteractor
import kotlinx.coroutines.launch
import app.model.BinderFile
import app.model.BinderTransaction
import app.model.Board
import app.model.TxnResource
import app.model.UserProfile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.util4.DateFormatter
import app.util4.BoardMeetUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Base ViewModel for transaction actions
 */
abstract class TransactionViewModel : ActionViewModel<BinderTransaction>() {
    /**
     * Default value returned by getActionTemplateCopy, whose actions are serialized into every new
     * step entry that fillObjStepsRequest writes; while it is null, new steps get an empty actions
     * array.
     */
    private var stepActionsTemplate: ActionTemplate? = null

    // INIT while a template is loaded or copied, then SUCCESS or FAILURE: the flow state the
    // action's form observes (which then fills its fields from the template).
    val loadStateLiveData get() = flowStateLiveData

    /**
     * Whether the action supports multiple assignees (steps, step groups, signing order): it does
     * where the organization has flows enabled.
     */
    val isFlowEnabledState: Boolean
        get() = app.sync.SessionManager.getInstance().messageCache.orgConfig.isFlowEnabled

    abstract fun prepareActionView()

    /**
     * Subclasses may override this to supply the template whose actions are copied into each new
     * step; a null result still writes an "actions" field, holding an empty JSON array string.
     */
    open fun getActionTemplateCopy(): ActionTemplate? {
        return stepActionsTemplate
    }

    /**
     * Two entry paths. An existing object in currentBinder is edited in place (mock objects are
     * first copied into the temp binder). Otherwise a template named by tempBinderToken is copied
     * into tempBinder once its binder comes online. With neither set, nothing happens and the load
     * state is left untouched.
     */
    override fun prepareAction() {
        Log.d(TAG, "createFromActionTemplate: ")

        // The edit path takes precedence: when currentBinder and sourceObject are both set, the
        // early return below means the template path never runs.
        val binder = currentBinder
        if (binder != null) {
            loadStateLiveData.setValue(ActionState.INIT)
            // A new subscriber is created and attached to the edited object before any data is
            // read, and replaces whatever subscriber was stored before.
            subscriber = ActionObjectSubscriber()
            subscriber!!.subscribe(binder)
            if (binder.isMock) {
                Log.d(TAG, "createFromActionTemplate: editing mock transaction object...")

                copyMockedTransactionToTempBinder(binder)
            } else {
                Log.d(TAG, "createFromActionTemplate: editing transaction object...")

                // readData fills the config and assignees from the object, and its callback adds
                // every referenced BinderFile as an attachment before SUCCESS is posted.
                readData(binder) { loadAttachmentsFromObj(it) }
            }
            return
        }

        val sourceObjectToken = sourceObject
        if (sourceObjectToken != null) {
            loadStateLiveData.setValue(ActionState.INIT)
            // The template's binder is loaded through this interactor, and the copy waits until
            // the listener reports that binder as online.
            conversation = BinderInteractorImpl()
            conversation!!.setEventListener(object : ApiClient.FullListenerAdapter() {
                // Online notifications can arrive more than once, so this flag lets only the first
                // transition to online start the copy; later true or false callbacks do nothing.
                private var copyStarted = false

                override fun onOnlineChanged(online: Boolean) {
                    if (!online || copyStarted) return
                    copyStarted = true
                    Log.d(TAG, "onBinderLoadSuccess: ")

                    // Title, description, due date and reminder are taken from the template at
                    // once, before the asynchronous copy reports back.
                    retrieveDataFromTemplate(sourceObjectToken)

                    val interactor = TransactionInteractor()
                    interactor.setBinder(conversation?.session)
                    // The copy in the temp binder is kept (resultObject, which the form preview
                    // opens), the template's data read into the new action, then SUCCESS.
                    interactor.copyTransaction(sourceObjectToken, tempBinder, true, CopyTemplateCallback(this@TransactionViewModel, sourceObjectToken))
                }

                // Any warning during the binder load ends loading with FAILURE, and nothing
                // retries it.
                override fun onWarning(status: Int, reason: String?) {
                    loadStateLiveData.setValue(ActionState.FAILURE)
                }
            })
            // Starts loading the template's binder by its binderId; the online callback above
            // continues the flow.
            conversation!!.fetchDetails(sourceObjectToken.binderId, null)
        }
    }

    /**
     * Chain for a mocked flow step: open its temporary board by view token, then find the step's
     * object there (findTransactionObject), copy it into tempBinder, and read data. A non-mock
     * argument only posts SUCCESS, so nothing is read.
     */
    private fun copyMockedTransactionToTempBinder(transaction: BinderTransaction) {
        if (!transaction.isMock) {
            Log.w(TAG, "copyMockedTransactionToTempBinder: must be mocked transaction object.")
            loadStateLiveData.setValue(ActionState.SUCCESS)
            return
        }
        Log.d(TAG, "copyMockedTransactionToTempBinder: mocked transaction -> " + transaction)

        val interactor = ViewTokenInteractor()
        // The view token of the workflow step's temporary board gives access to the board that
        // holds the mocked step's content.
        interactor.setViewToken(transaction.workflowStep.tmpBoardViewToken)
        interactor.readBinder(
            null,
            object : ResultListener<Board> {
                override fun onError2(errorCode: Int, message: String?) {
                    loadStateLiveData.setValue(ActionState.FAILURE)
                }

                override fun onSuccess(binder: Board?) {
                    findTransactionObject(interactor, transaction, this@TransactionViewModel, binder)
                }
            })
    }

    /**
     * Looks up the real object by the mock's sequence number, stores it as sourceObject, copies it
     * into tempBinder, and only then reads form data. Both failure callbacks end loading with
     * FAILURE.
     */
    internal fun findTransactionObject(
        interactor: ViewTokenInteractor,
        transaction: BinderTransaction,
        transactionViewModel: TransactionViewModel,
        sourceBinder: Board?
    ) {
        interactor.findTransactionObject(
            transaction.sequence,
            object : ResultListener<BinderTransaction> {
                override fun onSuccess(response: BinderTransaction) {
                    Log.d(
                        TAG,
                        "findTransactionObject: copying to " + transactionViewModel.tempBinder.name
                                + "..."
                    )
                    // sourceObject must be set before readData runs, because its mock branch takes
                    // step ids, signing order and assignee options from it; removeAttachment and
                    // contentChanged also use it later.
                    transactionViewModel.sourceObject = response
                    val copier = TransactionInteractor()
                    copier.setBinder(sourceBinder)
                    copier.copyTransaction(
                        response,
                        transactionViewModel.tempBinder,
                        true,
                        object : ResultListener<BinderTransaction> {
                            override fun onSuccess(result: BinderTransaction?) {
                                // The mock transaction is passed here, not the copy result, so
                                // assignees come from the mock's steps and are paired with the
                                // step ids of sourceObject.
                                transactionViewModel.readData(transaction) {
                                    transactionViewModel.loadAttachmentsFromObj(it)
                                }
                            }

                            override fun onError2(errorCode: Int, message: String?) {
                                transactionViewModel.loadStateLiveData.setValue(ActionState.FAILURE)
                            }
                        })
                }

                override fun onError2(errorCode: Int, message: String) {
                    transactionViewModel.loadStateLiveData.setValue(ActionState.FAILURE)
                }
            })
    }

    /**
     * Collects the BinderFile entries of every reference in order and skips any other file type; a
     * file listed by two references is added twice.
     */
    internal fun loadAttachmentsFromObj(transaction: BinderTransaction) {
        Log.d(TAG, "loadAttachmentsFromObj: ")
        val files = ArrayList<BinderFile>()
        for (reference in transaction.transactionReferences) {
            for (f in reference.fetchReferenceFiles()) {
                if (f is BinderFile) {
                    files.add(f)
                }
            }
        }
        for (file in files) {
            addAttachmentFrom(file)
        }
    }

    /**
     * Fills actionConfig and assignees from a transaction, runs callback, then reports SUCCESS.
     * The callback runs first, so attachments are already added when observers react to SUCCESS.
     */
    internal fun readData(
        transaction: BinderTransaction,
        callback: (transaction: BinderTransaction) -> Unit
    ) {
        // Title, description and the template's due date are applied first; the transaction's raw
        // expirationDate and myReminderTime below then replace the last two, even when they are 0.
        retrieveDataFromTemplate(transaction)

        // Clearing first means a second load replaces the list instead of appending to it.
        assignees.clear()
        if (transaction.isMock) {
            // Mock example: template steps s1, s2, s3 and mock assignees A, B give Assignee(s1, A)
            // and Assignee(s2, B); s3 is left out because the index check stops at the mock's
            // size. When sourceObject is null the list stays empty and signing order and options
            // are not touched.
            val assignees = transaction.fetchSteps().map { it.assignee }
            Log.d(TAG, "readData: read steps from temp board")

            val template = sourceObject
            if (template != null) {
                template.fetchSteps()?.forEachIndexed { i, step ->
                    if (i < assignees.size) {
                        this.assignees.add(Assignee(step.id, assignees[i]))
                    }
                }

                actionConfig.signingOrder = signingOrder(template)
                actionConfig.assigneeOptions = assigneeOptions(template)
            }
        } else {
            for (step in transaction.fetchSteps()) {
                // Each step becomes one entry holding its id, even when its assignee is null;
                // fillObjStepsRequest later treats an id with a null assignee as a step to delete.
                assignees.add(Assignee(step.id, step.assignee))
            }

            actionConfig.signingOrder = signingOrder(transaction)
            actionConfig.assigneeOptions = assigneeOptions(transaction)
        }

        actionConfig.customData = transaction.customData
        actionConfig.expirationDate = transaction.expirationDate
        actionConfig.reminderTime = transaction.myReminderTime

        Log.d(TAG, "readData: actionData=" + actionConfig)

        callback(transaction)

        loadStateLiveData.setValue(ActionState.SUCCESS)
    }

    /**
     * Only the first step group is checked: completion type 10 gives ANYONE and 20 gives MAJORITY;
     * any other value, or no step groups at all, gives ALL.
     */
    private fun assigneeOptions(t: BinderTransaction): ActionConfigMode {
        if (!t.stepGroups.isEmpty()) {
            return when (t.stepGroups[0].completionType) {
                10 -> ActionConfigMode.ANYONE
                20 -> ActionConfigMode.MAJORITY
                else -> ActionConfigMode.ALL
            }
        }
        return ActionConfigMode.ALL
    }

    /**
     * PARALLEL needs exactly one distinct order number and a blocked sequence. For example, three
     * steps all at 100 with isSequenceBlocked give PARALLEL, while orders 100 and 200, no steps at
     * all, or one order without the block give SEQUENTIAL.
     */
    private fun signingOrder(t: BinderTransaction): SigningOrder {
        val stepOrders = t.fetchSteps().distinctBy { it.orderNumber }

        Log.d(TAG, "signingOrder: stepOrders=$stepOrders")

        if (stepOrders.size == 1 && t.isSequenceBlocked) return SigningOrder.PARALLEL
        return SigningOrder.SEQUENTIAL
    }

    /**
     * A zero expirationDate leaves the config's date as it was. Single-file actions keep the exact
     * timestamp, and every other action has it moved to getEveningTimestamp of that day.
     */
    open fun retrieveDataFromTemplate(template: BinderTransaction) {
        Log.d(TAG, "retrieveDataFromTemplate: ")
        actionConfig.title = template.title
        actionConfig.description = template.subTitle

        if (template.expirationDate != 0L) {
            actionConfig.expirationDate =
                if (isSingleFileAction) template.expirationDate else getEveningTimestamp(
                    template.expirationDate
                )
        }
        actionConfig.reminderTime = template.myReminderTime
    }

    /**
     * Stays false unless a subclass overrides it; while false, updateReminderTime skips the server
     * call and runs its callback straight away.
     */
    open fun shouldShowAssignees(): Boolean {
        return false
    }

    /**
     * For an object already on the server, a file found among its references is removed only from
     * local state and super is not called. A mock binder is checked against sourceObject, its copy
     * in tempBinder, which must be non-null here. Files not found fall through to the base
     * handling.
     */
    override fun removeAttachment(e: FileInfo?) {
        if (currentBinder != null) {
            val removed =
                if (currentBinder!!.isMock) removeAttachmentFromExistingObject(
                    e,
                    sourceObject!!
                ) else removeAttachmentFromExistingObject(
                    e,
                    currentBinder!!
                )
            if (removed) {
                Log.d(TAG, "removeAttachment: attachment is removed!")
                return
            }
        }

        super.removeAttachment(e)
    }

    private fun removeAttachmentFromExistingObject(
        e: FileInfo?,
        transaction: BinderTransaction
    ): Boolean {
        val serverFiles: MutableList<BinderFile> = ArrayList()
        for (reference in transaction.transactionReferences) {
            serverFiles.addAll(reference.fetchReferenceFiles().filterIsInstance<BinderFile>())
        }
        // The file is located through its name as the key into uploadedFilesMap, and the mapped
        // value is then compared with each server file; a null FileInfo looks up the null key.
        val file = serverFiles.firstOrNull { f -> f == uploadedFilesMap[e?.name] }
        if (file != null) {
            // Dropping the entry from uploadedFilesMap is what lets a later commit see the server
            // file as absent from the uploaded values and count it as deleted, in
            // updateBaseObject, updateTempBaseObject and attachmentsChanged.
            Log.d(TAG, "removeAttachmentFromExistingObject: remove " + e?.name + " from local")
            (uploadedFilesMap as MutableMap<String?, *>).remove(e?.name)
            removedFileLiveData.setValue(e)
            return true
        }
        return false
    }

    /**
     * Decides whether an edit with no finished steps reopens the transaction. With flows enabled,
     * a signing order change always counts; a sequential order then checks only the first
     * assignee, and a parallel order checks only for newly added users. Without flows, any
     * difference in the ordered assignee list counts.
     */
    open fun hasAssigneeChanges(transaction: BinderTransaction): Boolean {
        if (isFlowEnabledState) {
            if (transaction.signingOrderChanged()) return true
            return if (signingOrder(transaction) == SigningOrder.SEQUENTIAL) {
                firstAssigneeChanged(transaction)
            } else {
                hasNewAddedAssignees(transaction)
            }
        }

        return transaction.assigneeChanged()
    }

    /*
   For multiple users (assignees) only
    */
    private fun hasNewAddedAssignees(transaction: BinderTransaction): Boolean {
        // Only additions count. Current A, B with new A, C gives true, while new A alone gives
        // false, because removals are not checked.
        val currentAssignees = transaction.fetchSteps().map { step -> step.assignee?.userId }

        val newAssignees = assignees
            .filter { a -> a.assignee != null }
            .map { a -> a.assignee!!.userId }

        val result = newAssignees.any { elem -> !currentAssignees.contains(elem) }
        Log.d(TAG, "hasNewAddedAssignees: result=$result")
        return result
    }

    /**
     * Example: current A, B against new B, A gives true, and against A, C gives false; either list
     * being empty gives false. The current list keeps null for unassigned steps while the new list
     * drops null entries, so the two first elements can come from different positions.
     */
    private fun firstAssigneeChanged(t: BinderTransaction): Boolean {
        val currentAssignees = t.fetchSteps().map { i -> i.assignee?.userId }

        val newAssignees = assignees
            .filter { a -> a.assignee != null }
            .map { a -> a.assignee!!.userId }

        val result = (!currentAssignees.isEmpty()
                && !newAssignees.isEmpty() && currentAssignees[0] != newAssignees[0])
        Log.d(TAG, "firstAssigneeChanged: result=$result")
        return result
    }

    /**
     * Fills the steps and step groups request of the transaction.
     *
     * @param transaction
     * @param steps
     * @param stepGroups
     * @param attachmentsChanged
     * @return true if steps or attachments were changed
     */
    open fun fillObjStepsRequest(
        transaction: BinderTransaction,
        steps: JSONArray,
        stepGroups: JSONArray,
        attachmentsChanged: Boolean = false
    ): Boolean {
        var changed = false
        Log.d(
            TAG,
            "fillObjStepsRequest: attachmentsChanged=" + attachmentsChanged + ", isSupportMultiAssignees=" + isFlowEnabledState
        )

        // True when the edited object is a workflow step; in single-assignee mode this makes the
        // assignee be sent even when it has not changed.
        val isFlowStep = currentBinder?.workflowStep != null
        Log.d(TAG, "fillObjStepsRequest: isFlowStep=$isFlowStep")

        // Stays empty unless a parallel step group is reused or created, so sequential entries and
        // every single-assignee entry get "" as step_group_id.
        var groupId = ""
        // Multi-assignee (flow) mode. Template steps whose id no longer appears in assignees are
        // marked deleted first, before the remaining entries are written.
        if (isFlowEnabledState) {
            // Only template transactions get explicit deletions here. Example: template steps s1,
            // s2 with assignees holding only the id s1 add {step_id: s2, is_deleted: true};
            // entries with empty ids never match any step.
            if (transaction.isTemplate) {
                if (!transaction.fetchSteps().isNullOrEmpty()) {
                    for (step in transaction.fetchSteps()!!) {
                        val present = assignees.firstOrNull { a ->
                            !TextUtils.isEmpty(a.id) && a.id == step.id
                        } != null
                        if (!present) {
                            Log.d(TAG, "fillObjStepsRequest: remove $step from template")
                            val to = JSONObject()
                            to.put("step_id", step.id)
                            to.put("is_deleted", true)
                            steps.put(to)
                        }
                    }
                }
            }
            // The new order comes from the config while stepGroup is the transaction's existing
            // first group; the branches below reconcile the two.
            val isParallel = actionConfig.signingOrder == SigningOrder.PARALLEL

            val stepGroup =
                if (transaction.stepGroups.isEmpty()) null else transaction.stepGroups[0]
            Log.d(
                TAG,
                "fillObjStepsRequest: isParallel=" + isParallel + ", stepGroup=" + stepGroup
            )
            var stepGroupChanged = false
            // Sequential with an existing group deletes that group. Parallel reuses the existing
            // group and updates its completion type only when it differs, or creates a new group
            // when there is none. Sequential without a group writes nothing.
            if (!isParallel && stepGroup != null) {
                Log.d(TAG, "fillObjStepsRequest: deleting $stepGroup...")
                val to = JSONObject()
                to.put("step_group_id", stepGroup.groupId)
                to.put("is_deleted", true)
                stepGroups.put(to)
                stepGroupChanged = true
            } else if (isParallel) {
                if (stepGroup != null) {
                    if (stepGroup.completionType != getCompletionType()) {
                        // update step group completion type
                        Log.d(TAG, "fillObjStepsRequest: update completion type")

                        val to = JSONObject()
                        to.put("step_group_id", stepGroup.groupId)
                        to.put("completion_type", getCompletionType())
                        stepGroups.put(to)
                        stepGroupChanged = true
                    } else {
                        Log.d(TAG, "fillObjStepsRequest: completion type not changed")
                    }
                    groupId = stepGroup.groupId
                } else {
                    Log.d(TAG, "fillObjStepsRequest: create new step group")

                    // The new group's JSON goes into the same request, and its groupId is written
                    // into each step entry below so the steps join it.
                    val request = createAssigneeGroup("Assignee Group")
                    stepGroups.put(request.json)
                    groupId = request.groupId
                    stepGroupChanged = true
                }
            }
            Log.d(
                TAG,
                "fillObjStepsRequest: groupId=$groupId, stepGroupChanged=$stepGroupChanged"
            )

            // && binds tighter than ||, so the third condition is "no current binder and a
            // selected step". When none of these holds, no step entries are written and changed
            // stays false.
            if (stepGroupChanged || currentBinder?.assigneeChanged() == true
                || currentBinder == null && selectedStep != null
                || stepsChanged(transaction)
                || transaction.signingOrderChanged()
                || transaction.assigneeOptionsChanged()
            ) {
                // Each assignees entry becomes one entry. An empty id means a new step, a
                // non-null assignee means an update, and a null assignee with an id means the step
                // is deleted.
                for ((index, assignee) in assignees.withIndex()) {
                    // Each entry is built in a fresh JSON object; the update branch may skip one
                    // with continue, and then nothing is added for it.
                    val to = JSONObject()
                    if (TextUtils.isEmpty(assignee.id)) {
                        Log.d(TAG, "fillObjStepsRequest: add new assignee")

                        // add
                        val actions = JSONArray()
                        // Each action of the template copy is serialized with toJson, and the
                        // array is stored as a string in the "actions" field.
                        getActionTemplateCopy()?.actions?.let {
                            for (action in it) {
                                actions.put(action.toJson())
                            }
                        }

                        to.put("step_id", "new-step")
                        // Sequential entries at index 0, 1 and 2 get 100, 200 and 300, while every
                        // parallel entry gets 100. Read back, that gives signingOrder its single
                        // distinct order number.
                        to.put("order_number", if (isParallel) 100 else (index + 1) * 100)
                        if (assignee.assignee == null) Log.w(
                            TAG,
                            "fillObjStepsRequest: assignee at $index is invalid!"
                        )

                        to.put("assignee_user_id", assignee.assignee!!.userId)
                        to.put("actions", actions.toString())
                        to.put("step_group_id", groupId)
                    } else if (assignee.assignee != null) {
                        // An id that matches none of the transaction's steps is skipped with no
                        // entry written, so it does not set changed either.
                        val present = transaction.fetchSteps().firstOrNull { s -> s.id == assignee.id } != null
                        if (!present) {
                            Log.d(
                                TAG, "fillObjStepsRequest: " + assignee.id
                                        + " is removed, ignored to update it."
                            )
                            continue
                        } else {
                            Log.d(TAG, "fillObjStepsRequest: update existing assignee")
                        }

                        // update existing
                        to.put("step_id", assignee.id)
                        to.put("order_number", if (isParallel) 100 else (index + 1) * 100)
                        to.put("assignee_user_id", assignee.assignee!!.userId)
                        to.put("step_group_id", groupId)
                        // Subclasses may add action fields to the update entry here; the Boolean
                        // it returns is not used in this branch.
                        attachActionsRequest(transaction, to)
                    } else {
                        // remove existing
                        Log.d(TAG, "fillObjStepsRequest: remove assignee")

                        // An id with a null assignee becomes a deletion of that step.
                        to.put("step_id", assignee.id)
                        to.put("is_deleted", true)
                    }

                    steps.put(to)
                    // Any written entry, including a deletion, marks the request as changed.
                    changed = true
                }
            }
        } else {
            // Single-assignee mode: at most one step entry, built from the first selected assignee
            // and the first existing step. When currentBinder has no steps, the previous assignee
            // is taken as "".
            val to = JSONObject()
            // assignee is null when nothing was selected, and step is null when the transaction
            // has no steps; putting a null step_id removes that key in org.json.
            val assignee =
                if (assignees.size > 0) assignees[0].assignee else null
            val step =
                if (transaction.fetchSteps().isNullOrEmpty()) null else transaction.fetchSteps()[0]
            // The previous assignee is read from currentBinder, not from the transaction argument,
            // and is "" when there is no current binder or it has no steps.
            val oldAssignee = if (currentBinder?.fetchSteps()?.isNotEmpty() == true)
                currentBinder!!.fetchSteps()[0].assignee?.userId
            else
                ""
            Log.d(TAG, "fillObjStepsRequest: old assignee -> " + oldAssignee)

            var assigneeChanged = false
            try {
                to.put("step_id", step?.id)

                if (!TextUtils.equals(assignee?.userId, oldAssignee)) {
                    Log.d(TAG, "fillObjStepsRequest: assignee changed")
                    to.put("assignee_user_id", assignee?.userId ?: groupId)
                    assigneeChanged = true
                } else if (isFlowStep) {
                    assigneeChanged = transaction.isTemplate
                    to.put("assignee_user_id", assignee?.userId ?: groupId)
                } else {
                    assigneeChanged = false
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // attachActionsRequest sits on the left of ||, so it always runs and may add fields;
            // the entry is appended only when it or the assignee check reports a change.
            changed = attachActionsRequest(transaction, to) || assigneeChanged
            if (changed) steps.put(to)
        }
        Log.d(TAG, "fillObjStepsRequest: changed=$changed")

        // Attachment changes alone make the result true, even when no step entries were written.
        if (changed || attachmentsChanged) return true
        return false
    }

    /**
     * Adds the actions of a step to the request.
     *
     * @param transaction
     * @param step
     * @return true if steps were changed
     */
    @Throws(JSONException::class)
    open fun attachActionsRequest(
        transaction: BinderTransaction,
        step: JSONObject
    ): Boolean {
        // By default this adds nothing to the entry and reports no change, so only assignee
        // changes count in single-assignee mode.
        Log.d(TAG, "fillObjStepActionsRequest: ")
        return false
    }

    /**
     * With the default false, custom data is sent as null by updateBaseObj and
     * doUpdateTempBaseObject, and contentChanged ignores it.
     */
    open fun BinderTransaction.customDataChanged(): Boolean {
        return false
    }

    /**
     * The custom data written to the transaction when customDataChanged says it changed; by
     * default the action config's.
     */
    open fun getCustomData(): String {
        return actionConfig.customData ?: ""
    }

    /**
     * Defaults to no change; it feeds contentChanged and the gate that decides whether
     * fillObjStepsRequest writes step entries.
     */
    open fun stepsChanged(transaction: BinderTransaction): Boolean {
        return false
    }

    /**
     * True when any step is complete; commitToBinder then reopens the transaction after the
     * update, whether or not assignees changed.
     */
    private fun hasFinishedSteps(t: BinderTransaction): Boolean {
        Log.d(TAG, "hasFinishedSteps: ")

        for (s in t.fetchSteps()) {
            if (s.isComplete) return true
        }
        return false
    }

    /**
     * Wraps the callback upload in a suspend call that resumes once, with true on success or false
     * on any error, so callers get a result rather than an exception for API errors.
     */
    internal suspend fun attachResource(transaction: BinderTransaction, resource: TxnResource): Boolean =
        suspendCoroutine { continuation ->
            val interactor = TransactionFeedInteractor()
            interactor.attach(transaction, null)
            interactor.uploadResource(resource, object : ResultListener<Void> {
                override fun onSuccess(response: Void?) {
                    continuation.resume(true)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    continuation.resume(false)
                }
            })
        }

    // only for actions which support multiple assignees
    open fun BinderTransaction.signingOrderChanged(): Boolean {
        Log.d(
            TAG,
            "signingOrderChanged: isSupportMultiAssignees=" + isFlowEnabledState
        )

        // The stored signing order is compared with the one derived from this transaction's steps;
        // without flows it never reports a change.
        if (isFlowEnabledState) {
            Log.d(
                TAG, "signingOrderChanged: stepOrders=" + signingOrder(this)
                        + ", new signing order: " + actionConfig.signingOrder
            )
            return actionConfig.signingOrder != signingOrder(this)
        }
        return false
    }

    /**
     * New-binder commit: create in tempBinder, upload pending files, then copy to
     * targetBinder. COMMITTED is set only after the reminder update at the very end.
     */
    override fun commitToNewBinder() {
        Log.d(TAG, "createAction: ")

        val interactor = TransactionInteractor()
        interactor.setBinder(tempBinder)
        interactor.createTransaction(actionConfig, object : ResultListener<BinderTransaction> {
            override fun onSuccess(response: BinderTransaction?) {
                Log.d(TAG, "createTransaction: success")
                // Runs the file upload and copy to targetBinder inside viewModelScope once the
                // transaction exists in tempBinder.
                viewModelScope.launch { copyTransaction(interactor, response) }
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "onError: errorCode=$errorCode, message=$message")
                commitStateLiveData.setValue(CommitStatus.FAILED)

                uploadFailureLiveData.setValue(ActionCommitError(errorCode, message))
            }
        })
    }

    /**
     * With no uploaded files the copy starts at once. Otherwise each uploaded file is first
     * attached to the new transaction in tempBinder, and the copy starts only after that chain
     * calls back, so transaction must be non-null there.
     */
    private fun copyTransaction(interactor: TransactionInteractor, transaction: BinderTransaction?) {
        Log.d(TAG, "copyTransaction: ")
        if (uploadedFilesMap.isEmpty()) {
            copyTransactionTo(interactor, transaction, this)
        } else {
            interactor.createReferenceChain(
                tempBinder,
                transaction!!,
                uploadedFilesMap.values.iterator()
            ) { copyTransactionTo(interactor, transaction, this) }
        }
    }

    /**
     * Clears the state of the step being created (the cached step, its index and order number)
     * back to the values the view model starts with.
     */
    internal fun resetCurrentStep() {
        cachedStep = null
        cachedStepIndex = 0
        cachedOrderNumber = 0f
    }

    internal fun copyTransactionTo(
        interactor: FeedSyncInteractor,
        transaction: BinderTransaction?,
        viewModel: TransactionViewModel
    ) {
        // The copy needs targetBinder to be non-null and passes only assignees that have a user.
        // COMMITTED is posted only after the reminder update; a reminder failure posts FAILED even
        // though the copy already exists.
        interactor.createTransaction(
            transaction!!,
            viewModel.targetBinder!!,
            viewModel.assignees.filter { a -> a.assignee != null }.map { a -> a.assignee },
            true,
            object : ResultListener<BinderTransaction> {
                override fun onSuccess(response: BinderTransaction?) {
                    Log.d(TAG, "copyTransactionTo: success")
                    viewModel.updateReminderTime(response!!) {
                        viewModel.commitStateLiveData.setValue(CommitStatus.COMMITTED)
                    }
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(TAG, "onError: errorCode=$errorCode, message=$message")
                    viewModel.commitStateLiveData.setValue(CommitStatus.FAILED)
                    viewModel.uploadFailureLiveData.setValue(ActionCommitError(errorCode, message))
                }
            })
    }

    override fun commitToStep() {
        // Creates the workflow, obtains a view token for tempBinder, then adds the step. An empty
        // token fails the commit with code 500 before anything is added.
        fun addStep(template: BinderTransaction) {
            viewModelScope.launch {
                createWorkflow()
                val viewToken = generateTempBinderViewToken()
                if (TextUtils.isEmpty(viewToken)) {
                    commitStateLiveData.setValue(CommitStatus.FAILED)
                    uploadFailureLiveData.setValue(ActionCommitError(500, "invalid view token"))
                    return@launch
                }
                // Only after a successful add is the template use counted. Keeping the temp binder when
                // the view model is cleared avoids deleting what the new step now uses.
                if (addFlowStep(template, viewToken!!)) {
                    sourceObject?.let { BoardMeetUtil.increaseContentUseCount(it, null) }
                    deleteTempBinderAtLast = false
                }
            }
        }

        Log.d(TAG, "createActionAsFlowStep: will be added around " + selectedStep)

        val interactor = TransactionInteractor()
        interactor.setBinder(tempBinder)

        // Two paths: with a template in sourceObject, its copy in tempBinder is updated with
        // status 10 and then added as a step. Without one, a new transaction is created in
        // tempBinder and copied through copyTransaction.
        if (sourceObject != null) {
            Log.d(TAG, "createActionAsFlowStep: create from content library")

            val targetObjectCopy = sourceObject
            if (targetObjectCopy != null) {
                val interactor2 = TransactionFeedInteractor()
                interactor2.attach(targetObjectCopy, null)
                updateTempBaseObject(
                    targetObjectCopy,
                    interactor2,
                    10,
                    object : ResultListener<Boolean> {
                        override fun onSuccess(changed: Boolean?) {
                            Log.d(TAG, "updateTempBaseObject: success")
                            // The invite request is sent before the step is added, and only after
                            // the temp copy updated successfully.
                            sendInviteRequest()
                            addStep(targetObjectCopy)
                        }

                        override fun onError2(errorCode: Int, message: String?) {
                            Log.e(
                                TAG,
                                "updateTempBaseObject: errorCode=" + errorCode + ", message=" + message
                            )
                            commitStateLiveData.setValue(CommitStatus.FAILED)
                            uploadFailureLiveData.setValue(ActionCommitError(errorCode, message))
                        }
                    })
            }

            if (sourceObject == null) {
                Log.w(
                    TAG,
                    "createActionAsFlowStep: template is not ready."
                )
            }
        } else {
            Log.d(TAG, "createActionAsFlowStep: create new")

            interactor.createTransaction(
                actionConfig,
                true,
                object : ResultListener<BinderTransaction> {
                    override fun onSuccess(response: BinderTransaction?) {
                        Log.d(TAG, "createTransaction: success")

                        viewModelScope.launch {
                            copyTransaction(interactor, response)
                        }
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        Log.e(
                            TAG, "createTransaction: errorCode=" + errorCode
                                    + ", message=" + message
                        )

                        commitStateLiveData.setValue(CommitStatus.FAILED)

                        uploadFailureLiveData.setValue(ActionCommitError(errorCode, message))
                    }
                })
        }
    }

    override fun commitToBinder() {
        Log.d(TAG, "editAction: ")

        val transaction = currentBinder!!

        // When nothing differs from the server object, only a binder-step change triggers a flow
        // step update; otherwise COMMITTED is posted with no request sent.
        val contentChanged = contentChanged(transaction)
        if (!contentChanged) {
            if (isBinderStepChanged) {
                updateFlowStep(null, null, 0L, FlowTemplate())
            } else {
                Log.w(TAG, "editAction: no content changed!")
                commitStateLiveData.setValue(CommitStatus.COMMITTED)
            }
            return
        }

        val interactor = TransactionFeedInteractor()
        interactor.attach(currentBinder, null)

        // A mocked step is edited either through its real base object, when the workflow step
        // already has a non-mock BinderTransaction as base object, or else through its temp copy
        // in sourceObject with status 0.
        if (transaction.isMock) {
            Log.d(TAG, "editAction: editing not-started flow step...")
            val wfStep = transaction.workflowStep

            if (wfStep != null) {
                val baseObject = wfStep.baseObject
                if (baseObject != null && !baseObject.isMock) {
                    val change = wfStep.baseObject as? BinderTransaction
                    if (change != null) {
                        Log.d(TAG, "editAction: base object became in-progress.")

                        // convert time to evening of the day
                        actionConfig.expirationDate = getEveningTimestamp(actionConfig.expirationDate)
                        // The reminder time is taken from the server object and replaces the one
                        // in the config before the update is sent.
                        actionConfig.reminderTime = change.myReminderTime

                        val changeInteractor = TransactionFeedInteractor()
                        changeInteractor.attach(change, null)

                        // Finished steps force a reopen once the base update succeeds.
                        if (hasFinishedSteps(change)) {
                            Log.d(TAG, "editAction: editing finished step...")
                            updateBaseObject(change, changeInteractor) {
                                changeInteractor.reopenTransaction(null)
                            }
                        } else {
                            Log.d(TAG, "editAction: no finished step.")
                            updateBaseObject(change, changeInteractor)
                        }
                        return
                    }
                }
            }

            Log.d(
                TAG, "editAction: sourceObject="
                        + sourceObject.toString()
            )

            // When sourceObject is null, no update is started and no commit state is posted in
            // this branch.
            val copy = sourceObject
            if (copy != null) {
                val copyInteractor = TransactionFeedInteractor()
                copyInteractor.attach(copy, null)
                updateTempBaseObject(
                    copy,
                    copyInteractor,
                    0,
                    object : ResultListener<Boolean> {
                        override fun onSuccess(changed: Boolean?) {
                            Log.d(
                                TAG, "updateTempBaseObject: changed="
                                        + changed
                            )

                            // A true result from the temp update keeps tempBinder for the flow
                            // step and pushes the step update; false or null just posts COMMITTED.
                            if (changed == true) {
                                deleteTempBinderAtLast = false

                                viewModelScope.launch {
                                    updateFlowStep(null, null, 0L, FlowTemplate())
                                }
                            } else {
                                Log.d(TAG, "updateTempBaseObject: do nothing")
                                commitStateLiveData.setValue(CommitStatus.COMMITTED)
                            }
                        }

                        override fun onError2(errorCode: Int, message: String?) {
                            Log.e(
                                TAG, "updateTempBaseObject: errorCode=" + errorCode
                                        + ", message=" + message
                            )

                            commitStateLiveData.setValue(CommitStatus.FAILED)
                            uploadFailureLiveData.setValue(ActionCommitError(errorCode, message))
                        }
                    })
            }
        } else {
            Log.d(TAG, "editAction: editing base object...")

            val baseInteractor = TransactionFeedInteractor()
            baseInteractor.attach(transaction, null)

            // With finished steps the object is always reopened after updating; otherwise it is
            // reopened only when hasAssigneeChanges says so, using the interactor attached to
            // currentBinder.
            if (hasFinishedSteps(transaction)) {
                Log.d(TAG, "editAction: editing finished step...")
                updateBaseObject(transaction, baseInteractor) {
                    baseInteractor.reopenTransaction(null)
                }
            } else {
                val shouldReopen = hasAssigneeChanges(transaction)
                Log.d(TAG, "editAction: shouldReopen=$shouldReopen")

                updateBaseObject(transaction, interactor) {
                    if (shouldReopen) {
                        interactor.reopenTransaction(null)
                    }
                }
            }
        }
    }

    /**
     * Guards run in this order: a deleted object fails with 404, and a completed object or status
     * 40 fails with 409. Type 30 then skips attachment syncing. Every other type syncs attachments
     * against uploadedFilesMap before finishUpdate.
     */
    private fun updateBaseObject(
        transaction: BinderTransaction,
        interactor: FeedInteractor,
        callback: (() -> Unit)? = null
    ) {
        if (transaction.isDeleted) {
            Log.d(TAG, "updateBaseObject: action deleted.")

            commitStateLiveData.setValue(CommitStatus.FAILED)
            uploadFailureLiveData.setValue(ActionCommitError(404, "Action was deleted"))
            return
        }

        if (transaction.isCompleted || transaction.status == 40) {
            Log.d(TAG, "updateBaseObject: action completed or declined.")

            commitStateLiveData.setValue(CommitStatus.FAILED)
            uploadFailureLiveData.setValue(
                ActionCommitError(
                    409,
                    "Unable to save changes"
                )
            )
            return
        }

        if (transaction.type == 30) {
            val oldAssignees = transaction.fetchSteps().map { step -> step.assignee?.userId }

            val newAssignees = assignees
                .filter { a -> a.assignee != null }
                .map { a -> a.assignee!!.userId }

            // Only the first assignee is compared. When it differs, the old first assignee's type
            // 0 references are deleted before the update continues.
            if (!oldAssignees.isEmpty() && !newAssignees.isEmpty() && oldAssignees[0] != newAssignees[0]) {
                Log.d(TAG, "updateBaseObject: uploader has been changed.")

                // first assignee is uploader
                val uploader = transaction.fetchSteps()[0].assignee

                // This call is not awaited, so finishUpdate starts without waiting for the
                // deletion result.
                removeUploaderFiles(transaction, uploader, interactor)
            }

            finishUpdate(
                this@TransactionViewModel,
                transaction,
                interactor,
                callback
            )
            return
        }

        Log.d(TAG, "updateBaseObject: checking attachments...")
        // Starts as every uploaded file and loses those already on the server. Example: uploaded
        // F1, F2 with server files F1, F3 gives createReferences for F3's reference, F1 dropped
        // from the added set, and F2 left to upload.
        val addedFiles = uploadedFilesMap.toMutableMap()

        val references = transaction.transactionReferences
        for (reference in references) {
            for (f in reference.fetchReferenceFiles()) {
                val serverFile = uploadedFilesMap.map { it.value }.firstOrNull { appFile -> appFile == f }
                if (serverFile == null) {
                    // remove files from server
                    transaction.createReferences(
                        targetBinder!!,
                        listOf(reference), null
                    )
                    Log.d(TAG, "updateBaseObject: one attachment deleted!")
                } else {
                    // remove files from added list for server
                    addedFiles.values.removeIfCompatible { appFile -> appFile == serverFile }
                }
            }
        }

        if (addedFiles.isNotEmpty()) {
            Log.d(
                TAG, "updateBaseObject: " + addedFiles.size
                        + " attachments added!"
            )

            val interactor2 = TransactionInteractor()
            interactor2.setBinder(tempBinder)

            // The remaining files are chained into targetBinder, which must be set, and
            // finishUpdate runs only after the chain completes.
            interactor2.createReferenceChain(
                targetBinder!!,
                transaction,
                addedFiles.values.iterator()
            ) { finishUpdate(this@TransactionViewModel, transaction, interactor, callback) }
        } else {
            Log.d(TAG, "updateBaseObject: no new files added!")

            finishUpdate(
                this@TransactionViewModel,
                transaction,
                interactor,
                callback
            )
        }
    }

    private fun removeUploaderFiles(
        transaction: BinderTransaction,
        oldAssignee: UserProfile,
        interactor: FeedInteractor
    ) {
        // Only references of type 0 whose creator matches the old assignee are selected; when none
        // match, nothing is sent.
        val files = transaction.transactionReferences.filter { o ->
            o.type == 0 && TextUtils.equals(o.creator?.userId, oldAssignee.userId)
        }
        if (!files.isEmpty()) {
            Log.d(
                TAG,
                "removeUploaderFiles: delete attachments uploaded by " + oldAssignee.fullName
            )

            // remove files from server
            interactor.deleteReferences(files, null)
        }
    }

    /**
     * The transaction is reset before its base is updated; a reset failure posts FAILED and the
     * update never runs.
     */
    private fun finishUpdate(
        viewModel: TransactionViewModel,
        transaction: BinderTransaction,
        interactor: FeedInteractor,
        callback: (() -> Unit)?
    ) {
        viewModel.viewModelScope.launch {
            reset(transaction, interactor, viewModel) {
                updateBaseObj(viewModel, transaction, interactor, callback)
            }
        }
    }

    internal fun updateBaseObj(
        viewModel: TransactionViewModel,
        transaction: BinderTransaction,
        interactor: FeedInteractor,
        callback: (() -> Unit)?
    ) {
        // The due date is compared by calendar day, so moving the time within the same day is
        // neither sent nor counted as a change by contentChanged.
        val dueDateChanged = !DateFormatter.isSameDay(viewModel.actionConfig.expirationDate, transaction.expirationDate)
        Log.d(TAG, "updateBaseObject: dueDateChanged=" + dueDateChanged)

        // Only changed fields are sent: null for an unchanged title, description or custom data,
        // and -1 for an unchanged due day. Steps are filled through fillObjStepsRequest with
        // attachmentsChanged left false.
        interactor.updateTransactionBase(
            if (!TextUtils.equals(
                    viewModel.actionConfig.title,
                    transaction.title
                )
            ) viewModel.actionConfig.title else null,
            if (!TextUtils.equals(
                    viewModel.actionConfig.description,
                    transaction.subTitle
                )
            ) viewModel.actionConfig.description else null,
            if (dueDateChanged) viewModel.actionConfig.expirationDate else -1L,
            if (with(viewModel) { transaction.customDataChanged() }) viewModel.getCustomData() else null,
            { t, steps, stepGroups ->
                fillStepsRequestCallback(
                    viewModel,
                    t,
                    steps,
                    stepGroups
                )
            }, true,
            object : ResultListener<Boolean> {
                // After the reminder update the caller's callback runs, for example a reopen, and
                // COMMITTED is posted after it.
                override fun onSuccess(result: Boolean) {
                    Log.d(TAG, "updateBaseObj: result=" + result)
                    viewModel.updateReminderTime(transaction) {
                        callback?.invoke()
                        viewModel.commitStateLiveData.setValue(CommitStatus.COMMITTED)
                    }
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(
                        TAG,
                        "updateBaseObj: errorCode=" + errorCode + ", message=" + message
                    )
                    viewModel.commitStateLiveData.setValue(CommitStatus.FAILED)
                    viewModel.uploadFailureLiveData.setValue(ActionCommitError(errorCode, message))
                }
            })
    }

    private fun updateReminderTime(objectCopy: BinderTransaction, callback: () -> Unit) {
        // Without assignee support the reminder is not sent and the callback runs synchronously.
        if (!shouldShowAssignees()) {
            callback()
            return
        }

        val interactor2 = TransactionFeedInteractor()
        interactor2.attach(objectCopy, null)
        interactor2.setReminderTime(
            actionConfig.reminderTime,
            object : ResultListener<Void> {
                override fun onSuccess(response: Void?) {
                    callback()
                }

                override fun onError2(errorCode: Int, message: String?) {
                    commitStateLiveData.setValue(CommitStatus.FAILED)
                    uploadFailureLiveData.setValue(ActionCommitError(errorCode, message))
                }
            }
        )
    }

    /**
     * Same attachment sync as updateBaseObject, but the references go to tempBinder and the result
     * is remembered in attachmentsChanged. That flag is passed to fillObjStepsRequest, so an
     * attachment-only edit still reports a change. status is passed straight through to
     * updateBaseObj.
     */
    private fun updateTempBaseObject(
        transaction: BinderTransaction,
        interactor: FeedInteractor,
        status: Int,
        listener: ResultListener<Boolean>
    ) {
        Log.d(TAG, "updateTempBaseObject: status=$status")

        var attachmentsChanged = false

        Log.d(TAG, "updateTempBaseObject: checking attachments...")

        val addedFiles = uploadedFilesMap.toMutableMap()

        val references = transaction.transactionReferences
        for (reference in references) {
            for (f2 in reference.fetchReferenceFiles()) {
                val serverFile = uploadedFilesMap.map { it.value }.firstOrNull { appFile -> appFile == f2 }
                if (serverFile == null) {
                    // remove files from server
                    transaction.createReferences(tempBinder, listOf(reference), null)
                    Log.d(TAG, "updateTempBaseObject: one attachment deleted!")
                    attachmentsChanged = true
                } else {
                    // remove files from added list for server
                    addedFiles.values.removeIfCompatible { appFile -> appFile == serverFile }
                }
            }
        }

        if (addedFiles.isNotEmpty()) {
            Log.d(TAG, "updateTempBaseObject: attachments added!")
            attachmentsChanged = true
            val interactor2 = TransactionInteractor()
            interactor2.setBinder(tempBinder)
            interactor2.createReferenceChain(
                tempBinder,
                transaction,
                addedFiles.values.iterator()
            ) {
                doUpdateTempBaseObject(
                    this@TransactionViewModel,
                    transaction,
                    interactor,
                    status,
                    listener,
                    attachmentsChanged
                )
            }
        } else {
            Log.d(TAG, "updateTempBaseObject: no new files added!")

            doUpdateTempBaseObject(
                this@TransactionViewModel,
                transaction,
                interactor,
                status,
                listener,
                attachmentsChanged
            )
        }
    }

    private fun doUpdateTempBaseObject(
        viewModel: TransactionViewModel,
        transaction: BinderTransaction,
        interactor: FeedInteractor,
        status: Int,
        listener: ResultListener<Boolean>,
        changed: Boolean
    ) {
        // The old due date comes from currentBinder when one is set, and otherwise from the
        // transaction itself; the comparison below is exact, not by calendar day.
        val oldExpiryDate = if (viewModel.currentBinder != null) {
            viewModel.currentBinder!!.expirationDate
        } else {
            transaction.expirationDate
        }
        Log.d(TAG, "updateTempBaseObject: oldExpiryDate=$oldExpiryDate")

        interactor.updateBaseObj(
            if (!TextUtils.equals(
                    viewModel.actionConfig.title,
                    transaction.title
                )
            ) viewModel.actionConfig.title else null,
            if (!TextUtils.equals(
                    viewModel.actionConfig.description,
                    transaction.subTitle
                )
            ) viewModel.actionConfig.description else null,
            if (viewModel.actionConfig.expirationDate != oldExpiryDate) viewModel.actionConfig.expirationDate else -1L,
            status,
            if (with(viewModel) { transaction.customDataChanged() }) viewModel.getCustomData() else null,
            { t, steps, stepGroups ->
                viewModel.fillStepsCallback(
                    t,
                    steps,
                    stepGroups,
                    changed
                )
            }, false,
            listener
        )
    }

    /**
     * Adapter for updateBaseObj's step-filling lambda, which always passes attachmentsChanged as
     * false.
     */
    private fun fillStepsRequestCallback(
        transactionViewModel: TransactionViewModel,
        transaction: BinderTransaction,
        steps: JSONArray,
        stepGroups: JSONArray
    ): Boolean {
        return transactionViewModel.fillObjStepsRequest(transaction, steps, stepGroups)
    }

    /**
     * Adapter for doUpdateTempBaseObject that forwards the attachment flag computed in
     * updateTempBaseObject.
     */
    private fun fillStepsCallback(
        transaction: BinderTransaction,
        steps: JSONArray,
        stepGroups: JSONArray,
        changed: Boolean
    ): Boolean {
        return fillObjStepsRequest(transaction, steps, stepGroups, changed)
    }

    internal fun updateFlowStep(
        title: String?, description: String?,
        dueDate: Long, flowTemplate: FlowTemplate
    ) {
        val interactor = TransactionFeedInteractor()
        interactor.attach(currentBinder, null)

        // flowEnabled is sent only when the binder step itself changed, and null otherwise. On
        // success a BusEvent with code 230 is posted before COMMITTED.
        interactor.updateFlowStep(
            title, description, dueDate,
            if (isBinderStepChanged) flowEnabled else null, flowTemplate,
            object : ResultListener<Void> {
                override fun onSuccess(response: Void?) {
                    Log.d(TAG, "updateFlowStep: ")

                    val wfEdit = BusEvent(230)
                    EventBus.getDefault().post(wfEdit)

                    commitStateLiveData.setValue(CommitStatus.COMMITTED)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(
                        TAG,
                        "updateFlowStep: errorCode=" + errorCode + ", message=" + message
                    )
                    commitStateLiveData.setValue(CommitStatus.FAILED)

                    uploadFailureLiveData.setValue(ActionCommitError(errorCode, message))
                }
            })
    }

    private fun reset(
        transaction: BinderTransaction,
        interactor: FeedInteractor,
        viewModel: TransactionViewModel,
        callback: (() -> Unit)?
    ) {
        // Type 75 skips the server reset and continues straight to the callback.
        if (transaction.type == 75) {
            callback?.invoke()
            return
        }

        interactor.resetTransaction(object : ResultListener<Void> {
            override fun onSuccess(response: Void?) {
                Log.d(TAG, "reset: success")
                callback?.invoke()
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "reset: errorCode=" + errorCode + ", message=" + message)

                viewModel.commitStateLiveData.setValue(CommitStatus.FAILED)

                viewModel.uploadFailureLiveData.setValue(ActionCommitError(errorCode, message))
            }
        })
    }

    /**
     * Type 75 never reports an assignee change. Otherwise the ordered lists are compared: A, B
     * against B, A differs, and a step without an assignee stays in the old list as null while the
     * new list drops null entries.
     */
    open fun BinderTransaction.assigneeChanged(): Boolean {
        Log.d(
            TAG, "assigneeChanged: isSupportMultiAssignees="
                    + isFlowEnabledState
        )

        if (this.type == 75) {
            return false
        }

        val oldAssignees = this.fetchSteps().map { step -> step.assignee?.userId }
        val newAssignees = assignees
            .filter { a -> a.assignee != null }
            .map { a -> a.assignee!!.userId }
        return oldAssignees != newAssignees
    }

    /**
     * True when any step group's completion type differs from getCompletionType; no groups, or
     * flows disabled, gives false.
     */
    open fun BinderTransaction.assigneeOptionsChanged(): Boolean {
        if (isFlowEnabledState) {
            for (sg in this.stepGroups) {
                if (sg.completionType != getCompletionType()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Type 30 never reports attachment changes. Otherwise a server file missing from
     * uploadedFilesMap counts as a deletion, and an uploaded file not on the server counts as an
     * addition.
     */
    private fun attachmentsChanged(t: BinderTransaction): Boolean {
        if (t.type == 30) {
            return false
        }

        var attachmentsChanged = false

        val addedFiles = uploadedFilesMap.toMutableMap()

        val references = t.transactionReferences
        for (reference in references) {
            for (f2 in reference.fetchReferenceFiles()) {
                val serverFile = uploadedFilesMap.map { it.value }.firstOrNull { appFile -> appFile == f2 }
                if (serverFile == null) {
                    Log.d(TAG, "attachmentsChanged: one attachment deleted!")
                    attachmentsChanged = true
                } else {
                    // remove files from added list for server
                    addedFiles.values.removeIfCompatible { appFile -> appFile == serverFile }
                }
            }
        }

        if (addedFiles.isNotEmpty()) {
            Log.d(TAG, "attachmentsChanged: attachments added!")
            attachmentsChanged = true
        }
        return attachmentsChanged
    }

    /**
     * Each check adds to one flag, so all the logs are written. Attachment and assignee-option
     * changes return true at once. For a mock, those two are checked against sourceObject, while
     * title, dates and assignees are checked against the mock itself.
     */
    private fun contentChanged(t: BinderTransaction): Boolean {
        var contentChanged: Boolean = false

        if (!TextUtils.equals(
                actionConfig.title,
                t.title
            )
        ) {
            Log.d(TAG, "contentChanged: title changed")
            contentChanged = true
        }
        if (!TextUtils.equals(
                actionConfig.description,
                t.subTitle
            )
        ) {
            Log.d(TAG, "contentChanged: description changed")
            contentChanged = true
        }

        if (!DateFormatter.isSameDay(actionConfig.expirationDate, t.expirationDate)) {
            Log.d(TAG, "contentChanged: due date changed")
            contentChanged = true
        }

        if (stepsChanged(t)) {
            Log.d(TAG, "contentChanged: steps changed")
            contentChanged = true
        }

        if (t.assigneeChanged()) {
            Log.d(TAG, "contentChanged: assignee changed")
            contentChanged = true
        }

        if (t.signingOrderChanged()) {
            Log.d(TAG, "contentChanged: signing order changed")
            contentChanged = true
        }

        if (t.customDataChanged()) {
            Log.d(TAG, "contentChanged: custom data changed")
            contentChanged = true
        }

        // The reminder time is compared exactly, unlike the due date.
        if (actionConfig.reminderTime != t.myReminderTime) {
            Log.d(TAG, "contentChanged: reminderTime changed")
            contentChanged = true
        }

        if (t.isMock) {
            val template = sourceObject
            if (template != null && attachmentsChanged(template)) {
                Log.d(TAG, "contentChanged: attachments changed")
                contentChanged = true
            }

            val template1 = sourceObject
            if (template1 != null && template1.assigneeOptionsChanged()) {
                Log.d(TAG, "contentChanged: assignee options changed")
                return true
            }
        } else {
            if (attachmentsChanged(t)) {
                Log.d(TAG, "contentChanged: attachments changed")
                return true
            }

            if (t.assigneeOptionsChanged()) {
                Log.d(TAG, "contentChanged: assignee options changed")
                return true
            }
        }

        return contentChanged
    }

    companion object {
        const val TAG: String = "TransactionViewModel"
    }
}
