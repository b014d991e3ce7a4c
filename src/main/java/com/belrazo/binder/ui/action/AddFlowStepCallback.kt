/*
 * Handles the result of adding a workflow step: it renumbers the steps after the new one, then
 * resumes the suspended caller. On success it merges the interactor's steps and milestones into
 * one sorted list. It chooses which steps to shift according to viewModel.newStepPosition and
 * sends them to interactor.updateStepOrderNumbers without waiting, since those callbacks only log.
 * The continuation gets true, either at once or after interactor.updateFlowStatus succeeds; error
 * paths resume it with false rather than throwing.
 */
package com.belrazo.binder.ui.action

import android.text.TextUtils
import app.model.Workflow
import app.model.WorkflowStep
import app.model.toWorkflowStep
import app.meet3.BinderWorkflowInteractor
import app.meet3.ResultListener
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

/**
 * nearestStep.element is read only when onSuccess runs, so it holds whatever the caller stored
 * there by then. previousSteps is the list from before the add and is compared against the new
 * list to find the added step.
 */
class AddFlowStepCallback(private val interactor: BinderWorkflowInteractor,
                          private val nearestStep: Ref.ObjectRef<WorkflowStep?>,
                          private val viewModel: ActionViewModel<*>,
                          private val previousSteps: List<WorkflowStep>,
                          private val workflow: Workflow,
                          private val stepToAdd: WorkflowStep,
                          private val continuation: Continuation<Boolean>)
    : ResultListener<Void> {

    /**
     * Uses the first step's own order number as the base, so orders 3, 4 are sent with base 3. An
     * empty list sends no request and never reads steps[0].
     */
    private fun updateSubsequentOrders(
        interactor: BinderWorkflowInteractor,
        steps: List<WorkflowStep>) {
        if (steps.isNotEmpty()) {
            interactor.updateStepOrderNumbers(
                steps,
                steps[0].orderNumber,
                UpdateSubsequentOrdersSuccessCallback,
                UpdateSubsequentOrdersErrorCallback
            )
        }
    }

    override fun onSuccess(result: Void?) {
        Log.d("ActionViewModel", "addFlowStep: success")
        // re-calculate the order number
        var stepsAfterAdded = arrayListOf<WorkflowStep>().also {
            it.addAll(interactor.steps)
            it.addAll(interactor.milestones.map { m -> m.toWorkflowStep() })
        }.sortedWith(
            StepIdTieBreakComparator(
                StepOrderComparator()
            )
        )
        Log.d(
            "ActionViewModel",
            "addFlowStep: stepsAfterAdded=$stepsAfterAdded, nearestMilestone=${nearestStep.element}"
        )
        if (viewModel.newStepPosition == 200) {
            // add the step at head; only the steps between the nearest milestone and the
            // next private step get new order numbers
            Log.d("ActionViewModel", "addFlowStep: add at head")
            if (stepsAfterAdded.isNotEmpty()) {
                // Keeps only the steps strictly between the nearest step and the lowest root step
                // above it. Example: orders 1, 3, 4, 5, 7, 9, with the nearest step at 3 and a
                // root step at 7, keep 4 and 5. With no nearest step nothing is filtered, and
                // every step goes out with base 0.
                nearestStep.element?.let { step ->
                    var start = step.orderNumber
                    var end = Float.MAX_VALUE
                    val nextPrivateStep =
                        stepsAfterAdded.find { it.isRootStep && it.orderNumber > step.orderNumber }
                    if (nextPrivateStep != null) {
                        end = nextPrivateStep.orderNumber
                    }
                    Log.d("ActionViewModel", "addFlowStep: lower=$start, upper=$end")
                    stepsAfterAdded = stepsAfterAdded.filter { it.orderNumber > start && it.orderNumber < end }
                }

                interactor.updateStepOrderNumbers(
                    stepsAfterAdded, nearestStep.element?.orderNumber ?: 0f,
                    UpdateStepOrdersSuccessCallback,
                    UpdateStepOrdersErrorCallback
                )
            }
        } else if (viewModel.newStepPosition != 300) {
            // check the difference between current steps and previous steps to find the position
            val diff = stepsAfterAdded.minus(previousSteps.toSet())
            Log.d("ActionViewModel", "addFlowStep: diff=$diff")
            // diff holds the steps not contained in previousSteps, and its first element is taken
            // as the new step. An empty diff renumbers nothing.
            if (diff.isNotEmpty()) {
                // The steps after the new one are the candidates. Example: orders 1, 2, new, 3, 4,
                // with the nearest step at 1 and a root step at 4, leave [3], which is renumbered
                // from base 3.
                val stepsChanged = stepsAfterAdded.subList(
                    stepsAfterAdded.indexOf(diff[0]) + 1,
                    stepsAfterAdded.size
                ).let { list ->
                    // only reorder the steps between the nearest milestone and the next private step.
                    nearestStep.element?.let { step ->
                        var start = step.orderNumber
                        var end = Float.MAX_VALUE
                        val nextPrivateStep =
                            stepsAfterAdded.find { it.isRootStep && it.orderNumber > step.orderNumber }
                        if (nextPrivateStep != null) {
                            end = nextPrivateStep.orderNumber
                        }
                        Log.d("ActionViewModel", "addFlowStep: lower=$start, upper=$end")
                        list.filter { it.orderNumber > start && it.orderNumber < end }
                    } ?: list
                }
                Log.d("ActionViewModel", "addFlowStep: stepsChanged=$stepsChanged")
                updateSubsequentOrders(interactor, stepsChanged)
            }
        }

        // Finishes at once only when workflow.status is not 20 and the new step carries a
        // tmpBoardViewToken. Otherwise the status is set to 10, and one of the flow-status
        // callbacks resumes the continuation.
        if (workflow.status != 20 &&
            !TextUtils.isEmpty(stepToAdd.tmpBoardViewToken)) {
            viewModel.finishCommit()
            continuation.resumeWith(Result.success(true))
        } else {
            Log.d("ActionViewModel", "addFlowStep: flow is completed/newly created, reopen it.")
            interactor.updateFlowStatus(
                10,
                UpdateFlowStatusSuccessCallback(continuation, viewModel),
                UpdateFlowStatusErrorCallback(continuation, viewModel)
            )
        }
    }

    /**
     * Nothing is renumbered on failure, and the caller is resumed with false.
     */
    override fun onError(errorCode: Int, message: String?) {
        Log.e("ActionViewModel", "addFlowStep: errorCode=$errorCode, message=$message")
        viewModel.postUploadFailure(errorCode, message)
        continuation.resumeWith(Result.success(false))
    }
}
