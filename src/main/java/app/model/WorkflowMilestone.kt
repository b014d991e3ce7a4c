package app.model

class WorkflowMilestone(
    objectId: String?,
    itemId: String?
) : BinderEntity(objectId, itemId) {

    /**
     * No-arg constructor with empty ids, for callers that set the ids after creation.
     */
    constructor() : this("", "")

    var steps: List<WorkflowStep>? = null

    /**
     * Built on first access from the milestone's binder (its current object id, not the
     * constructor's) and the "workflow" property, and then kept, so later changes to that property
     * are not seen.
     */
    val workflow: Workflow by lazy {
        Workflow(this.objectId, workflowId)
    }

    var isExpanded: Boolean = true

    /**
     * Counts only steps whose status is exactly 20; null steps gives 0.
     */
    fun countStatus20(): Int {
        var count = 0
        steps?.forEach {
            if (it.status == 20) {
                count++
            }
        }
        return count
    }

    // Status of the milestone, derived from the statuses of its steps and of the workflow
    fun computeStatus(): Int {
        // An empty step list and a null step list both give status 0.
        if (steps?.isEmpty() == true) {
            return 0
        }

        val steps = this.steps ?: return 0

        // Status 20 when every step has status 20, 30 or 50, e.g. [20, 50, 30] gives 20.
        val steps10 = steps.filter { it.status == 20 || it.status == 30 || it.status == 50 }
        if (steps10.size == steps.size) {
            return 20
        }

        // Any step at 10 while the workflow is also at 10 gives 10.
        if (steps.firstOrNull{it.status == 10 && workflow.status == 10} != null) {
            return 10
        }

        val steps0 = steps.filter {
            (it.status == 0 && workflow.status != 30)
                    || (it.status == 10
                    && workflow.status != 10
                    && workflow.status != 30)
        }
        // Every other path, including mixed statuses such as [20, 0], also ends at 0.
        if (steps0.size == steps.size) {
            return 0
        }

        return 0
    }

    val stepCount: Int
        get() = steps?.size ?: 0

    val description: String
        get() = super.getString("description")

    override fun getName(): String = super.getString("name")

    /**
     * Steps with no "order_number" get Float.MAX_VALUE, so they sort after ordered ones.
     */
    val orderNumber: Float
        get() = super.getFloat("order_number", Float.MAX_VALUE)

    val createdTime: Long
        get() = super.getLong("created_time")

    private val workflowId: String
        get() = super.getString("workflow")

    override fun toString(): String {
        // Calls computeStatus, which reads the lazy workflow, so printing can create it.
        return "WorkflowMilestone(id=$id, objectId=$objectId, status=${computeStatus()}, name='$name', description='$description', orderNumber=$orderNumber, isExpanded=$isExpanded, createdTime=$createdTime)"
    }
}
