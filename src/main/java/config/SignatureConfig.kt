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
    var workflow: Workflow? = null
    var step: WorkflowStep? = null
    var orderNumber: Float = 0f
    var index: Int? = null
    /** Whether the step must be placed in the workflow first, on the add-step screen. */
    var isRequired: Boolean = false

    override fun onCleared() {
        super.onCleared()
        if (bound === this) {
            bound = null
        }
    }

    companion object {
        private var bound: SignatureConfig? = null

        /** Makes the given instance the one that get() and current() answer, until it is cleared. */
        @JvmStatic
        fun bind(config: SignatureConfig) {
            bound = config
        }

        @JvmStatic
        fun get(): SignatureConfig? = bound

        @JvmStatic
        fun current(): SignatureConfig? = bound
    }
}
