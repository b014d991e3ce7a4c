/*
 * Screen contract that WorkflowPresenter drives: sorted step lists, load state, errors, template
 * or workflow deletion, refreshes and archive actions.
 */
package app.conversation

import app.model.WorkflowMilestone
import app.model.WorkflowStep
import app.ui.base.BaseView

interface WorkflowView: BaseView
{
	// animate is true when steps are first loaded and false on later reloads.
	fun showSteps(milestones: List<WorkflowMilestone>, steps: List<WorkflowStep>, animate: Boolean)
	fun showError(code: Int, message: String?)
	fun onLoadComplete()
	fun showTemplateDeleted()
	fun onWorkflowDeleted()
	fun onWorkflowUpdated()
	fun updateActions(isArchived: Boolean, isAutoArchive: Boolean)
}
