/*
 * Declares the attach, activity-subscription and detach calls of a workflow-step interactor.
 */
package app.meet3

import app.model.Feed
import app.model.WorkflowStep

interface WorkflowStepInteractor {
    fun attach(binder: WorkflowStep?, callback: AssigneeListListener)
    fun subscribeActivities(listener: ResultListener<List<Feed>>?)
    fun detach()
}
