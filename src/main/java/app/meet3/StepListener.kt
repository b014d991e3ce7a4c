/*
 * Callback contract for changed, added and removed lists of WorkflowStep.
 */
package app.meet3

import app.model.WorkflowStep

interface StepListener {

    fun onStepsChanged(steps: List<WorkflowStep>)

    fun onStepsAdded(steps: List<WorkflowStep>)

    fun onStepsRemoved(steps: List<WorkflowStep>)

}
