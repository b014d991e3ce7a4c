package app.conversation

import android.os.Bundle
import app.model.UserProfile
import app.model.WorkflowStep

/**
 * A workflow steps page whose subclass decides whether it is read-only or editable, whom each
 * step shows as assignees and how errors end the page.
 */
abstract class WorkflowStepsFragment : WorkflowFragment() {

    abstract fun isReadOnly(): Boolean

    abstract fun isEditable(): Boolean

    abstract fun getAssignees(step: WorkflowStep): List<UserProfile>

    abstract fun onError(errorCode: Int, message: String?)

    abstract fun prepareStepArguments(step: WorkflowStep, args: Bundle?)

    override fun putStepArgs(step: WorkflowStep, args: Bundle?) {
        prepareStepArguments(step, args)
    }

    override fun isPreviewMode(): Boolean {
        return isReadOnly()
    }

    override fun isStepEditable(): Boolean {
        return isEditable() && !isReadOnly()
    }

    override fun getStepMembers(step: WorkflowStep): List<UserProfile?> {
        return getAssignees(step)
    }

    override fun showError(code: Int, message: String?) {
        hideProgress()
        onError(code, message)
    }
}
