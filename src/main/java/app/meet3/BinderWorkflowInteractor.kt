/*
 * Sends workflow edit requests (steps, milestones, status, order numbers) through the binder SDK
 * from ServiceLocator, and keeps id-keyed caches of steps and milestones filled from two list
 * subscriptions. configure must run first, because every request takes its object id and item id
 * from the stored workflow. loadSteps and subscribeMilestones each register a progress listener
 * under a fresh request id. Full-list responses go to the handle*Response methods and the caller's
 * callback, while pushed changes go to the handle*Updates methods. Those methods edit the caches
 * and report added, changed and removed batches to the configured listeners. close leaves both
 * subscriptions.
 */
package app.meet3

import android.text.TextUtils
import api.json.ApiRequest
import api.json.JsonResponse
import api.json.JsonData
import app.model.BinderEntity
import app.model.BinderTransaction
import app.model.SignDocument
import app.model.UserProfile
import app.model.Workflow
import app.model.WorkflowMilestone
import app.model.WorkflowStep
import app.model.WorkflowTask
import app.sdk.BinderSdkApi
import com.belrazo.util.Log
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import session.ServiceLocator
import java.util.UUID

/**
 * Holds the state of one workflow at a time, and all instance state lives in the fields below, so
 * separate instances do not share caches or subscriptions.
 */
class BinderWorkflowInteractor : StepController {

    /**
     * Null until configure is called; every request built before then carries null object and item
     * ids, and the milestones and steps getters return empty lists.
     */
    private var workflow: Workflow? = null
    /**
     * Receives step batches from handleStepsUpdates; when it is null, updates still change
     * stepsById but nobody is told.
     */
    private var stepsListener: StepListener? = null
    private var milestonesListener: ItemListListener? = null
    /**
     * Request id of the live steps subscription; a non-empty value marks a subscription that
     * cancelStepsSubscription must leave.
     */
    private var stepsRequestId: String? = null
    private var milestonesRequestId: String? = null
    /**
     * Resolved on first use rather than at construction, so ServiceLocator only has to supply the
     * SDK by the time a request or subscription is made.
     */
    private val mBinderSdk by lazy { ServiceLocator.getBinderSdk() }
    /**
     * LinkedHashMap keeps first-insertion order, so lists handed to callbacks follow the order ids
     * first arrived, and replacing an existing id keeps its original slot.
     */
    private val stepsById: MutableMap<String, WorkflowStep> = LinkedHashMap()
    private val milestonesById: MutableMap<String, WorkflowMilestone> = LinkedHashMap()

