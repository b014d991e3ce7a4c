/*
 * Wraps a milestone as a root workflow step with the same ids, reading order and creation time
 * from the milestone on each access.
 */
package app.model

fun WorkflowMilestone.toWorkflowStep() = object : WorkflowStep(objectId, id) {

    override val orderNumber: Float
        get() = this@toWorkflowStep.orderNumber

    override val isRootStep: Boolean = true

    override val createdTime: Long
        get() = this@toWorkflowStep.createdTime

}
