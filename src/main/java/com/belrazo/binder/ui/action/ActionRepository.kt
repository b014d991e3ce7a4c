/*
 * Loads actions and reports success, or failure with a code and message; it can also cancel, and
 * send a request for a step's action.
 */
package com.belrazo.binder.ui.action

import app.model.BinderTransaction
import org.json.JSONObject

interface ActionRepository {

    fun loadActions(onSuccess: () -> Unit, onFailure: (Int, String) -> Unit)

    fun cancel()

    fun sendRequest(
        params: JSONObject,
        threadID: String?,
        step: BinderTransaction.Step,
        action: BinderTransaction.StepAction,
    )
}
