/*
 * Holds the changeable results of a flow step; the id and token default to empty strings, while
 * the other fields default to null.
 */
package flow

import app.model.BinderTransaction
import app.model.SignDocument
import app.model.WorkflowTask

data class FlowStepTemplate(
    var newBinderId: String? = "",
    var newViewToken: String? = "",
    var newTransaction: BinderTransaction? = null,
    var newSignatureFile: SignDocument? = null,
    var newTodo: WorkflowTask? = null,
    var customData: String? = null,
    var actionSubtype: String? = null,
) {
    /**
     * Prints all seven properties by name, in declaration order.
     */
    override fun toString(): String {
        return "FlowStepTemplate(newBinderId=$newBinderId, newViewToken=$newViewToken, newTransaction=$newTransaction, newSignatureFile=$newSignatureFile, newTodo=$newTodo, customData=$customData, actionSubtype=$actionSubtype)"
    }
}
