package com.belrazo.binder.ui.action

import app.model.docs.DSEnvelope as EnvelopeResponse
import app.model.docs.DSRecipientViewRequestBody as RecipientViewRequest
import app.model.docs.UserCredentials
import app.model.BinderTransaction

/**
 * Opens the recipient preview of the envelope in an [EnvelopeResponse].
 *
 * @param step a [BinderTransaction.Step] instance
 * @param holder a [ActionDetailsViewHolder] instance
 * @param transaction a [BinderTransaction] instance
 * @param action a [BinderTransaction.StepAction] instance
 * @param credentials a [UserCredentials] instance
 */
internal class EnvelopeResultCallback(
    private val step: BinderTransaction.Step,
    private val holder: ActionDetailsViewHolder,
    private val transaction: BinderTransaction,
    private val action: BinderTransaction.StepAction,
    private val credentials: UserCredentials
) : (EnvelopeResponse?) -> Unit {
    override fun invoke(r: EnvelopeResponse?) {
        onResult(response = r)
    }

    fun onResult(response: EnvelopeResponse?) {
        // A null response does nothing, and the progress dialog is left as it is here.
        response?.let { rsp ->
            val recipientIds = rsp.data?.recipients
            // Recipient ids are keyed by the step's sequence number as a string, so step 3 reads
            // key "3"; a missing key gives a null recipientId.
            val recipientId = recipientIds?.get(step.sequenceValue.toString())
            val request = RecipientViewRequest(
                recipientId,
                (holder.mBaseObject as BinderTransaction).binderId,
                transaction.sequence,
                step.sequenceValue,
                action.id
            )
            val envelopeId = rsp.data?.id
            // Without an envelope id the preview is not opened, even though the request was built.
            if (envelopeId != null) {
                holder.openRecipientPreview(
                    credentials,
                    envelopeId,
                    request
                )
            }
        }
    }
}
