/*
 * Sets up an approval transaction with two fixed step buttons, Decline and then Approve.
 * prepareActionView adds them to the steps being built through generateMultiSteps.
 * getActionTemplateCopy builds a separate ActionTemplate that holds equal copies of the same two
 * buttons. The two builders repeat the same StepAction arguments, so a change to a label, style or
 * action type must be made in both places to keep them matching.
 */
package app.approval

import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.generateMultiSteps
import com.belrazo.util.Log
import app.model.BinderTransaction.StepAction
import entity.ActionTemplate

class ApprovalViewModel : TransactionViewModel() {
    init {
        // Action type 10 marks this view model's transactions as approvals; set in init so it
        // applies before any step is built.
        actionConfig.type = 10
    }

    override fun prepareActionView() {
        Log.d("ApprovalViewModel", "generateSteps: ")
        // The buttons are added in a fixed order, Decline first and Approve second, so any code
        // that reads the list by position sees that order.
        generateMultiSteps {
            it.add(
                StepAction(
                    "Button1",
                    "normal",
                    "Decline",
                    "this is payload field",
                    "Declined",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_DECLINE"
                )
            )
            it.add(
                StepAction(
                    "Button2",
                    "branding",
                    "Approve",
                    "this is payload field",
                    "Approved",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_APPROVE"
                )
            )
        }

    }

    /**
     * Each call creates a new ActionTemplate, so every caller gets its own template and its own
     * pair of StepAction objects rather than a shared one.
     */
    override fun getActionTemplateCopy(): ActionTemplate {
        Log.d("ApprovalViewModel", "buildStepForAssignee: ")
        val assigneeTemplate = ActionTemplate()
        val actionSteps = assigneeTemplate.actions
        actionSteps.add(
            StepAction(
                "Button1",
                "normal",
                "Decline",
                "this is payload field",
                "Declined",
                false,
                false,
                false,
                "ACTION_TYPE_DECLINE"
            )
        )
        // Approve goes in after Decline, which matches the order used in prepareActionView.
        actionSteps.add(
            StepAction(
                "Button2",
                "branding",
                "Approve",
                "this is payload field",
                "Approved",
                false,
                false,
                false,
                "ACTION_TYPE_APPROVE"
            )
        )
        return assigneeTemplate
    }
}
