/*
 * Receives the workflow, errors and deletion notices from StepPresenter.
 */
package app.conversation

import app.model.Workflow
import app.ui.base.BaseView

interface StepView: BaseView
{
	fun showWorkflow(workflow: Workflow)
	fun showError(code: Int, message: String?)
	fun onWorkflowDeleted()
}
