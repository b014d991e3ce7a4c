/*
 * Marks a transaction view model as action type 79 at construction and gives it one fixed step.
 * That step is a "Done" step of type ACTION_TYPE_DONE, used both when preparing the view and when
 * copying the template.
 */
package app.todo

import app.model.BinderTransaction
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.generateMultiSteps
import com.belrazo.util.Log
import entity.ActionTemplate

class TodoViewModel : TransactionViewModel() {

    init {
        actionConfig.type = 79
    }

    /**
     * Only one step is added to the list handed over by generateMultiSteps.
     */
    override fun prepareActionView() {
        Log.d(TAG, "generateSteps: ")
        generateMultiSteps { steps ->
            steps.add(
                BinderTransaction.StepAction("1", "branding", "Done", "", "", false, false, false, "ACTION_TYPE_DONE")
            )
        }
    }

    override fun getActionTemplateCopy(): ActionTemplate {
        Log.d(TAG, "buildStepForAssignee: ")
        // A new ActionTemplate is built on each call, so callers may change the returned copy.
        return ActionTemplate().apply {
            actions.add(
                BinderTransaction.StepAction("1", "branding", "Done", "", "", false, false, false, "ACTION_TYPE_DONE")
            )
        }
    }

    /**
     * Always true, so assignees are shown for this type.
     */
    override fun shouldShowAssignees(): Boolean {
        return true
    }

    companion object {
        private const val TAG = "TransactionTodoViewModel"
    }
}