    companion object {

        // These companion handlers turn a response into exactly one callback call, success or
        // error; reqId is passed in but not read, and a null callback makes the result go nowhere.
        private fun handleAddFlowStepResult(
            callback: ResultListener<Void?>?,
            resp: JsonResponse,
            reqId: String
        ) {
            Log.d("BinderWorkflowInteractor", "addFlowStepAfter: resp={}", resp)
            if (resp.isSuccess) {
                callback?.onSuccess(null)
            } else {
                callback?.onError2(resp.errorCode, resp.errorDescription)
            }
        }

        private fun handleRemoveMilestoneResult(
            callback: ResultListener<Void?>?,
            resp: JsonResponse,
            reqId: String
        ) {
            if (resp.status == JsonResponse.ResponseStatus.SUCCESS) {
                callback?.onSuccess(null)
            } else {
                callback?.onError2(resp.errorCode, resp.errorDescription)
            }
        }

        private fun handleUpdateMilestoneResult(
            callback: ResultListener<Void?>?,
            resp: JsonResponse,
            reqId: String
        ) {
            Log.d("BinderWorkflowInteractor", "updateMilestone: resp={}", resp)
            if (resp.isSuccess) {
                callback?.onSuccess(null)
            } else {
                callback?.onError2(resp.errorCode, resp.errorDescription)
            }
        }

        private fun handleRemoveStepResult(
            callback: ResultListener<Void?>?,
            resp: JsonResponse,
            reqId: String
        ) {
            if (resp.status == JsonResponse.ResponseStatus.SUCCESS) {
                callback?.onSuccess(null)
            } else {
                callback?.onError2(resp.errorCode, resp.errorDescription)
            }
        }

        // Each step gets the previous order number plus 100
        private fun appendStepOrderNumber(
            fullSteps: Ref.FloatRef,
            jsonList: JSONArray,
            step: BinderEntity
        ) {
            // Example: starting from 1000, three calls yield 1100, 1200 and 1300, because each
            // call writes the new value back into the shared FloatRef before the next call reads
            // it.
            val orderNum: Float = fullSteps.element + 100
            fullSteps.element = orderNum
            val obj = JSONObject()
            obj.put("step_id", step.id)
            // The order number goes out as the Float's string form, such as "1100.0", not as a
            // JSON number.
            obj.put("order_number", fullSteps.element.toString())
            jsonList.put(obj)
        }

        // The dispatch helpers let the anonymous listener objects reach the private instance
        // handlers through an explicit reference to the interactor.
        private fun dispatchStepsResponse(
            ref: BinderWorkflowInteractor,
            resp: JsonResponse?,
            callback: ResultListener<List<WorkflowStep?>?>?
        ) {
            ref.handleStepsResponse(resp, callback)
        }

        private fun handleUpdateFlowStatusResult(
            onSuccess: (() -> Unit)?,
            onFailure: ((Int, String) -> Unit)?,
            resp: JsonResponse,
            reqId: String
        ) {
            if (resp.status == JsonResponse.ResponseStatus.SUCCESS) {
                onSuccess?.invoke()
            } else {
                onFailure?.invoke(resp.errorCode, resp.errorDescription)
            }
        }

        private fun dispatchMilestonesUpdates(
            ref: BinderWorkflowInteractor,
            resp: JsonResponse?
        ) {
            ref.handleMilestonesUpdates(resp)
        }

        private fun handleBatchUpdateResult(
            onSuccess: (() -> Unit)?,
            onFailure: ((Int, String) -> Unit)?,
            resp: JsonResponse,
            reqId: String
        ) {
            if (resp.status == JsonResponse.ResponseStatus.SUCCESS) {
                onSuccess?.invoke()
            } else {
                onFailure?.invoke(resp.errorCode, resp.errorDescription)
            }
        }

        private fun dispatchMilestonesResponse(
            ref: BinderWorkflowInteractor,
            resp: JsonResponse?,
            callback: ResultListener<List<WorkflowMilestone?>?>?
        ) {
            ref.handleMilestonesResponse(resp, callback)
        }

        private fun handleCreateMilestoneResult(
            callback: ResultListener<Void?>?,
            resp: JsonResponse,
            reqId: String
        ) {
            Log.d("BinderWorkflowInteractor", "createMilestone: resp={}", resp)
            if (resp.isSuccess) {
                callback?.onSuccess(null)
            } else {
                callback?.onError2(resp.errorCode, resp.errorDescription)
            }
        }

        private fun dispatchStepsUpdates(
            ref: BinderWorkflowInteractor,
            resp: JsonResponse?
        ) {
            ref.handleStepsUpdates(resp)
        }
    }

    /**
     * The emptiness check makes a second call a no-op once the id has been cleared, so close and a
     * new subscribe can both call this safely in any order.
     */
    private fun cancelMilestonesSubscription() {
        if (!TextUtils.isEmpty(milestonesRequestId)) {
            mBinderSdk.leaveBinder(milestonesRequestId!!)
            milestonesRequestId = null
        }
    }

    private fun cancelStepsSubscription() {
        if (!TextUtils.isEmpty(stepsRequestId)) {
            mBinderSdk.leaveBinder(stepsRequestId!!)
            stepsRequestId = null
        }
    }

