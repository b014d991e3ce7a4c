/*
 * Declares step operations: configure takes a workflow and listeners with ItemListListener
 * defaulting to null, moveStep and loadSteps report through ResultListener, and close ends use.
 */
package app.meet3

import app.model.Workflow
import app.model.WorkflowStep

interface StepController {

    fun configure(workflow: Workflow?, StepListener: StepListener?, ItemListListener: ItemListListener? = null);

    fun close();

    fun moveStep(step: WorkflowStep, ResultListener: ResultListener<Void?>?)

    fun loadSteps(ResultListener: ResultListener<List<WorkflowStep?>?>?)

}
