/*
 * Commits a milestone either by editing an existing one or by inserting a new one into a workflow.
 * Progress is reported through commitStateLiveData and errors through uploadFailureLiveData.
 * commit picks the path: with currentBinder set it updates that milestone's title and description,
 * otherwise with selectedStep set it runs commitToStep in viewModelScope. That path resolves the
 * target flow, computes an order number from the merged and sorted steps and milestones, and
 * suspends in createMilestone until the interactor answers; it then asks the interactor to
 * renumber the affected steps and may change the flow status before notifying. Each path builds
 * and configures its own BinderWorkflowInteractor before using it.
 */
package app.milestone

import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.viewModelScope
import app.meetings.model.BusEvent
import app.meet3.BinderWorkflowInteractor
import app.meet3.NewMilestoneData
import app.meet3.ResultListener
import app.model.WorkflowMilestone
import app.model.WorkflowStep
import app.model.Workflow
import app.model.toWorkflowStep
import app.ordering.NaturalOrdering
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.action.CommitStatus
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MilestoneViewModel : ActionViewModel<WorkflowMilestone>() {

    init {
        // action type of a milestone
        actionData.type = 220
    }

    /**
     * Edits the milestone held in currentBinder and does nothing when it is null. The interactor
     * is configured with that milestone's own workflow, and the listener maps success to COMMITTED
     * and any error to FAILED plus the code and message. Unlike the step path, success here posts
     * no bus event.
     */
    override fun commitToBinder() {
        Log.d(TAG, "editAction: ")
        currentBinder?.let { milestone ->
            Log.d(TAG, "editAction: flow=${milestone.workflow}")
            BinderWorkflowInteractor().run {
                configure(milestone.workflow, null)
                updateMilestone(milestone, actionData.title, actionData.description,
                        object : ResultListener<Void?> {
                            override fun onSuccess(v: Void?) {
                                commitStateLiveData.postValue(CommitStatus.COMMITTED)
                            }

                            override fun onError2(errorCode: Int, message: String) {
                                commitStateLiveData.postValue(CommitStatus.FAILED)
                                uploadFailureLiveData.postValue(ActionCommitError(errorCode, message))
                            }
                        })
            }
        }
    }

    override fun commitToStep() {
        Log.d(TAG, "createActionAsFlowStep: ")

        // Runs in viewModelScope so the suspending createMilestone can be awaited in sequence with
        // the steps around it; the work is cancelled if the view model is cleared.
        viewModelScope.launch {
            // An empty workflowId means the step has no flow yet, so one is created first; a null
            // step or null id skips this.
            if (selectedStep?.workflowId?.isEmpty() == true) {
                // create a new flow before we are able to add action to the new flow.
                createWorkflow()
            }

            selectedStep?.let {
                // When the step has no flow id, the id is taken from targetBinder's lastWorkflow;
                // the object id is an empty string when targetBinder is null.
                val flow = Workflow(targetBinder?.objectId ?: "",
                        if (it.workflowId.isEmpty()) {
                            // If newly created flow, the current step is invalid!
                            targetBinder?.lastWorkflow?.id
                        } else {
                            it.workflowId
                        })
                Log.d(TAG, "createActionAsFlowStep: flow=${flow}")

                val interactor = BinderWorkflowInteractor()
                interactor.configure(flow, null)

                // Find out the used order number
                // If current step is deleted, we will refer to the cached order number!
                val currentOrderNum = if (it.isDeleted) {
                    Log.d(TAG, "createActionAsFlowStep: using cached order number -> $cachedOrderNumber")
                    cachedOrderNumber
                } else {
                    Log.d(TAG, "createActionAsFlowStep: add after the current step.")
                    it.orderNumber
                }

                // Steps and milestones are merged into one list, with milestones converted by
                // toWorkflowStep, so positions are computed across both kinds.
                val stepsBeforeAdded: MutableList<WorkflowStep> = mutableListOf()
                stepsBeforeAdded.addAll(interactor.steps)
                stepsBeforeAdded.addAll(interactor.milestones.map {
                    it.toWorkflowStep()
                })

                // Sorted ascending by orderNumber through NaturalOrdering; the first and last
                // entries give the head and tail values used below.
                val sortedStepsBefore = stepsBeforeAdded.sortedWith(
                        Comparator<WorkflowStep> { step1, step2 -> NaturalOrdering.compareNatural(step1.orderNumber, step2.orderNumber) })

                Log.d(TAG, "createActionAsFlowStep: stepsBeforeAdded=$sortedStepsBefore, currentOrderNum=$currentOrderNum, newStepPosition=$newStepPosition")

                // Worked example with existing orders 100, 200 and 300: position 200 gives 100,
                // position 300 gives 400, and any other position with a live current step at 200
                // gives 300. An empty flow always starts at 100.
                val newOrderNum = if (sortedStepsBefore.isNotEmpty()) {
                    when (newStepPosition) {
                        200 ->
                            // new step is added as first item
                            sortedStepsBefore.first().orderNumber

                        300 ->
                            // new step is added as last item
                            sortedStepsBefore.last().orderNumber + 100

                        // new step is added as next one of the current step
                        // NOTE - the subsequent steps will be updated.
                        else -> {
                            when {
                                // Current and cached steps are both deleted:
                                // use the order number at the cached step index
                                it.isDeleted && cachedStep?.isDeleted == true -> {
                                    Log.d(TAG, "createActionAsFlowStep: run into case 2, cachedStepIndex=$cachedStepIndex")
                                    // Case 2 example with three sorted steps: cachedStepIndex 1
                                    // takes the second entry's order, 200, while an index of 3 or
                                    // more goes past the end and becomes the last order plus 100,
                                    // 400. A null index falls back to currentOrderNum.
                                    if(cachedStepIndex != null && sortedStepsBefore.isNotEmpty()) {
                                        if(cachedStepIndex!! >= sortedStepsBefore.size) {
                                            100 + sortedStepsBefore.last().orderNumber
                                        } else {
                                            sortedStepsBefore[cachedStepIndex!!].orderNumber
                                        }
                                    } else {
                                        currentOrderNum
                                    }
                                }

                                // Current step is deleted:
                                // use order number of the cached step
                                it.isDeleted && cachedStep != null -> {
                                    Log.d(TAG, "createActionAsFlowStep: run into case 1")
                                    cachedStep!!.orderNumber
                                }

                                // Other cases, add the new one after the current step
                                else -> currentOrderNum + 100
                            }
                        }
                    }

                } else {
                    // initial default value
                    100f
                }

                Log.d(TAG, "createActionAsFlowStep: newAddedStepOrder=$newOrderNum")
                // Suspends until the interactor's listener resumes with true or false. A failure
                // reports code 500 through notifyFailed and skips the renumbering and the status
                // update.
                val result = createMilestone(newOrderNum)
                Log.d(TAG, "createActionAsFlowStep: result=$result")

                if (!result) {
                    Log.w(TAG, "createActionAsFlowStep: create milestone failure!")
                    notifyFailed(500, "failed to create milestone")
                } else {
                    // The steps and milestones are read again from the same interactor and merged
                    // as before, to locate the new entry among them.
                    val stepsAfterAdded: MutableList<WorkflowStep> = mutableListOf()
                    stepsAfterAdded.addAll(interactor.steps)
                    stepsAfterAdded.addAll(interactor.milestones.map {
                        it.toWorkflowStep()
                    })

                    // Sort the steps by order number; on equal order numbers the newer step comes first.
                    val comparator = Comparator<WorkflowStep> { step1, step2 -> NaturalOrdering.compareNatural(step1.orderNumber, step2.orderNumber) }
                    // The tie-break matters when the new order number equals an existing one, as
                    // when 200 plus 100 meets an existing 300. Ordering by createdTime descending
                    // puts the entry with the larger createdTime ahead of the other entry with the
                    // same value.
                    val sortedStepsAfterAdded = stepsAfterAdded.sortedWith(
                            Comparator<WorkflowStep> { step1, step2 ->
                                val result = comparator.compare(step1, step2)
                                if (result == 0) NaturalOrdering.compareNatural(step2.createdTime, step1.createdTime) else result
                            })

                    Log.d(TAG, "createActionAsFlowStep: stepsAfterAdded=$sortedStepsAfterAdded")

                    when (newStepPosition) {
                        200 -> {
                            Log.d(TAG, "createActionAsFlowStep: add at head")
                            if (sortedStepsAfterAdded.isNotEmpty()) {
                                // For a head insert the whole sorted list is passed with a
                                // starting value of 0f. Errors are only logged, and the outcome
                                // does not affect the notification below.
                                interactor.updateStepOrderNumbers(sortedStepsAfterAdded, 0f,
                                        { Log.d(TAG, "updateStepOrderNumbers: success") }
                                ) { errorCode: Int, message: String? -> Log.e(TAG, "updateStepOrderNumbers: errorCode=$errorCode, message=$message") }
                            }
                        }

                        // A tail insert already has the largest order number, so no other step is
                        // passed for renumbering.
                        300 -> {
                        }

                        else -> {
                            // Removing every entry equal to a pre-insert one leaves the new
                            // entries; this relies on WorkflowStep equality, and only diff[0] is
                            // used.
                            val diff = sortedStepsAfterAdded.minus(sortedStepsBefore.toSet())
                            Log.d(TAG, "createActionAsFlowStep: diff=$diff")

                            if (diff.isNotEmpty()) {
                                // Example: after inserting at 300 into 100, 200, 300, the sorted
                                // list is 100, 200, new 300, old 300, so the sublist after the new
                                // entry holds only the old 300.
                                val indexOfNewAddedStep = sortedStepsAfterAdded.indexOf(diff[0])

                                // Should skip the new added step.
                                val stepsChanged = sortedStepsAfterAdded.subList(indexOfNewAddedStep + 1, sortedStepsAfterAdded.size)

                                Log.d(TAG, "createActionAsFlowStep: stepsChanged=$stepsChanged")
                                updateSubsequentOrders(interactor, stepsChanged)
                            }
                        }
                    }

                    // When flow.status is 20 or the step has no workflow id, the flow status is
                    // set to 10. The commit is then reported only from that call's success
                    // callback, and its error is reported through notifyFailed.
                    if (flow.status == 20 ||
                            TextUtils.isEmpty(it.workflowId)) {
                        Log.d(TAG, "addFlowStep: flow is completed/newly created, reopen it.")

                        interactor.updateFlowStatus(10, {
                            Log.d(TAG, "updateFlowStatus: success")
                            notifyCommitted()
                        }, { errorCode: Int, message: String? -> run {
                            Log.e(TAG, "updateFlowStatus: errorCode=$errorCode, message=$message")
                            notifyFailed(errorCode, message)
                        }})

                    } else {
                        notifyCommitted()
                    }

                }
            }
        }
    }

    override fun commitToNewBinder() {
        Log.w(TAG, "createAction: not yet implemented")
    }

    /**
     * Posts COMMITTING first; currentBinder then takes precedence over selectedStep, and with
     * neither set no commit path runs.
     */
    override fun commit() {
        commitStateLiveData.postValue(CommitStatus.COMMITTING)

        when {
            currentBinder != null ->
                commitToBinder()

            (selectedStep != null) ->
                commitToStep()
        }
    }

    override fun prepareAction() {
        Log.w(TAG, "createFromActionTemplate: not yet implemented")
    }

    /**
     * Create new milestone.
     */
    private suspend fun createMilestone(orderNum: Float): Boolean =
            suspendCoroutine { continuation ->
                Log.d(TAG, "createMilestone: orderNum=${orderNum}")

                // selectedStep is read again here, and the flow is resolved the same way as in
                // commitToStep but on a separate interactor. The listener resumes the continuation
                // with true on success and with false on any error code.
                selectedStep?.also {
                    val flow = Workflow(targetBinder?.objectId ?: "",
                            if (it.workflowId.isEmpty()) {
                                // If newly created flow, the current step is invalid!
                                targetBinder?.lastWorkflow?.id
                            } else {
                                it.workflowId
                            })
                    val interactor = BinderWorkflowInteractor()
                    interactor.configure(flow, null)

                    // Create the milestone at the given order number
                    val newMilestone = NewMilestoneData(actionData.title, actionData.description, orderNum)
                    interactor.createMilestone(newMilestone,
                            object : ResultListener<Void?> {
                                override fun onSuccess(v: Void?) {
                                    continuation.resume(true)
                                }

                                override fun onError2(errorCode: Int, message: String?) {
                                    continuation.resume(false)
                                }
                            })
                }

                // Without a step no listener is registered, so the continuation is resumed with
                // false here so the caller does not stay suspended.
                if (selectedStep == null) {
                    Log.w(TAG, "createMilestone: current step is invalid!")
                    continuation.resume(false)
                }
            }

    /**
     * Update orders of these steps.
     */
    private fun updateSubsequentOrders(interactor: BinderWorkflowInteractor, steps: List<WorkflowStep>) {
        if (steps.isNotEmpty()) {
            // The first step's current order number is passed as the starting value for the list;
            // failures are only logged.
            interactor.updateStepOrderNumbers(steps, steps[0].orderNumber,
                    { Log.d(TAG, "updateSubsequentOrders: success") }
            ) { errorCode: Int, message: String? -> com.belrazo.util.Log.e(TAG, "updateSubsequentOrders: errorCode=$errorCode, message=$message") }
        }
    }

    /**
     * Success on the step path posts COMMITTED and broadcasts BusEvent(228) on the default
     * EventBus.
     */
    private fun notifyCommitted() {
        commitStateLiveData.postValue(CommitStatus.COMMITTED)
        EventBus.getDefault().post(BusEvent(228))
    }

    /**
     * Used for both the milestone creation failure and the flow status failure; postValue lets
     * these run from listener callbacks off the main thread.
     */
    private fun notifyFailed(errorCode: Int, message: String?) {
        commitStateLiveData.postValue(CommitStatus.FAILED)
        uploadFailureLiveData.postValue(ActionCommitError(errorCode, message))
    }

    companion object {
        private const val TAG = "MilestoneViewModel"
    }

}
