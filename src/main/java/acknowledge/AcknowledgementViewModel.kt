/*
 * Holds the force-reading flag for an acknowledgement action while the step is edited, and turns
 * it into step actions and requests. retrieveDataFromTemplate reads the flag from the first step's
 * first action. stepsChanged compares that action with the current flag, and attachActionsRequest
 * writes a changed flag into the outgoing step JSON. prepareActionView and getActionTemplateCopy
 * each build the same single acknowledge action from the flag.
 */
package acknowledge

import android.text.TextUtils
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.generateMultiSteps
import com.belrazo.util.Log
import entity.ActionTemplate
import app.model.BinderTransaction
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AcknowledgementViewModel : TransactionViewModel() {

    var forceReading = false

    init {
        // Sets the type on the inherited actionData before any template is loaded.
        actionData.type = 20
    }

    override fun retrieveDataFromTemplate(template: BinderTransaction) {
        super.retrieveDataFromTemplate(template)
        // Only the first step's first action decides forceReading.
        template.fetchSteps().firstOrNull()?.let { step ->
            step.actions.firstOrNull()?.let { action ->
                forceReading = action.forceRead
                Log.d(TAG, "retrieveDataFromTemplate: forceReading=$forceReading")
            }
        }
    }

    /**
     * Returns false when there are no steps or no actions, so a missing action never counts as a
     * change.
     */
    override fun stepsChanged(transaction: BinderTransaction): Boolean {
        // Only the first step's first action is compared, as in retrieveDataFromTemplate.
        if (transaction.fetchSteps().isEmpty()) return false
        val actions = transaction.fetchSteps()[0].actions
        if (actions.isEmpty()) {
            Log.w(TAG, "stepsChanged: <actions> field is empty!!")
            return false
        }
        return actions[0].forceRead != forceReading
    }

    @Throws(JSONException::class)
    override fun attachActionsRequest(transaction: BinderTransaction, jsonStep: JSONObject): Boolean {
        Log.d(TAG, "fillObjStepActionsRequest: ")
        if (transaction.fetchSteps().isEmpty()) return false
        val stepId = jsonStep.optString("step_id", "")
        // An empty or missing step_id matches no step, so the method returns false.
        val transactionStep = transaction.fetchSteps().firstOrNull { step ->
            !TextUtils.isEmpty(stepId) && stepId == step.id
        } ?: return false
        val actions = transactionStep.actions
        if (actions.isEmpty()) {
            Log.w(TAG, "fillObjStepActionsRequest: <actions> field is empty!!")
            return false
        }
        // This local shadows the inherited actionData. Writing the flag back onto the
        // transaction's action means a later stepsChanged on that transaction returns false.
        val actionData = actions[0]
        if (actionData.forceRead != forceReading) {
            Log.d(TAG, "fillObjStepActionsRequest: force reading flag changed")
            actionData.forceRead = forceReading
            val actionsArray = JSONArray().apply { put(actionData.toJson()) }
            Log.d(TAG, "fillObjStepActionsRequest: actions=$actionsArray")
            // The actions array is stored as its string form, not as a nested JSON array.
            jsonStep.put("actions", actionsArray.toString())
            return true
        }
        return false
    }

    override fun prepareActionView() {
        Log.d(TAG, "generateSteps: ")
        // Its field values match those in getActionTemplateCopy and must be changed in both.
        generateMultiSteps { actions ->
            actions.add(
                BinderTransaction.StepAction(
                    "Button1", "branding", "Acknowledge",
                    "this is payload field", "Acknowledged",
                    false, false, forceReading,
                    "ACTION_TYPE_ACKNOWLEDGE"
                )
            )
        }
    }

    override fun getActionTemplateCopy(): ActionTemplate {
        Log.d(TAG, "buildStepForAssignee: ")
        val template = ActionTemplate()
        template.actions.add(
            BinderTransaction.StepAction(
                "Button1", "branding", "Acknowledge",
                "this is payload field", "Acknowledged",
                false, false, forceReading,
                "ACTION_TYPE_ACKNOWLEDGE"
            )
        )
        return template
    }

    companion object {
        private const val TAG = "AcknowledgementViewModel"
    }
}
