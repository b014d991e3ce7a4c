package com.belrazo.binder.ui.action

import app.model.docs.DSRecipientList as RecipientListResponse
import app.model.docs.DSRecipientViewRequestBody as RecipientViewRequest
import app.model.docs.UserCredentials
import app.model.BinderTransaction
import org.json.JSONObject

/**
 * Opens the recipient preview of an envelope, committing the action first when [json]
 * has no envelope id.
 *
 * @param json a [JSONObject] holding the envelope and template ids
 * @param holder a [ActionDetailsViewHolder] instance
 * @param credentials a [UserCredentials] instance
 * @param action the [BinderTransaction.StepAction] being opened
 * @param transaction the [BinderTransaction] of the action
 * @param step the [BinderTransaction.Step] of the action
 */
internal class EnvelopeSender(
    private val json: JSONObject,
    private val holder: ActionDetailsViewHolder,
    private val credentials: UserCredentials,
    private val action: BinderTransaction.StepAction,
    private val transaction: BinderTransaction,
    private val step: BinderTransaction.Step
) : () -> Unit {
    override fun invoke() {
        onSend()
    }

    private fun onSend() {
        // optString returns an empty string when the key is absent, so a missing envelope_id takes
        // the commit branch.
        val envelopeId = json.optString("envelope_id")
        val templateId = json.optString("template_id")
        if (envelopeId.isNullOrEmpty()) {
            val signers = ArrayList<RecipientListResponse.Item>()
            val steps = (holder.mBaseObject as BinderTransaction).fetchSteps()
            // Builds one signer for every step of the transaction, not only the current one.
            for (s in steps) {
                val signerJson =
                    JSONObject(s.actions?.firstOrNull()?.payload ?: "{}")
                val assignee = s.assignee
                signers.add(
                    RecipientListResponse.Item(
                        signerJson.optString("recipient_id"),
                        name = assignee.fullName, email = assignee.email, clientUserId = assignee.userId
                    )
                )
            }
            val binder = holder.mBaseObject as BinderTransaction
            // The commit is asynchronous; the preview opens later in EnvelopeResultCallback once
            // the envelope id comes back.
            holder.dsCallback.commitAction(
                credentials, templateId, binder.binderId, binder.sequence, signers,
                binder.title, binder.subTitle,
                EnvelopeResultCallback(step, holder, transaction, action, credentials),
                EnvelopeErrorCallback(holder, credentials)
            )
        } else {
            val recipientId =
                JSONObject(action.payload).optString("recipient_id")
            val request = RecipientViewRequest(
                recipientId, (holder.mBaseObject as BinderTransaction).binderId,
                transaction.sequence, step.sequenceValue, action.id
            )
            holder.openRecipientPreview(credentials, envelopeId, request)
        }
    }
}
