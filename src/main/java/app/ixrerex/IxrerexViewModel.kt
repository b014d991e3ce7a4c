/*
 * Holds the state for a type-78 action with subType "Ixrerex". Credentials go out through
 * IxrerexClient, and the returned inputs are kept in an integration object that is mirrored into
 * actionConfig.customData. The status LiveData tracks that call, and its callbacks act only while
 * status is still 1. prepareActionView turns assignees into steps. Each step's actions come from
 * the verification result, then the current binder, then the source object, or else a default
 * start button.
 */
package app.ixrerex

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.model.BinderTransaction
import model.JumioTransaction as VerificationResult
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.util.Log
import ixrerex.IxrerexClient
import org.json.JSONArray
import org.json.JSONObject
import entity.StepDraft

class IxrerexViewModel : TransactionViewModel() {
    companion object {
        private val TAG = TransactionViewModel::class.java.simpleName
    }

    // Validation state: 0 idle, 1 validating, 2 succeeded, 3, 31 and 32 failed
    val status: MutableLiveData<Int> = MutableLiveData(0)
    /**
     * Set only on a successful validation; prepareActionView reads its steps first.
     */
    private var verificationResult: VerificationResult? = null
    private var integration = JSONObject()
    /**
     * Only saveIntegration sets this, so loading a template alone is not reported as a change by
     * customDataChanged.
     */
    private var integrationReady: Boolean = false

    init {
        actionConfig.type = 78
        actionConfig.subType = "Ixrerex"
        actionConfig.customType = 78
    }

    private fun applyResultJson(json: String) {
        // This replaces the whole inputs object, so a workflow_type set earlier is lost unless the
        // result carries one.
        integration.put("inputs", JSONObject(json))
        saveIntegration()
    }

    private fun saveIntegration() {
        actionConfig.customData = JSONObject().put("integration", integration).toString()
        integrationReady = true
    }

    override fun retrieveDataFromTemplate(template: BinderTransaction) {
        super.retrieveDataFromTemplate(template)
        actionConfig.customData = template.customData
        val customData = actionConfig.customData
        // With empty customData, or data without an "integration" object, the current integration
        // is kept.
        if (customData == null || customData.isEmpty()) {
            return
        }
        val data = JSONObject(customData).optJSONObject("integration")
        data?.let {
            integration = it
        }
    }

    fun resetStatus() {
        // A null value also counts as not 0, so it is reset; an existing 0 is not set again.
        if (status.getValue()?.equals(0) != true) {
            status.setValue(0)
        }
    }

    val region: String
        get() {
            return integration.optJSONObject("inputs")?.optJSONObject("region")?.optString("value") ?: ""
        }

    fun hasToken(): Boolean {
        return integration.optJSONObject("inputs")?.optJSONObject("token")?.optString("value").isNullOrEmpty().not()
    }

    val workflowType: String
        get() {
            // Falls back to "1" when inputs, workflow_type or its value is missing.
            return integration.optJSONObject("inputs")?.optJSONObject("workflow_type")?.optString("value","1") ?: "1"
        }

    fun setWorkflowType(workflowType: String) {
        // Missing objects are created, so this works before any validation and also marks the
        // integration ready.
        val inputs = integration.optJSONObject("inputs") ?: JSONObject()
        val workflowTypeJson = inputs.optJSONObject("workflow_type") ?: JSONObject()
        workflowTypeJson.put("value", workflowType)
        inputs.put("workflow_type", workflowTypeJson)
        integration.put("inputs",inputs)
        saveIntegration()
    }

    fun validateCredentials(dataCenter: String, workflowType: String, clientID: String, clientSecret: String) {
        val initResult = JSONObject()
            .put("inputs", JSONObject()
                .put("region", JSONObject().put("value", dataCenter))
                .put("workflow_type", JSONObject().put("value", workflowType))
                .put("client_id", JSONObject().put("value", clientID).put("is_secret", true))
                .put("client_secret", JSONObject().put("value", clientSecret).put("is_secret", true)))
        // While a call is in flight, a resetStatus before the reply makes both callbacks ignore
        // it.
        status.setValue(1)
        IxrerexClient.createTransaction(viewModelScope, initResult.toString(),
            { result ->
                if(status.getValue() == 1) {
                    result?.data?.inputs?.let {
                        applyResultJson(it.toString())
                    }
                    verificationResult = result
                    // 2 is followed at once by 0, so observers see success once and the next
                    // validation starts idle.
                    status.setValue(2)
                    status.setValue(0)
                }
            },
            { code, msg ->
                if (status.getValue() == 1) {
                    Log.w(TAG, "validateToken error, code=$code, msg=$msg")
                    // 403 maps to 31, 3000 to 32 and any other code to 3, each then reset to 0.
                    when (code) {
                        403 -> status.setValue(31)
                        3000 -> status.setValue(32)
                        else -> status.setValue(3)
                    }
                    status.setValue(0)
                }
            })
    }

    override fun prepareActionView() {
        actionConfig.steps.clear()
        // Assignees without a user get no step, so each step index counts only the assignees that
        // have one.
        assignees.filterIndexed { _, assignee ->
            assignee.user != null
        }.forEachIndexed { index, assignee ->
            actionConfig.steps.add(StepDraft().apply {
                member = assignee.user
                // Orders go in steps of 100: the second assignee with a user gets 200.
                order = (index + 1) * 100
                type = 0
                // A -1 default makes the check false when a source has no steps. With two
                // verification steps, the third assignee (index 2) falls through to the current
                // binder's steps.
                if (index < (verificationResult?.data?.steps?.size ?: -1)) {
                    verificationResult!!.data!!.steps!![index].actionsJson?.let {
                        val actions = JSONArray(it)
                        for(i in 0 until actions.length()) {
                            this.actions.add(BinderTransaction.StepAction.fromJson(actions.getJSONObject(i)))
                        }
                    }
                } else if (index < (currentBinder?.fetchSteps()?.size ?: -1)) {
                    actions.addAll((currentBinder as BinderTransaction).fetchSteps()!![index].actions)
                } else if (index < (sourceObject?.fetchSteps()?.size ?: -1)) {
                    actions.addAll((sourceObject as BinderTransaction).fetchSteps()!![index].actions)
                }

                val isEmptyAction = actions.isEmpty()
                // A step that found no actions gets a single default start-verification button.
                if(isEmptyAction) {
                    actions.add(BinderTransaction.StepAction(
                        "button1",
                        "branding",
                        "Start Verification",
                        "{\"app_id\":\"Jumio\"}",
                        "",
                        false,
                        false,
                        false,
                        "ACTION_TYPE_START_VERIFICATION"
                    ))
                }
            })
        }
    }

    override fun BinderTransaction.customDataChanged(): Boolean {
        return integrationReady
    }

    override fun getCustomData(): String {
        return JSONObject().put("integration", integration).toString()
    }
}
