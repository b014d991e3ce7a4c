/*
 * Runs a template list screen on top of DocuSignClient. Each loading call posts REQUESTING to its
 * own LiveData, then launches a coroutine in viewModelScope that fetches an access token, usually
 * reads the stored credentials, and posts the outcome. Template pages build up in templateList,
 * and a new search cancels any search still running. loadTemplate records selectedTemplate before
 * fetching its detail, and createEnvelope stores the draft's recipients in templates before it
 * reports success.
 */
package docusign

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.docs.DsTemplate
import app.model.docs.DsTemplateList
import app.model.docs.DSEnvelope as EnvelopeResponse
import app.model.docs.DSRecipientList as RecipientListResponse
import app.model.docs.UserCredentials
import app.resource.LoadResult
import com.google.gson.Gson
import com.belrazo.util.Log
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DSTemplateListViewModel : ViewModel() {

    /*
     *  Attributes
     */
    val templateList = mutableListOf<DsTemplateList.TemplateItem>()
    /**
     * Keeps the latest list request so the next call can cancel it.
     */
    private var searchJob: Job? = null
    var selectedTemplate: DsTemplateList.TemplateItem? = null
        private set
    /**
     * Filled by createEnvelope with the recipient items of the last drafted envelope.
     */
    var templates: List<RecipientListResponse.Item>? = null
    /**
     * Read by retrieveTemplateList, where null is sent as "all".
     */
    var category: String? = null
    var keyword: String? = null


    /*
     *  LiveData fields
     */
    val templateListLiveData = MutableLiveData<LoadResult<List<DsTemplateList.TemplateItem>>>()
    val disconnectLiveData = MutableLiveData<LoadResult<Boolean>>()
    val flagLiveData = MutableLiveData<LoadResult<Boolean>>()
    val envelopeLiveData = MutableLiveData<LoadResult<EnvelopeResponse>>()
    val templateDetailLiveData = MutableLiveData<LoadResult<DsTemplate?>>()
    val documentFileLiveData = MutableLiveData<LoadResult<File>>()


    override fun onCleared() {
        selectedTemplate = null
        super.onCleared()
    }


    /*
     *  public APIs
     */
    fun createEnvelope(template: DsTemplateList.TemplateItem){
        Log.d(TAG, "createEnvelope: ")
        envelopeLiveData.value = LoadResult(LoadResult.LoadState.REQUESTING)
        viewModelScope.launch {
            val token = DocuSignClient.generateMoxoAccessToken()
            val creds = getUserCredentials()
            // The template must have an id, because the !! throws before any terminal state is
            // posted.
            val tempId = template.id!!
            val envelope = DocuSignClient.createEnvelopeDraft(token,tempId, creds)
            Log.d(TAG,"createEnvelope: envelope="+envelope)
            // A null draft reports FAILED like an error code, so observers always get a terminal
            // state for this case.
            if (envelope?.code != "RESPONSE_OK"){
                envelopeLiveData.value = LoadResult(LoadResult.LoadState.FAILED,400)
            }else{
                val creds = getUserCredentials()
                val envId = envelope.data?.id?:""
                templates = DocuSignClient.getRecipients(token,creds, envId)
                // Success needs at least one recipient, so a created draft with a null or empty
                // recipient list still reports FAILED with 400.
                if (!templates.isNullOrEmpty()){
                    // Copies the source template id onto the envelope that observers receive.
                    envelope.templateId= template.id
                    envelopeLiveData.value = LoadResult(envelope,LoadResult.LoadState.COMPLETED)
                }else{
                    envelopeLiveData.value = LoadResult(LoadResult.LoadState.FAILED,400)
                }
            }

        }
    }

    fun disconnect(){
        Log.d(TAG, "disconnect: ")
        disconnectLiveData.value = LoadResult(LoadResult.LoadState.REQUESTING)
        viewModelScope.launch {
            val token = DocuSignClient.generateMoxoAccessToken()
            val user = getUserCredentials()
            val authId = user?.authId?:""

            // Both disconnect results are only logged, and COMPLETED with true is posted whatever
            // they return.
            val t = DocuSignClient.deleteClientTokens(token,authId)
            Log.d(TAG, "disconnect: delete client tokens -> $t")

            val c = DocuSignClient.disconnect(user)
            Log.d(TAG, "disconnect: clear user tag -> $c")
            disconnectLiveData.value = LoadResult(true,LoadResult.LoadState.COMPLETED)
        }
    }


    /**
     * Reads credentials on every call rather than caching them, and returns null when the tag JSON
     * is null or empty, since TextUtils.isEmpty covers both.
     */
    fun getUserCredentials(): UserCredentials? {
        Log.d(TAG, "userCredentials: ")
        val jsonResult = DocuSignClient.getTagJson()
        return if (!TextUtils.isEmpty(jsonResult))
            Gson().fromJson(jsonResult, UserCredentials::class.java)
        else null
    }

    fun loadDocument(template: DsTemplateList.TemplateItem,doc: DsTemplate.Document){
        Log.d(TAG,"loadDocument: ")
        documentFileLiveData.value  = LoadResult(LoadResult.LoadState.REQUESTING)
        viewModelScope.launch {
            val token = DocuSignClient.generateMoxoAccessToken()
            val creds = getUserCredentials()
            val tempId= template.id!!
            val docId = doc.id?:""
            val name = doc.name?:""
            val file = DocuSignClient.getDocumentFromTemplate(token, tempId, docId, name, creds)
            // A missing file becomes FAILED with 400 and a fixed message.
            if (file == null){
                documentFileLiveData.value = LoadResult(
                    LoadResult.LoadState.FAILED,
                    400,
                    "load document failed"
                )
            }else{
                documentFileLiveData.value = LoadResult(file, LoadResult.LoadState.COMPLETED)
            }
        }
    }


    fun loadTemplate(item: DsTemplateList.TemplateItem) {
        Log.d(TAG, "loadTemplate: ")
        // Recorded before the request, so selectedTemplate changes even if the detail never
        // arrives.
        selectedTemplate = item
        templateDetailLiveData.value = LoadResult(LoadResult.LoadState.REQUESTING)

        viewModelScope.launch {
            val tk = DocuSignClient.generateMoxoAccessToken()
            val cred = getUserCredentials()
            val templateId = item.id!!
            val dsTemplate = DocuSignClient.getTemplate(tk, templateId, cred)
            // A null detail is still posted as COMPLETED, so observers must handle a null value.
            templateDetailLiveData.value = LoadResult(dsTemplate, LoadResult.LoadState.COMPLETED)
        }
    }

    fun retrieveTemplateList(start: Int = 0, count: Int = 20, query:String = "") {
        Log.d(TAG, "retrieveTemplateList: currentCategory=$category")
        templateListLiveData.value = LoadResult(LoadResult.LoadState.REQUESTING)
        // Cancelling the earlier active search keeps a slower, older response from overwriting
        // newer results.
        val job = searchJob
        if (job != null && job.isActive) {
            job.cancel()
        }
        searchJob = viewModelScope.launch {
            val tkn = DocuSignClient.generateMoxoAccessToken()
            // This local copy shadows the property, and a null category falls back to "all".
            var category = category?:"all"
            val templateResponse = DocuSignClient.getTemplates(category, tkn, query, start, count)
            // On failure templateList is left untouched and the server message, possibly null, is
            // passed on.
            if(templateResponse == null || templateResponse.code != "RESPONSE_OK") {
                templateListLiveData.value = LoadResult(
                    LoadResult.LoadState.FAILED,
                    400,
                    templateResponse?.message
                )
                return@launch
            }
            // With count 20, start 0 replaces the list with the first page, and a later start 20
            // appends the next page to reach 40 items.
            if (start == 0) {
                templateList.clear()
            }
            templateResponse.data?.run {
                templateList.addAll(this)
            }
            // Posts a copy, so later page appends do not change a list that observers already
            // hold.
            templateListLiveData.value =
                LoadResult(templateList.toList(), LoadResult.LoadState.COMPLETED)
        }
    }

    companion object {
        private const val TAG = "DSTemplateListViewModel"
    }
}
