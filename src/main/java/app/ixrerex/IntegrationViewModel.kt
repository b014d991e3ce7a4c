/*
 * Loads an integration's input list and fills in field values from previously saved custom data.
 * It then creates a preview transaction from those inputs and turns the preview or the existing
 * transaction into step drafts and custom data. Progress is exposed through two LiveData holding
 * LoadResult, and inputList and previewData are cached, so a repeated call can reuse a result. The
 * expected order is retrieveInputList, then retrievePreviewData, which needs inputList, then
 * prepareActionView, which needs previewData, or actionObject in edit mode.
 */
package app.ixrerex

import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.MutableLiveData
import ixrerex.IxrerexClient
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.util.Log
import app.model.docs.DropdownField
import app.model.docs.InputList
import model.JumioTransaction as PreviewData
import app.model.docs.TextFieldSpec
import app.model.BinderTransaction
import org.json.JSONArray
import org.json.JSONObject
import app.resource.LoadResult
import entity.StepDraft

class IntegrationViewModel : TransactionViewModel() {

    var inputList: InputList? = null
    /**
     * Set by the fragment after comparing its inputs, and reported back through customDataChanged.
     */
    var hasChangedFields: Boolean = false
    /**
     * Assigned only when createTransaction succeeds. Once non-null, it makes hasPreviewData true
     * and supplies steps and custom data.
     */
    private var previewData: PreviewData? = null

    val inputListState = MutableLiveData<LoadResult<InputList>>()
    val previewDataState = MutableLiveData<LoadResult<PreviewData>>()

    override fun BinderTransaction.customDataChanged(): Boolean {
        return hasChangedFields
    }

    val hasPreviewData: Boolean
        get() = previewData != null

    fun retrieveInputList() {
        // When a list is cached, COMPLETED is posted asynchronously and no request is made.
        inputList?.let {
            inputListState.postValue(LoadResult(it, LoadResult.LoadState.COMPLETED))
            return
        }
        inputListState.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        IxrerexClient.getInputList(viewModelScope, { result ->
            Log.d(
                "IntegrationViewModel",
                "retrieveInputList: success"
            )
            this.inputList = result
            val customData = actionData.customData
            if (!customData.isNullOrEmpty()) {
                Log.d("IntegrationViewModel", "retrieveInputList: initialize input values.")
                // Reads the same shape that getCustomData writes. For example,
                // {"integration":{"inputs":{"f1":{"value":"a"}}}} sets field f1 to "a". A missing
                // entry for a field gives null.
                val jsonInputList = JSONObject(customData).optJSONObject("integration")
                val jsonInputs = jsonInputList?.optJSONObject("inputs")
                result?.data?.forEach {
                    when (val field = it.field) {
                        is DropdownField -> {
                            val value = jsonInputs?.optJSONObject(field.id)?.optString("value")
                            field.value = value
                        }
                        is TextFieldSpec -> {
                            // Secret fields never receive a stored value; they are filled with 50
                            // asterisks instead.
                            val value =
                                if (it.isSecret)
                                    "*".repeat(50)
                                else jsonInputs?.optJSONObject(field.id)?.optString("value")
                            field.value = value
                        }
                    }
                }
            }
            inputListState.setValue(LoadResult(result, LoadResult.LoadState.COMPLETED))
        }, { code, message ->
            Log.e("IntegrationViewModel", "retrieveInputList: code=$code, message=$message")
            inputListState.setValue(LoadResult(LoadResult.LoadState.FAILED, code, message))
        })
    }

    fun retrievePreviewData() {
        Log.d("IntegrationViewModel", "retrievePreviewData: ")
        previewDataState.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        // The request is sent only when an input list is loaded.
        inputList?.let { inputList ->
            IxrerexClient.createTransaction(viewModelScope,
                inputList, { result ->
                    previewData = result
                    previewDataState.setValue(LoadResult(result, LoadResult.LoadState.COMPLETED))
                }, { code, message ->
                    Log.e("IntegrationViewModel", "retrievePreviewData: code=$code, message=$message")
                    previewDataState.setValue(LoadResult(LoadResult.LoadState.FAILED, code, message))
                })
        }
    }

    override fun prepareActionView() {
        Log.d("IntegrationViewModel", "generateSteps: ")
        // Steps are rebuilt from scratch on every call.
        actionData.steps.clear()
        if (isEditMode()) {
            actionObject!!.let { transaction ->
                val counterParties = assignees
                // Step i takes the i-th assignee when one exists, otherwise its own assignee. For
                // example, with 2 assignees and 3 steps, the third step keeps step.assignee.
                transaction.fetchSteps().forEachIndexed { index, step ->
                    val actionStep = StepDraft()
                    actionStep.member =
                        if (index < counterParties.size)
                            counterParties[index].user
                        else
                            step.assignee
                    actionStep.order = step.orderNumber
                    // Only "button" steps get style 0; other steps keep StepDraft's default style.
                    if (step.actionStyle == "button") {
                        actionStep.style = 0
                    }
                    actionStep.actions.addAll(step.actions)
                    actionData.steps.add(actionStep)
                }
            }
        } else {
            val counterParties = assignees
            previewData?.content?.let { content ->
                var seq = 1
                content.steps?.forEach { step: PreviewData.Step ->
                    val actionStep = StepDraft()
                    // Orders advance in steps of 100: 100, 200, 300 and so on.
                    actionStep.order = seq++ * 100
                    // Every created step is assigned to the first assignee.
                    actionStep.member = counterParties[0].user
                    actionStep.style = 0
                    val actions = actionStep.actions

                    // actionsJson is parsed as a JSON array, and each element becomes one
                    // StepAction.
                    if (!TextUtils.isEmpty(step.actionsJson)) {
                        val subActions = JSONArray(step.actionsJson!!)
                        for (j in 0 until subActions.length()) {
                            actions.add(BinderTransaction.StepAction.fromJson(subActions.getJSONObject(j)))
                        }
                    }
                    actionData.steps.add(actionStep)
                }
            }
            // Custom data and the title are set only when creating, not in edit mode.
            actionData.customData = getCustomData()
            actionData.title = actionTitle
        }
    }

    /**
     * Wraps the preview content's JSON under integration.inputs, the shape retrieveInputList reads
     * back. Without preview content it falls back to the superclass result.
     */
    override fun getCustomData(): String {
        previewData?.content?.json?.let {
            val customData = JSONObject()
            val jsonIntegration = JSONObject()
            // The content JSON is parsed from its string form into a new JSONObject.
            jsonIntegration.put("inputs", JSONObject(it.toString()))
            customData.put("integration", jsonIntegration)
            return customData.toString()
        }
        return super.getCustomData()
    }

    init {
        // Sets the action type and a default title before any data is loaded.
        actionData.type = 78
        actionData.title = "Integration"
    }
}
