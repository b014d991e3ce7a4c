package config

import androidx.lifecycle.ViewModel
import app.model.Workflow
import app.model.WorkflowStep

/**
 * Where a new flow step goes: the workflow being edited, the step it is placed after, its order
 * number and index. The screen that adds steps binds its instance so the action view models
 * can read the placement while they commit.
 */
class SignatureConfig : ViewModel() {
    private var workflow: Workflow? = null
    private var step: WorkflowStep? = null
    private var orderNumber: Float = 0f
    private var index: Int? = null
    private var required: Boolean = false

    fun getWorkflow(): Workflow? = workflow

    fun setWorkflow(workflow: Workflow?) {
        this.workflow = workflow
    }

    fun getStep(): WorkflowStep? = step

    fun setStep(step: WorkflowStep?) {
        this.step = step
    }

    fun getOrderNumber(): Float = orderNumber

    fun setOrderNumber(orderNumber: Float) {
        this.orderNumber = orderNumber
    }

    fun getIndex(): Int? = index

    fun setIndex(index: Int?) {
        this.index = index
    }

    /** Whether the step must be placed in the workflow first, on the add-step screen. */
    fun isRequired(): Boolean = required

    fun setRequired(required: Boolean) {
        this.required = required
    }

    override fun onCleared() {
        super.onCleared()
        if (bound === this) {
            bound = null
        }
    }

    companion object {
        private var bound: SignatureConfig? = null

        /** Makes the given instance the one that get() answers, until it is cleared. */
        @JvmStatic
        fun bind(config: SignatureConfig) {
            bound = config
        }

        @JvmStatic
        fun get(): SignatureConfig? = bound
    }
}
