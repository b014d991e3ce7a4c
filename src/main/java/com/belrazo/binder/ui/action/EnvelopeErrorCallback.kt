package com.belrazo.binder.ui.action

import com.belrazo.binder.ui.common.ProgressDialogManager
import com.belrazo.binder.ui.util.AndroidUtils
import app.model.docs.UserCredentials

/**
 * Dismisses the progress dialog and reports the error of a failed envelope request.
 *
 * @param holder a [ActionDetailsViewHolder] instance reference
 * @param credentials a [UserCredentials] instance
 */
internal class EnvelopeErrorCallback(
    private val holder: ActionDetailsViewHolder,
    private val credentials: UserCredentials
) : (Int, String?) -> Unit {
    override fun invoke(errorCode: Int, message: String?) {
        onError(errorCode, message)
    }

    fun onError(errorCode: Int, message: String?) {
        ProgressDialogManager.dismissDialog()
        // Same branching as ActionFileErrorCallback: 2083 shows the DocuSign status, anything else
        // the version warning.
        if (errorCode == 2083) {
            holder.showDocuSignStatusStatic(credentials)
        } else {
            AndroidUtils.showVersionWarningAlert(holder.viewContext)
        }
    }
}