    /**
     * Each milestone in the response is rebuilt from its id and replaces any cached entry with
     * that id. Ids missing from this response stay in the cache, so the callback gets every cached
     * milestone, not only this response's. A null response returns without calling the callback at
     * all.
     */
    private fun handleMilestonesResponse(resp: JsonResponse?, callback: ResultListener<List<WorkflowMilestone?>?>?) {
        if (resp == null) {
            Log.w("BinderWorkflowInteractor", "handleStepsResponse(), no response")
            return
        }
        // Identity comparison works here because enum constants are singletons.
        if (resp.getStatus() === JsonResponse.ResponseStatus.SUCCESS) {
            val dataList: List<JsonData>? = resp.getData().getObjectList("milestones")
            if (dataList != null) {
                for (data in dataList) {
                    val id = data.getString("id")
                    val milestone = WorkflowMilestone(workflow?.objectId, id)
                    milestonesById[id] = milestone
                }
            }
            if (callback != null) {
                // Copying into a new ArrayList keeps later cache edits out of the list the caller
                // holds.
                callback.onSuccess(ArrayList<WorkflowMilestone>(milestonesById.values))
            }
        } else if (callback != null) {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription())
        }
    }

    /**
     * Applies one batch of pushed changes. Non-success responses are dropped silently. ADD reuses
     * a cached object when the id is already known, UPDATE of an unknown id is ignored, DELETE of
     * an unknown id reports nothing, and any other operation value is skipped. Example: ADD a,
     * UPDATE b (uncached), DELETE c (cached) yields added [a], changed [], removed [c].
     */
    private fun handleMilestonesUpdates(resp: JsonResponse?) {
        if (resp == null) {
            Log.w("BinderWorkflowInteractor", "handleMilestonesUpdates(), no response")
            return
        }
        Log.d("BinderWorkflowInteractor", "handleMilestonesUpdates: $resp")
        if (resp.getStatus() !== JsonResponse.ResponseStatus.SUCCESS) {
            return
        }
        val added: MutableList<WorkflowMilestone> = ArrayList<WorkflowMilestone>()
        val changed: MutableList<WorkflowMilestone> = ArrayList<WorkflowMilestone>()
        val removed: MutableList<WorkflowMilestone> = ArrayList<WorkflowMilestone>()
        val dataList: List<JsonData>? = resp.getData().getObjectList("milestones")
        if (dataList != null) {
            for (data in dataList) {
                val id = data.getString("id")
                val operation: String? = data.getString("operation")
                if ("ADD" == operation) {
                    var milestone = milestonesById[id]
                    if (milestone == null) {
                        milestone = WorkflowMilestone(workflow?.objectId, id)
                        milestonesById[id] = milestone
                    }
                    added.add(milestone)
                } else if ("UPDATE" == operation) {
                    val milestone = milestonesById[id]
                    if (milestone != null) {
                        changed.add(milestone)
                    }
                } else if ("DELETE" == operation) {
                    val milestone = milestonesById.remove(id)
                    if (milestone != null) {
                        removed.add(milestone)
                    }
                }
            }
            // The listener is only called after the whole batch has been applied to the cache,
            // with one call per non-empty list.
            if (!added.isEmpty()) {
                milestonesListener?.onItemsChanged(added)
            }
            if (!changed.isEmpty()) {
                milestonesListener?.onItemsRemoved(changed)
            }
            if (!removed.isEmpty()) {
                milestonesListener?.onItemsAdded(removed)
            }
        }
    }

    /**
     * Works like handleMilestonesResponse but reads the "steps" array into stepsById. The callback
     * receives all cached steps in first-arrival order.
     */
    private fun handleStepsResponse(resp: JsonResponse?, callback: ResultListener<List<WorkflowStep?>?>?) {
        if (resp == null) {
            Log.w("BinderWorkflowInteractor", "handleStepsResponse(), no response")
            return
        }
        if (resp.getStatus() === JsonResponse.ResponseStatus.SUCCESS) {
            val dataList: List<JsonData>? = resp.getData().getObjectList("steps")
            if (dataList != null) {
                for (data in dataList) {
                    val id = data.getString("id")
                    val step = WorkflowStep(workflow?.objectId, id)
                    stepsById[id] = step
                }
            }
            if (callback != null) {
                callback.onSuccess(ArrayList<WorkflowStep>(stepsById.values))
            }
        } else if (callback != null) {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription())
        }
    }

    /**
     * Works like handleMilestonesUpdates but for steps: the cache is edited first, then each
     * non-empty list goes to the matching stepsListener method in the order added, changed,
     * removed.
     */
    private fun handleStepsUpdates(resp: JsonResponse?) {
        if (resp == null) {
            Log.w("BinderWorkflowInteractor", "handleStepsUpdates(), no response")
            return
        }
        Log.d("BinderWorkflowInteractor", "handleStepsUpdates: $resp")
        if (resp.getStatus() !== JsonResponse.ResponseStatus.SUCCESS) {
            return
        }
        val added: MutableList<WorkflowStep> = ArrayList<WorkflowStep>()
        val changed: MutableList<WorkflowStep> = ArrayList<WorkflowStep>()
        val removed: MutableList<WorkflowStep> = ArrayList<WorkflowStep>()
        val dataList: List<JsonData>? = resp.getData().getObjectList("steps")
        if (dataList != null) {
            for (data in dataList) {
                val id = data.getString("id")
                val operation: String? = data.getString("operation")
                if ("ADD" == operation) {
                    var step = stepsById[id]
                    if (step == null) {
                        step = WorkflowStep(workflow?.objectId, id)
                        stepsById[id] = step
                    }
                    added.add(step)
                } else if ("UPDATE" == operation) {
                    val step = stepsById[id]
                    if (step != null) {
                        changed.add(step)
                    }
                } else if ("DELETE" == operation) {
                    val step = stepsById.remove(id)
                    if (step != null) {
                        removed.add(step)
                    }
                }
            }
            if (!added.isEmpty()) {
                stepsListener?.onStepsAdded(added)
            }
            if (!changed.isEmpty()) {
                stepsListener?.onStepsChanged(changed)
            }
            if (!removed.isEmpty()) {
                stepsListener?.onStepsRemoved(removed)
            }
        }
    }

    /**
     * Sends a fire-and-forget delete for one milestone id under a fresh UUID. The cache is not
     * touched here; removal reaches milestonesById only through a pushed DELETE update.
     */
    fun removeMilestone(milestone: WorkflowMilestone, callback: ResultListener<Void?>?) {
        Log.d("BinderWorkflowInteractor", "removeMilestone: ")
        val req = ApiRequest("DELETE_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.putData("milestone_id", milestone.id)
        Log.i("BinderWorkflowInteractor", "removeMilestone(), req={}", req)
        mBinderSdk.sendRequest(req) { resp, reqId ->
            handleRemoveMilestoneResult(
                callback,
                resp,
                reqId
            )
        }
    }

    /**
     * Calling this again first leaves the previous milestones subscription, so at most one is
     * tracked. The listener is registered under the new id before the request carrying that id is
     * built and passed to the SDK. onProgress responses go to the full-list handler with this
     * callback, and onError responses go to the update handler.
     */
    fun subscribeMilestones(callback: ResultListener<List<WorkflowMilestone?>?>?) {
        Log.d("BinderWorkflowInteractor", "subscribeMilestones: ")
        cancelMilestonesSubscription()
        val req = ApiRequest("RETRIEVE_LIST")
        // The id must be assigned before loadBinder so that the listener and the request share it.
        milestonesRequestId = UUID.randomUUID().toString()
        mBinderSdk.loadBinder(milestonesRequestId, object : BinderSdkApi.ProgressListener {
            override fun onProgress(response: JsonResponse, requestId: String) {
                Log.d("BinderWorkflowInteractor", "subscribeSteps onExecute: $response")
                dispatchMilestonesResponse(
                    this@BinderWorkflowInteractor,
                    response,
                    callback
                )
            }

            // Later changes pushed for the subscription
            override fun onError(response: JsonResponse, requestId: String) {
                dispatchMilestonesUpdates(this@BinderWorkflowInteractor, response)
            }
        })
        req.setRequestId(milestonesRequestId)
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        // The subscribe flag together with the "property" value selects which list of the workflow
        // the RETRIEVE_LIST request targets.
        req.setSubscribe(true)
        req.putData("property", "milestones")
        Log.i("BinderWorkflowInteractor", "subscribeMilestones(), req={}", req)
        mBinderSdk.cancelRequest(req)
    }

    /**
     * Passes newStatus through unchecked. Unlike the other requests, the workflow id goes into the
     * data as "workflow_id" rather than as the item id. Exactly one of the two lambdas is invoked,
     * if it is non-null.
     */
    fun updateFlowStatus(
        newStatus: Int,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String) -> Unit)?
    ) {
        Log.d("BinderWorkflowInteractor", "updateFlowStatus: newStatus=$newStatus")
        val req = ApiRequest("UPDATE_WORKFLOW_STATUS")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.putData("workflow_id", workflow?.id)
        req.putData("workflow_status", newStatus)
        req.putOption("supress_feed", true)
        Log.i("BinderWorkflowInteractor", "updateStepOrderNumbers(), req={}", req)
        mBinderSdk.sendRequest(req) { resp, reqId ->
            handleUpdateFlowStatusResult(
                onSuccess,
                onFailure,
                resp,
                reqId
            )
        }
    }

    /**
     * Only fields that differ from the milestone's current values are put into the request, so if
     * neither changed the request carries just milestone_id. The != check is equals-based and
     * null-safe, so a null newTitle against a non-null name sends an explicit null.
     */
    fun updateMilestone(
        milestone: WorkflowMilestone,
        newTitle: String?,
        newDescription: String?,
        callback: ResultListener<Void?>?
    ) {
        Log.d("BinderWorkflowInteractor", "updateMilestone: newTitle=" + newTitle + ", newDescription=" + newDescription)
        val req = ApiRequest("UPDATE_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        if (milestone.name != newTitle) {
            Log.d("BinderWorkflowInteractor", "updateMilestone: name changed")
            req.putData("name", newTitle)
        }
        if (milestone.description != newDescription) {
            Log.d("BinderWorkflowInteractor", "updateMilestone: description changed")
            req.putData("description", newDescription)
        }
        req.putData("milestone_id", milestone.id)
        Log.d("BinderWorkflowInteractor", "updateMilestone: req={}", req)
        mBinderSdk.sendRequest(req) { resp, reqId ->
            handleUpdateMilestoneResult(
                callback,
                resp,
                reqId
            )
        }
    }

    /**
     * gap is the starting value, not the step between numbers: each step gets the previous value
     * plus 100, beginning from gap. The steps are numbered in list order, so the caller must pass
     * them already sorted. An empty list calls onSuccess at once without sending anything.
     */
    fun updateStepOrderNumbers(
        changedSteps: List<WorkflowStep>,
        gap: Float,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String) -> Unit)?
    ) {
        if (changedSteps.isEmpty()) {
            Log.w("BinderWorkflowInteractor", "updateStepOrderNumbers: empty step list, do nothing.")
            onSuccess?.invoke()
            return
        }
        val req = ApiRequest("BATCH_UPDATE_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        val jsonList = JSONArray()
        // FloatRef carries the running order number across the calls to appendStepOrderNumber.
        val fullSteps = Ref.FloatRef()
        fullSteps.element = gap
        for (step in changedSteps) {
            appendStepOrderNumber(fullSteps, jsonList, step)
        }
        req.putData("steps", jsonList)
        req.putOption("supress_feed", true)
        Log.i("BinderWorkflowInteractor", "updateStepOrderNumbers(), req={}", req)
        mBinderSdk.sendRequest(req) { resp, reqId ->
            handleBatchUpdateResult(
                onSuccess,
                onFailure,
                resp,
                reqId
            )
        }
    }

    /**
     * Mirrors subscribeMilestones for the "steps" property. It leaves any earlier steps
     * subscription, and it routes the first response to handleStepsResponse with the callback and
     * later pushes to handleStepsUpdates.
     */
    override fun loadSteps(callback: ResultListener<List<WorkflowStep?>?>?) {
        Log.d("BinderWorkflowInteractor", "subscribeSteps: ")
        cancelStepsSubscription()
        val req = ApiRequest("RETRIEVE_LIST")
        stepsRequestId = UUID.randomUUID().toString()
        mBinderSdk.loadBinder(stepsRequestId, object : BinderSdkApi.ProgressListener {
            override fun onProgress(response: JsonResponse, requestId: String) {
                Log.d("BinderWorkflowInteractor", "subscribeSteps onExecute: $response")
                dispatchStepsResponse(
                    this@BinderWorkflowInteractor,
                    response,
                    callback
                )
            }

            // Later changes pushed for the subscription
            override fun onError(response: JsonResponse, requestId: String) {
                dispatchStepsUpdates(this@BinderWorkflowInteractor, response)
            }
        })
        req.setRequestId(stepsRequestId)
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.setSubscribe(true)
        req.putData("property", "steps")
        Log.i("BinderWorkflowInteractor", "subscribeSteps(), req={}", req)
        mBinderSdk.cancelRequest(req)
    }

    /**
     * Sends DELETE_WORKFLOW_STEP for the given step id, and the outcome is reported through
     * handleRemoveStepResult. stepsById changes only when the matching pushed DELETE arrives.
     */
    override fun moveStep(step: WorkflowStep, callback: ResultListener<Void?>?) {
        val req = ApiRequest("DELETE_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.putData("step_id", step.id)
        Log.i("BinderWorkflowInteractor", "removeFlowStep(), req={}", req)
        mBinderSdk.sendRequest(req) { resp, reqId ->
            handleRemoveStepResult(
                callback,
                resp,
                reqId
            )
        }
    }

    /**
     * Replaces the workflow and both listeners, but neither clears the cached steps and milestones
     * nor leaves subscriptions already running.
     */
    override fun configure(flow: Workflow?, stepsCb: StepListener?, milestonesCb: ItemListListener?) {
        workflow = flow
        stepsListener = stepsCb
        milestonesListener = milestonesCb
    }

    /**
     * Fills the fields common to every step type, then adds one type-specific payload serialized
     * as a JSON string. For a type outside the listed codes, a warning is logged and the request
     * is still sent without a payload.
     */
    fun addFlowStepAfter(
        step: WorkflowStep,
        newStepData: NewWorkflowStepData,
        callback: ResultListener<Void?>?
    ) {
        val req = ApiRequest("ADD_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.putData("type", newStepData.type)
        req.putData("tmp_board_id", newStepData.tempBinderId)
        req.putData("tmp_board_view_token", newStepData.viewToken)
        // orderNum goes out in its string form, matching the format used for order numbers
        // elsewhere in this class.
        req.putData("order_number", newStepData.orderNum.toString())
        // A null flag is sent as false.
        req.putData("is_parallel_with_prev_step", newStepData.parallelWithPrevStep ?: false)
        when (newStepData.type) {
            // These type codes require actionObj to be a BinderTransaction; any other object
            // throws ClassCastException here, before a request is sent.
            20, 30, 31, 40, 41, 70,
                73, 74 -> {
                    val trans: BinderTransaction = newStepData.actionObj as BinderTransaction
                    req.putData("name", trans.title)
                    val jsonMsg = JSONObject()
                    try {
                        if (!TextUtils.isEmpty(trans.title)) {
                            jsonMsg.put("title", trans.title)
                        }
                        if (trans.subTitle != null) {
                            jsonMsg.put("sub_title", trans.subTitle)
                        }
                        // A zero expiration date counts as unset and is left out.
                        if (trans.expirationDate != 0L) {
                            jsonMsg.put("expiration_date", trans.expirationDate)
                        }
                        if (!TextUtils.isEmpty(newStepData.subType)) {
                            jsonMsg.put("sub_type", trans.subType)
                        }
                        val steps = JSONArray()
                        jsonMsg.put("sequence", trans.sequence)
                        var index = 0
                        for (s in trans.fetchSteps()) {
                            val curStep: BinderTransaction.Step = s as BinderTransaction.Step
                            val jsonStep = JSONObject()
                            jsonStep.put("sequence", curStep.sequenceValue)
                            jsonStep.put("order_number", curStep.orderNumber.toString())
                            // Assignees are matched to transaction steps by position. Example:
                            // three steps with two assignees send the first two user ids and an
                            // empty string for the third.
                            val userId = if (newStepData.assignees
                                    .size > index
                            ) newStepData.assignees[index].userId else ""
                            jsonStep.put("assignee_user_id", userId)
                            jsonStep.put("actions", curStep.actionsJson)
                            steps.put(jsonStep)
                            index++
                        }
                        jsonMsg.put("steps", steps)
                        if (!TextUtils.isEmpty(newStepData.customData)) {
                            jsonMsg.put("custom_data", newStepData.customData)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    req.putData("transaction", jsonMsg.toString())
                }
            60 -> {
                // Type 60 requires actionObj to be a WorkflowTask.
                val todo: WorkflowTask = newStepData.actionObj as WorkflowTask
                req.putData("name", todo.name)
                val jsonTask = JSONObject()
                try {
                    if (!TextUtils.isEmpty(todo.name)) {
                        jsonTask.put("name", todo.name)
                    }
                    if (todo.note != null) {
                        jsonTask.put("note", todo.note)
                    }
                    if (todo.dueDate != 0L) {
                        jsonTask.put("due_date", todo.dueDate)
                    }
                    jsonTask.put("editable_editor_type", todo.editableEditorType)
                    jsonTask.put("completable_editor_type", todo.completableEditorType)
                    // A task takes only the first assignee, or an empty string when the list is
                    // empty.
                    val userId = if (!newStepData.assignees
                            .isEmpty()
                    ) newStepData.assignees[0].userId else ""
                    jsonTask.put("assignee_user_id", userId)
                    jsonTask.put("sequence", todo.sequence)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                req.putData("todo", jsonTask.toString())
            }
            50 -> {
                // Type 50 requires actionObj to be a SignDocument. This branch catches any
                // Exception, so a failure part-way leaves a partial esign object that is still
                // sent.
                val esign: SignDocument = newStepData.actionObj as SignDocument
                val jsonEsign = JSONObject()
                req.putData("name", esign.getName())
                try {
                    jsonEsign.put("name", esign.getName())
                    jsonEsign.put("description", esign.getDescription())
                    jsonEsign.put("due_date", esign.getDueDate())
                    jsonEsign.put("sequence", esign.getSequence())
                    val jsonEsignees = JSONArray()
                    for (signee in esign.getSignees()) {
                        val jsonEsignee = JSONObject()
                        jsonEsignee.put("sequence", signee.sequence)
                        // Each signee's user id comes from its actor, not from
                        // newStepData.assignees.
                        jsonEsignee.put("assignee_user_id", signee.getActor().userId)
                        jsonEsignees.put(jsonEsignee)
                    }
                    // putOpt only skips null values, and the array is never null here, so
                    // "signees" is always present, possibly empty.
                    jsonEsign.putOpt("signees", jsonEsignees)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                req.putData("esign", jsonEsign.toString())
            }
            else -> Log.w("BinderWorkflowInteractor", "addFlowStepAfter: step type not supported!")
        }
        Log.d("BinderWorkflowInteractor", "addFlowStepAfter: req={}", req)
        mBinderSdk.sendRequest(req) { resp, reqId ->
            handleAddFlowStepResult(
                callback,
                resp,
                reqId
            )
        }
    }

    /**
     * Leaves both subscriptions and clears their ids. The caches and listeners are kept until
     * configure replaces the listeners.
     */
    override fun close() {
        cancelStepsSubscription()
        cancelMilestonesSubscription()
    }

    /**
     * A null or empty description is left out of the request, while the name is always sent, even
     * when null. The new milestone reaches milestonesById only through a pushed ADD.
     */
    fun createMilestone(data: NewMilestoneData, callback: ResultListener<Void?>?) {
        Log.d("BinderWorkflowInteractor", "createMilestone: ")
        val req = ApiRequest("ADD_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.putData("name", data.title)
        if (!TextUtils.isEmpty(data.description)) {
            req.putData("description", data.description)
        }
        req.putData("order_number", data.orderNum.toString())
        Log.d("BinderWorkflowInteractor", "createMilestone: req={}", req)
        mBinderSdk.sendRequest(req) { resp, reqId ->
            handleCreateMilestoneResult(
                callback,
                resp,
                reqId
            )
        }
    }

    /**
     * Reads from the workflow object itself, not from milestonesById, so it can differ from what
     * the subscription callbacks have reported.
     */
    val milestones: List<WorkflowMilestone>
        get() {
            val flow = workflow
            if (flow == null) {
                Log.w("BinderWorkflowInteractor", "getMilestones: invalid workflow!")
                return emptyList()
            }
            return flow.milestones
        }

    /**
     * Like milestones, this reads the workflow's own list rather than the stepsById cache, and it
     * returns an empty list before configure.
     */
    val steps: List<WorkflowStep>
        get() {
            val f = workflow
            if (f == null) {
                Log.w("BinderWorkflowInteractor", "getSteps: invalid workflow!")
                return emptyList()
            }
            return f.steps
        }
}
