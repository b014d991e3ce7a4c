package docusign

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.meet3.MyProfileInteractorImpl
import app.model.BinderTransaction
import app.model.UserProfile
import app.model.docs.DSRecipientList
import app.model.docs.DocumentList
import app.model.docs.RespCode
import app.model.docs.UserCredentials
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.TransactionViewModel
import entity.StepDraft
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * State of a DocuSign envelope action (type 75): the template's signers, the member picked for
 * each, and the envelope's documents. The envelope, template and account travel in the action's
 * custom data under "docusign".
 */
class NewEnvelopeViewModel : TransactionViewModel() {
    var templateId: String? = null
    var envelopeId: String? = null
    /** Id of the binder the envelope is sent to. */
    var docTitle: String? = null
    var locked = false
    val signers = mutableListOf<DSRecipientList.Item>()
    /** The member picked for each signer, by recipient id. */
    val recipients = mutableMapOf<String, UserProfile?>()
    var customDocs: DocumentList? = null
    val failureEvents = MutableLiveData<ActionCommitError>()

    init {
        actionConfig.type = 75
    }

    /** An existing action brings its own envelope; its signers can no longer change. */
    fun readEnvelopeId() {
        currentBinder?.docuSignData?.let {
            envelopeId = it.optString("envelope_id")
            templateId = it.optString("template_id")
            locked = !TextUtils.isEmpty(envelopeId)
        }
    }

    private fun credentials(): UserCredentials? = currentBinder?.docuSignData?.let { UserCredentials(it) }
        ?: DocuSignClient.getTagJson().let { if (TextUtils.isEmpty(it)) null else UserCredentials(JSONObject(it)) }

    private fun errorCode(resp: RespCode?) = if (resp?.code == "RESPONSE_ERROR_CENTRAL_OAUTH2") 2083 else 400

    fun hasRecipient(profile: UserProfile) = recipients.values.any { it?.userId == profile.userId }

    fun getRecipient(signer: DSRecipientList.Item) = recipients[signer.recipientId]

    private fun activeSigners() = signers.filter { !it.disabled }

    /** True when no signer is left to send to. */
    fun areAllSignersCompleted() = activeSigners().isEmpty()

    fun hasAllRecipients() = activeSigners().all { recipients[it.recipientId] != null }

    /** Some signers share a routing order (sign in parallel) while others follow in turn. */
    fun getMixedRouting() = signers.map { it.order }.distinct().size in 2 until signers.size

    fun hasDuplicateRecipients(): Boolean {
        val ids = activeSigners().map { recipients[it.recipientId]?.userId }
        return ids.distinct().size != ids.size
    }

    /** The envelope being edited, whose documents are loaded again. */
    fun getEditMessage(): String? = if (hasCurrentBinder()) envelopeId else null

    fun loadEditMessage() = preloadDocuments()

    /** A template's due time counts from sending; an existing action has a fixed date. */
    fun isRelativeDueTime() = !hasCurrentBinder()

    fun updateTitle(title: String?) {
        actionTitle = title
    }

    fun updateDescription(description: String?) {
        actionDescription = description
    }

    fun applyCustomData() {
        val json = credentials()?.let {
            JSONObject().put("auth_id", it.authId).put("account_id", it.accountId)
                .put("base_uri", it.baseUri).put("email", it.email)
        } ?: JSONObject()
        json.put("creator_user_id", MyProfileInteractorImpl.getInstance().config?.userId)
            .put("template_id", templateId).put("envelope_id", envelopeId)
        actionConfig.customData = JSONObject().put("docusign", json).toString()
    }

    fun preparePreview() = prepareActionView()

    /** One step a signer, in routing order; each step's sign action carries its recipient id. */
    override fun prepareActionView() {
        actionConfig.steps.clear()
        activeSigners().forEach { signer ->
            actionConfig.steps.add(StepDraft().apply {
                member = recipients[signer.recipientId]
                order = 100 * (signer.order ?: 1)
                status = 0
                actions.add(BinderTransaction.StepAction("Button1", "branding", "Sign",
                    JSONObject().put("recipient_id", signer.recipientId).toString(), "Signed",
                    false, false, false, "ACTION_TYPE_SIGN"))
            })
        }
    }

    fun preloadDocuments() {
        val id = envelopeId ?: return
        viewModelScope.launch {
            val docs = DocuSignClient.getDocuments(DocuSignClient.generateMoxoAccessToken(), credentials(), id)
            if (docs?.data != null) customDocs = docs
            else failureEvents.value = ActionCommitError(errorCode(docs), docs?.message)
        }
    }

    fun loadDocument(documentId: String, name: String, onSuccess: (String, File?) -> Unit, onFailure: (Int, String?) -> Unit) {
        viewModelScope.launch {
            val file = DocuSignClient.getDocument(DocuSignClient.generateMoxoAccessToken(), credentials(), envelopeId ?: "", documentId, name)
            if (file != null) onSuccess(documentId, file) else onFailure(400, null)
        }
    }

    fun downloadDocument(doc: DocumentList.Item, onSuccess: (File?) -> Unit, onFailure: (Int, String?) -> Unit) =
        loadDocument(doc.id ?: "", doc.name ?: "", { _, f -> onSuccess(f) }, onFailure)

    fun voidEnvelope(onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit) {
        viewModelScope.launch {
            val resp = DocuSignClient.voidEnvelope(DocuSignClient.generateMoxoAccessToken(), credentials(), envelopeId ?: "", "Edited")
            if (resp != null && resp.code != "RESPONSE_ERROR" && resp.code != "RESPONSE_ERROR_CENTRAL_OAUTH2") onSuccess()
            else onFailure(errorCode(resp), resp?.message)
        }
    }

    fun loadThumbnail(documentId: String, callback: (String, File?) -> Unit) {
        viewModelScope.launch {
            callback(documentId, DocuSignClient.getPageThumbnail(DocuSignClient.generateMoxoAccessToken(), credentials(), envelopeId ?: "", documentId))
        }
    }

    fun loadPageThumbnail(doc: DocumentList.Item, callback: (File?) -> Unit) = loadThumbnail(doc.id ?: "") { _, f -> callback(f) }
}
