package app.conversation

import android.os.Bundle
import app.model.WorkflowStep

/**
 * The workflow steps page of a project; a step click opens the screen for its type.
 */
open class WorkflowFragment : ConversationFragment() {

    override fun onStepClicked(step: WorkflowStep) {
        val workflow = presenter.currentWorkflow ?: return
        StepClickHandler(this, 0).apply(workflow, step)
    }

    // Extras a step screen opened from here carries along.
    fun addStepExtras(step: WorkflowStep, bundle: Bundle) {
        putStepArgs(step, bundle)
    }
}
