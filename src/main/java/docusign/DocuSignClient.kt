/*
 * Wraps the signing service's REST endpoints in one shared client. Most request methods build an
 * "Integration" authorization header from an access token and credential fields, enqueue a
 * Retrofit call, and hand the reply to one of the private Callback classes. Those callbacks either
 * resume a suspended coroutine with a value (null on failure) or invoke success and failure
 * lambdas, mapping the body code RESPONSE_ERROR_CENTRAL_OAUTH2 to 2083 and RESPONSE_ERROR or
 * transport errors to 400. The download callbacks share one rule: a JSON body is parsed as a
 * RawFile that names a local path, and any other body is copied once to
 * cacheDirectory/<folder>/<prefix>_<suffix>. Stored credentials live as JSON in one profile entry,
 * which save, disconnect, isLinked, authId and credentials() read or write.
 */
package docusign

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.model.docs.DSEnvelope as EnvelopeResponse
import app.model.docs.RawFile
import app.model.docs.DSRecipientViewRequestBody as RecipientViewRequest
import app.model.docs.DSRecipientView as RecipientViewResponse
import app.model.docs.RespCode
import app.model.docs.UserCredentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.meet3.ResultListener
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import api.oauth.BaseClient
import integration.DocuSignService
import app.model.docs.DocumentList
import com.google.gson.JsonSyntaxException
import java.io.FileOutputStream
import java.net.SocketException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CancellableContinuation
import app.meet3.MyProfileInteractorImpl
import app.model.docs.DsUserInfo
import app.model.docs.DsTemplate
import app.model.docs.DsTemplateList
import app.model.docs.DSRecipientList as RecipientList
import org.json.JSONObject
import com.talmelor.central.auth.AuthResult
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Singleton whose only mutable field is cacheDirectory. Requests get the Retrofit service through
 * getService() from the base class and keep no per-call state here.
 */
object DocuSignClient : BaseClient<DocuSignService>() {

    /** Where downloaded documents are kept; the application sets it at start. */
    var cacheDirectory: File? = null

    /**
     * Builds the Retrofit proxy for DocuSignService from the base class's retrofit instance.
     */
    override fun createService(): DocuSignService = retrofit.create(DocuSignService::class.java)

    /**
     * Bridges an envelope call to a suspended coroutine. Any HTTP response resumes with its parsed
     * body and a transport failure resumes with null, so the caller sees one null for both cases.
     */
    private class ResumeCallback(private val continuation: Continuation<EnvelopeResponse?>) :
        Callback<EnvelopeResponse> {

        override fun onFailure(call: Call<EnvelopeResponse>, t: Throwable) {
            // The throwable is dropped, so callers only get null.
            continuation.resume(null)
        }

        override fun onResponse(
            call: Call<EnvelopeResponse>,
            response: Response<EnvelopeResponse>
        ) {
            // body() is null for error statuses and for empty bodies, so both of those also resume
            // with null.
            continuation.resume(response.body())
        }
    }

    /**
     * Routes an envelope response to lambdas by the body's code field, not by the HTTP status.
     * RESPONSE_ERROR_CENTRAL_OAUTH2 gives failure code 2083, RESPONSE_ERROR gives 400, and
     * everything else goes to success.
     */
    private class ResponseErrorCallback(
        private val failureCallback: (Int, String?) -> Unit,
        private val successCallback: (EnvelopeResponse?) -> Unit
    ) : Callback<EnvelopeResponse> {
        override fun onFailure(call: Call<EnvelopeResponse>, t: Throwable) {
            // A transport failure is reported as 400 with the throwable's message, which may be
            // null.
            failureCallback.invoke(HttpURLConnection.HTTP_BAD_REQUEST, t.message)
        }

        override fun onResponse(
            call: Call<EnvelopeResponse>,
            response: Response<EnvelopeResponse>
        ) {
            val respCode = response.body()
            // Example: a 500 reply with no body gives respCode null. That falls to the else
            // branch, so successCallback receives null.
            when (respCode?.code) {
                "RESPONSE_ERROR_CENTRAL_OAUTH2" -> {
                    // 2083 is the code this object passes for the RESPONSE_ERROR_CENTRAL_OAUTH2
                    // body code, here and in the other callbacks that check it.
                    failureCallback.invoke(2083, respCode?.message)
                }
                "RESPONSE_ERROR" -> {
                    failureCallback.invoke(HttpURLConnection.HTTP_BAD_REQUEST, respCode?.message)
                }
                else -> {
                    successCallback.invoke(respCode)
                }
            }
        }
    }

    /**
     * Applies the same code-to-failure mapping as ResponseErrorCallback to recipient view replies.
     * A null body also ends in successCallback with null.
     */
    private class RecipientViewCallback(
        private val failureCallback: (Int, String?) -> Unit,
        private val successCallback: (RecipientViewResponse?) -> Unit
    ) : Callback<RecipientViewResponse> {
        override fun onFailure(call: Call<RecipientViewResponse>, t: Throwable) {
            failureCallback.invoke(HttpURLConnection.HTTP_BAD_REQUEST, t.message)
        }

        override fun onResponse(
            call: Call<RecipientViewResponse>,
            response: Response<RecipientViewResponse>
        ) {
            val respCode = response.body()

            // Logs the parsed body's string form before the code is checked.
            Log.d("DocuSignClient", "createRecipientView: view url = $respCode")


            when (respCode?.code) {
                "RESPONSE_ERROR_CENTRAL_OAUTH2" -> {
                    failureCallback.invoke(2083, respCode?.message)
                }
                "RESPONSE_ERROR" -> {
                    failureCallback.invoke(HttpURLConnection.HTTP_BAD_REQUEST, respCode?.message)
                }
                else -> {
                    successCallback.invoke(respCode)
                }
            }
        }
    }

    /**
     * Suspends only while the access token is fetched. The HTTP call is then enqueued and the
     * method returns before any reply, which reaches the lambdas later through
     * RecipientViewCallback on Retrofit's callback executor.
     */
    suspend fun createRecipientViewJob(
        request: RecipientViewRequest,
        credentials: UserCredentials?,
        templateId: String?,
        failureCallback: (Int, String?) -> Unit,
        successCallback: (RecipientViewResponse?) -> Unit
    ) {
        val accessToken = generateMoxoAccessToken()
        // The request model serializes itself, and the result is sent as a UTF-8 JSON body.
        val requestBody = request.toJson().toRequestBody("application/json; charset=utf-8".toMediaType())
        val serviceProvider = getService()

        // With null credentials each field interpolates as the literal text null, for example
        // auth_id=null, rather than being left out.
        val authToken =
            "Integration access_token=$accessToken, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri}, creator_user_id=${credentials?.creatorUserId}"

        val call = serviceProvider.createRecipientView(
            authToken,
            credentials?.accountId,
            templateId,
            requestBody
        )

        // The callback holds both lambdas until Retrofit delivers the result. Nothing is returned
        // to the caller.
        call.enqueue(RecipientViewCallback(failureCallback, successCallback))
    }

    /**
     * Both lambdas are optional, and a null one makes its outcome a no-op. Only the HTTP status
     * decides the outcome; the RespCode body is not read.
     */
    private class DeleteEnvelopeCallback(
        private val successCallback: (() -> Unit)?,
        private val failureCallback: ((Int, String?) -> Unit)?
    ) : Callback<RespCode> {
        override fun onFailure(call: Call<RespCode>, t: Throwable) {
            failureCallback?.invoke(HttpURLConnection.HTTP_BAD_REQUEST, t.message)
        }

        override fun onResponse(call: Call<RespCode>, response: Response<RespCode>) {
            // A successful status counts as success; an error status or a transport failure
            // reaches the failure callback.
            if (response.isSuccessful) successCallback?.invoke()
            else failureCallback?.invoke(response.code(), response.message())
        }
    }

    /**
     * Fire-and-forget wrapper that returns the launched Job at once. The result arrives only
     * through the lambdas.
     */
    fun deleteEnvelope(
        scope: CoroutineScope,
        envelopeId: String,
        credentials: UserCredentials?,
        successCallback: () -> Unit,
        failureCallback: ((Int, String?) -> Unit)?
    ) = scope.launch { deleteEnvelopeJob(credentials, envelopeId, successCallback, failureCallback) }

    /**
     * Suspends for the token, then enqueues the delete and returns. Success or failure is decided
     * later by DeleteEnvelopeCallback from the HTTP status.
     */
    suspend fun deleteEnvelopeJob(
        credentials: UserCredentials?,
        envelopeId: String,
        successCallback: () -> Unit,
        failureCallback: ((Int, String?) -> Unit)?
    ) {
        val accessToken = generateMoxoAccessToken()
        val serviceProvider = getService()

        val authToken =
            "Integration access_token=$accessToken, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri},creator_user_id=${credentials?.creatorUserId}"

        // The envelope is addressed by the account id from the credentials, which may be null, and
        // the given envelopeId.
        val call = serviceProvider.deleteEnvelope(
            authToken,
            credentials?.accountId, envelopeId
        )

        call.enqueue(DeleteEnvelopeCallback(successCallback, failureCallback))
    }

    /**
     * Resumes with the RespCode body on any HTTP response and with null on a transport failure.
     * voidEnvelope awaits its result through this callback.
     */
    private class ResumeResponseCallback(private val continuation: Continuation<RespCode?>) :
        Callback<RespCode> {
        override fun onFailure(call: Call<RespCode>, t: Throwable) {
            continuation.resume(null)
        }

        override fun onResponse(call: Call<RespCode>, response: Response<RespCode>) {
            continuation.resume(response.body())
        }
    }

    /**
     * Turns a profile-store listener into a Boolean for disconnect. Success resumes true; any
     * error resumes false, and its code and message are discarded.
     */
    private class VoidResultCallback(private val continuation: Continuation<Boolean>) : ResultListener<Void> {
        override fun onSuccess(void: Void?) {
            continuation.resume(true)
        }

        override fun onError2(code: Int, message: String?) {
            continuation.resume(false)
        }
    }

    /**
     * Download handler for getDocument. It resumes with a File, or with null when the call fails,
     * the JSON has no path or cannot be parsed, or the copy throws an IOException.
     */
    private class DocumentCallback(private val continuation: Continuation<File?>,
                                   private val folderName: String,
                                   private val prefix: String,
                                   private val suffix: String
    ) : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            continuation.resume(null)
        }

        override fun onResponse(
            call: Call<ResponseBody>,
            response: Response<ResponseBody>
        ) {
            val responseBody = response.body()
            // The content subtype picks the branch. A null body or a missing content type counts
            // as not JSON and takes the file branch below.
            Log.d("DocuSignClient", "getDocument: response content type = ${responseBody?.contentType()}")
            // A JSON body refers to a file that is already stored locally
            if (responseBody?.contentType()?.subtype == "json") {
                try {
                    // Gson reads straight from the body's character stream. A RawFile without data
                    // or localFilePath yields a null path.
                    var rawFile = Gson().fromJson(
                        responseBody.charStream(),
                        RawFile::class.java
                    )

                    val path = rawFile?.data?.localFilePath
                    // TextUtils.isEmpty treats null and "" alike, so the !! on the next line only
                    // runs on a non-empty path.
                    if (!TextUtils.isEmpty(path)) {
                        continuation.resume(File(path!!))
                    } else {
                        continuation.resume(null)
                    }
                } catch (e: JsonParseException) {
                    // Catching JsonParseException also catches Gson's JsonSyntaxException
                    // subclass, so malformed JSON ends here with null.
                    Log.e("DocuSignClient", "getDocument: exception=${e.message}")
                    continuation.resume(null)
                }
            } else {
                // Otherwise the body is the document itself; it is written to the cache once
                val cacheDir = cacheDirectory
                // mkdirs creates the folder when it is missing, and its result is not checked.
                // With a null cacheDirectory, File treats folderName as a path relative to the
                // working directory.
                val rootDir = File(cacheDir, folderName).apply {
                    mkdirs()
                }
                // The cache name is prefix_suffix. Example: folder "e1", prefix "d2" and suffix
                // "a.pdf" give e1/d2_a.pdf under cacheDirectory.
                val documentFile = File(rootDir, "${prefix}_$suffix")
                // An existing file is resumed without reading the body, so the first stored copy
                // for that name is reused on later calls.
                if (!documentFile.exists()) {
                    val inputStream = responseBody?.byteStream()
                    // With a null body nothing is written, and the File resumed below may not
                    // exist on disk.
                    if (inputStream != null) {
                        // Opening the output stream creates or truncates the target file before
                        // any bytes are copied.
                        val outputStream = documentFile.outputStream()
                        try {
                            inputStream.copyTo(outputStream)
                        } catch (e: IOException) {
                            // A partial copy is removed so it is not reused as a cached document,
                            // and the download resumes with null.
                            Log.e("DocuSignClient", "getDocument: exception=${e.message}")
                            // The stream is closed before delete so the partial file can be
                            // removed. The return below still runs the finally block, which closes
                            // it a second time; a second close of a FileOutputStream has no
                            // effect.
                            outputStream.close()
                            documentFile.delete()
                            continuation.resume(null)
                            return
                        } finally {
                            // The streams are closed whether or not the copy succeeds.
                            outputStream.close()
                            inputStream.close()
                        }
                    }
                }
                // Reached after a successful copy or when the file was already cached. Both cases
                // resume with the same File path.
                continuation.resume(documentFile)
            }
        }
    }

    /**
     * Works like DocumentCallback but reports through lambdas launched in scope, so they run on
     * that scope's dispatcher. Its JSON branch also separates the 2083 auth error from a generic
     * invalid document.
     */
    private class DocumentForRecipientViewCallback(private val scope: CoroutineScope,
                                                   private val successCallback: (File) -> Unit,
                                                   private val failureCallback: (Int, String?) -> Unit,
                                                   private val folderName: String,
                                                   private val prefix: String,
                                                   private val suffix: String
    ) : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            // The failure is delivered through scope.launch, so it runs only while scope is still
            // active.
            scope.launch { failureCallback.invoke(HttpURLConnection.HTTP_BAD_REQUEST, t.message) }
        }

        override fun onResponse(
            call: Call<ResponseBody>,
            response: Response<ResponseBody>
        ) {
            // Parsing and the file copy happen inside this coroutine, on whatever dispatcher scope
            // uses, not on Retrofit's callback thread.
            scope.launch {

                val responseBody = response.body()
                Log.d("DocuSignClient", "getDocumentForRecipientView: response content type = ${responseBody?.contentType()}")
                // A JSON body refers to a locally stored file or carries an error
                if (responseBody?.contentType()?.subtype == "json") {
                    try {
                        var rawFile = Gson().fromJson(
                            responseBody.charStream(),
                            RawFile::class.java
                        )

                        // A non-empty local path means the document is already on the device and
                        // is handed over without any copy.
                        val path = rawFile?.data?.localFilePath
                        if (!TextUtils.isEmpty(path)) {
                            successCallback.invoke(File(path!!))
                        } else {
                            // Reached only when the path is empty. The body's code chooses between
                            // 2083 with the server message and 400 with fixed text.
                            if (rawFile?.code == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
                                failureCallback.invoke(2083, rawFile?.message)
                            } else {
                                failureCallback.invoke(HttpURLConnection.HTTP_BAD_REQUEST, "invalid document")
                            }
                        }
                    } catch (e: JsonParseException) {
                        Log.e("DocuSignClient", "getDocumentForRecipientView: exception=${e.message}")
                        // Unparseable JSON becomes 400 with a fixed message; the parser's own
                        // message is only logged.
                        failureCallback.invoke(HttpURLConnection.HTTP_BAD_REQUEST, "failed to get document")
                    }
                } else {
                    // Otherwise the body is the document itself; it is written to the cache once
                    val cacheDir = cacheDirectory
                    // Same cache layout as DocumentCallback:
                    // cacheDirectory/folderName/prefix_suffix.
                    val rootDir = File(cacheDir, folderName).apply {
                        mkdirs()
                    }
                    val documentFile = File(rootDir, "${prefix}_$suffix")
                    // An existing file at this name is passed to successCallback without reading
                    // the body.
                    if (!documentFile.exists()) {
                        val inputStream = responseBody?.byteStream()
                        if (inputStream != null) {
                            val outputStream = documentFile.outputStream()
                            inputStream.copyTo(outputStream)
                            outputStream.close()
                            inputStream.close()
                        }
                    }
                    // successCallback also receives the File when the body was null and nothing
                    // was written.
                    successCallback.invoke(documentFile)
                }
            }
        }
    }


    /**
     * Downloads the document of the given template for the recipient view.
     *
     * @param credentials the user credentials.
     * @param chatId the id of binder
     * @param coroutineScope Receive the success or fail callback in this coroutine
     * @param onSuccess success callback
     */

    fun getDocumentForRecipientView(
        credentials: UserCredentials?,
        chatId: String,
        templateId: String,
        coroutineScope: CoroutineScope,
        onSuccess: (File) -> Unit,
        onFail: (Int, String?) -> Unit,
        fileName: String
    ) {
        // Everything runs in coroutineScope: the token is fetched, the download is enqueued, and
        // both outcomes are relaunched in the same scope so onSuccess and onFail run there.
        coroutineScope.launch {
            generateMoxoAccessToken().let {
                // creator_user_id is appended only when the profile's user id differs from
                // credentials.creatorUserId. Example: both "u1" gives a header ending at base_uri,
                // and TextUtils.equals also treats two nulls as equal.
                getService().downloadDocument(
                    "Integration access_token=${it}, " +
                            "auth_id=${credentials?.authId}, " +
                            "base_uri=${credentials?.baseUri}${if (TextUtils.equals(MyProfileInteractorImpl.getInstance().config.userId, credentials?.creatorUserId)) "" else ", creator_user_id=" + credentials?.creatorUserId}",
                    "application/pdf",
                    credentials?.accountId,
                    chatId,
                    templateId
                ).enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        coroutineScope.launch {
                            // A transport failure is reported as 400 with the throwable's message.
                            onFail.invoke(400, t.message)
                        }
                    }

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        coroutineScope.launch {
                            val responseContent = response.body()
                            Log.d(
                                "DocuSignClient",
                                "getDocumentFromTemplate: response content type = ${responseContent?.contentType()}"
                            )
                            // A null body or a non-JSON type goes to the file branch, as in the
                            // callback classes.
                            if (responseContent?.contentType()?.subtype == "json") {
                                try {
                                    val fileInfo =
                                        Gson().fromJson(responseContent.string(), RawFile::class.java)
                                    val fileUrl = fileInfo?.data?.localFilePath
                                    if (!TextUtils.isEmpty(fileUrl)) {
                                        // Reads localFilePath again from fileInfo; the check above
                                        // has already shown it is non-empty.
                                        onSuccess.invoke(File(fileInfo?.data?.localFilePath!!))
                                    } else if (fileInfo?.code == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
                                        // An empty path with the auth error code gives 2083 and
                                        // the server's message.
                                        onFail.invoke(2083, fileInfo.message)
                                    } else {
                                        onFail.invoke(400, "invalid document")
                                    }
                                } catch (e: JsonSyntaxException) {
                                    Log.e(
                                        "DocuSignClient",
                                        "getDocumentFromTemplate: exception=${e.message}"
                                    )
                                    // Malformed JSON is reported as 400 with a fixed message; the
                                    // parser's message only goes to the log.
                                    onFail.invoke(400, "failed to get document")
                                }
                            } else {
                                // The cache folder is cacheDirectory/chatId, and the file name
                                // joins templateId and fileName. Example: chat "c7", template
                                // "t3", name "a.pdf" give c7/t3_a.pdf.
                                val decryptedFile = File(
                                    cacheDirectory, chatId
                                )
                                decryptedFile.mkdirs()
                                val file = File(
                                    decryptedFile,
                                    "${templateId}_${fileName}"
                                )
                                // An existing file is reused without reading the body, so a repeat
                                // call with the same ids gets the first stored copy.
                                if (!file.exists()) {
                                    // A null body skips the copy, and the File below is still
                                    // passed to onSuccess whether or not it exists.
                                    responseContent?.byteStream()?.let { body ->
                                        val dateBuf = body
                                        val fileOutputStream = FileOutputStream(file)
                                        dateBuf.copyTo(fileOutputStream)
                                        fileOutputStream.close()
                                        body.close()
                                    }
                                }
                                // onSuccess runs after the copy has finished and the stream is
                                // closed, or right away for a cached file.
                                onSuccess.invoke(file)
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Same flow as getDocumentForRecipientView, but it calls downloadTemplateDocument with fileId
     * and caches the result as chatId/fileId_fileName.
     */
    fun getDocumentFromTemplate(
        credentials: UserCredentials?,
        chatId: String,
        fileId: String,
        coroutineScope: CoroutineScope,
        onSuccess: (File) -> Unit,
        onFail: (Int, String?) -> Unit,
        fileName: String
    ) {
        coroutineScope.launch {
            // The header is built as above, leaving out creator_user_id when the profile user id
            // matches the credentials.
            generateMoxoAccessToken().let {
                getService().downloadTemplateDocument(
                    "Integration access_token=${it}, " +
                            "auth_id=${credentials?.authId}, " +
                            "base_uri=${credentials?.baseUri}${if (TextUtils.equals(MyProfileInteractorImpl.getInstance().config.userId, credentials?.creatorUserId)) "" else ", creator_user_id=" + credentials?.creatorUserId}",
                    "application/pdf",
                    credentials?.accountId,
                    chatId,
                    fileId
                ).enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        coroutineScope.launch {
                            // A transport failure is reported as 400 inside the scope, so it is
                            // dropped once the scope is cancelled.
                            onFail.invoke(400, t.message)
                        }
                    }

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        coroutineScope.launch {
                            val responseContent = response.body()
                            Log.d(
                                "DocuSignClient",
                                "getDocumentFromTemplate: response content type = ${responseContent?.contentType()}"
                            )
                            // A JSON body either names a local file or carries an error code; any
                            // other body is the document itself.
                            if (responseContent?.contentType()?.subtype == "json") {
                                try {
                                    val fileInfo =
                                        Gson().fromJson(responseContent.string(), RawFile::class.java)
                                    val fileUrl = fileInfo?.data?.localFilePath
                                    if (!TextUtils.isEmpty(fileUrl)) {
                                        onSuccess.invoke(File(fileInfo?.data?.localFilePath!!))
                                    } else if (fileInfo?.code == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
                                        // The auth error code maps to 2083 with the server
                                        // message, the same mapping as the other download paths.
                                        onFail.invoke(2083, fileInfo.message)
                                    } else {
                                        onFail.invoke(400, "invalid document")
                                    }
                                } catch (e: JsonSyntaxException) {
                                    Log.e(
                                        "DocuSignClient",
                                        "getDocumentFromTemplate: exception=${e.message}"
                                    )
                                    onFail.invoke(400, "failed to get document")
                                }
                            } else {
                                val decryptedFile = File(
                                    cacheDirectory, chatId
                                )
                                decryptedFile.mkdirs()
                                // Example: fileId "f9" and fileName "b.pdf" under chat "c1" give
                                // c1/f9_b.pdf. A later call with the same ids reuses that file.
                                val file = File(
                                    decryptedFile,
                                    "${fileId}_${fileName}"
                                )
                                if (!file.exists()) {
                                    responseContent?.byteStream()?.let { body ->
                                        val dateBuf = body
                                        val fileOutputStream = FileOutputStream(file)
                                        dateBuf.copyTo(fileOutputStream)
                                        fileOutputStream.close()
                                        body.close()
                                    }
                                }
                                // Called for a freshly copied file, a cached file, or a null body
                                // that left nothing on disk.
                                onSuccess.invoke(file)
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Downloads one page image of fileId in chatId. Success gives a local File; onFail receives
     * 400 with either a message or null.
     */
    fun getPageThumbnailForRecipientView(
        onFail: (Int, String?) -> Unit,
        chatId: String,
        fileId: String,
        page: Int,
        credentials: UserCredentials?,
        onSuccess: (File) -> Unit,
        coroutineScope: CoroutineScope
    ) {
        coroutineScope.launch {
            generateMoxoAccessToken().let {
                // The header rule matches the other chat downloads, and "application/json" and the
                // page number are passed with the ids.
                getService().downloadDocumentPage(
                    "Integration access_token=${it}, " +
                            "auth_id=${credentials?.authId}, " +
                            "base_uri=${credentials?.baseUri}${if (TextUtils.equals(MyProfileInteractorImpl.getInstance().config.userId, credentials?.creatorUserId)) "" else ", creator_user_id=" + credentials?.creatorUserId}",
                    "application/json",
                    credentials?.accountId,
                    chatId,
                    fileId,
                    page
                ).enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        coroutineScope.launch {
                            val responseContent = response.body()
                            Log.d(
                                "DocuSignClient",
                                "getPageThumbnail: response content type = ${responseContent?.contentType()}"
                            )
                            if (responseContent?.contentType()?.subtype == "json") {
                                try {
                                    val fileInfo =
                                        Gson().fromJson(responseContent.string(), RawFile::class.java)
                                    val fileUrl = fileInfo?.data?.localFilePath
                                    if (!TextUtils.isEmpty(fileUrl)) {
                                        onSuccess.invoke(File(fileInfo?.data?.localFilePath!!))
                                    } else {
                                        // Both an empty path and bad JSON report null as the
                                        // message, so the caller only gets the 400 code.
                                        onFail.invoke(400, null)
                                    }
                                } catch (e: JsonSyntaxException) {
                                    Log.e("DocuSignClient", "getPageThumbnail: exception=${e.message}")
                                    onFail.invoke(400, null)
                                }
                            } else {
                                val decryptedFile = File(
                                    cacheDirectory, chatId
                                )
                                decryptedFile.mkdirs()
                                // The page number is the suffix. Example: fileId "f2" and page 3
                                // give chatId/f2_3, so each page is cached separately.
                                val file = File(
                                    decryptedFile,
                                    "${fileId}_$page"
                                )
                                if (!file.exists()) {
                                    responseContent?.byteStream()?.let { body ->
                                        val dateBuf = body
                                        val fileOutputStream = FileOutputStream(file)
                                        dateBuf.copyTo(fileOutputStream)
                                        fileOutputStream.close()
                                        body.close()
                                    }
                                }
                                // The cached or newly written page file is passed to onSuccess
                                // inside the scope.
                                onSuccess.invoke(file)
                            }
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        // Cancellation and socket errors are dropped without calling onFail. Other
                        // failures are reported as 400 with the message.
                        if (!CancellationException::class.java.isInstance(t) && !SocketException::class.java.isInstance(
                                t
                            )
                        ) {
                            coroutineScope.launch {
                                onFail.invoke(400, t.message)
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Bridges page image downloads for getPageThumbnail and loadTemplateThumbnail. Each branch
     * resumes with Result.success and uses null to stand for failure, so no exception is raised in
     * the waiting coroutine.
     */
    private class PageThumbnailCallback(
        private val continuation: CancellableContinuation<File?>,
        private val dirName: String,
        private val prefix: String,
        private val pageNumber: Int
    ) : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            // resumeWith(Result.success(x)) has the same effect as resume(x). A continuation that
            // was already cancelled ignores the late value.
            continuation.resumeWith(Result.success(null))
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            val responseContent = response.body()
            Log.d(
                "DocuSignClient",
                "getPageThumbnail: response content type = ${responseContent?.contentType()}"
            )
            // The content type decides between a JSON reference and raw image bytes. A null body
            // takes the file branch.
            if (responseContent?.contentType()?.subtype == "json") {
                try {
                    val fileInfo =
                        Gson().fromJson(responseContent.string(), RawFile::class.java)
                    val fileUrl = fileInfo?.data?.localFilePath
                    if (!TextUtils.isEmpty(fileUrl)) {
                        // A non-empty path returns the already stored image without any copy.
                        continuation.resumeWith(Result.success(File(fileInfo?.data?.localFilePath!!)))
                    } else {
                        continuation.resumeWith(Result.success(null))
                    }
                } catch (e: JsonSyntaxException) {
                    Log.e(
                        "DocuSignClient",
                        "getPageThumbnail: exception=${e.message}"
                    )
                    // Unparseable JSON resumes with null, the same value as a transport failure.
                    continuation.resumeWith(Result.success(null))
                }
            } else {
                val decryptedFile = File(
                    cacheDirectory, dirName
                )
                decryptedFile.mkdirs()
                // Example: getPageThumbnail passes page 1, so document "d4" of envelope "e2" is
                // cached as e2/d4_1.
                val file = File(decryptedFile, "${prefix}_$pageNumber")
                if (!file.exists()) {
                    // A null body writes nothing, yet the File is still resumed below.
                    responseContent?.byteStream()?.let { body ->
                        val fileOutputStream = FileOutputStream(file)
                        body.copyTo(fileOutputStream)
                        fileOutputStream.close()
                        body.close()
                    }
                }
                continuation.resumeWith(Result.success(file))
            }
        }
    }

    /**
     * The continuation form of the template download. getDocumentFromTemplate passes the template
     * id as dirName and the document id as prefix, so files land at templateId/documentId_name.
     */
    private class TemplateDownloadCallback(
        private val continuation: Continuation<File?>,
        private val dirName: String,
        private val prefix: String,
        private val suffix: String
    ) : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            // A transport failure resumes with null.
            continuation.resumeWith(Result.success(null))
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            val responseContent = response.body()
            Log.d(
                "DocuSignClient",
                "getDocumentFromTemplate: response content type = ${responseContent?.contentType()}"
            )
            // Same JSON-or-bytes split as the other download callbacks.
            if (responseContent?.contentType()?.subtype == "json") {
                try {
                    val fileInfo =
                        Gson().fromJson(responseContent.string(), RawFile::class.java)
                    val fileUrl = fileInfo?.data?.localFilePath
                    if (!TextUtils.isEmpty(fileUrl)) {
                        continuation.resumeWith(
                            Result.success(
                                File(fileInfo?.data?.localFilePath!!)
                            )
                        )
                    } else {
                        // An empty path resumes with null, with no distinction for the auth error
                        // code.
                        continuation.resumeWith(Result.success(null))
                    }
                } catch (e: JsonSyntaxException) {
                    Log.e(
                        "DocuSignClient",
                        "getDocumentFromTemplate: exception=${e.message}"
                    )
                    continuation.resumeWith(Result.success(null))
                }
            } else {
                val decryptedFile = File(
                    cacheDirectory, dirName
                )
                decryptedFile.mkdirs()
                val file = File(decryptedFile, "${prefix}_$suffix")
                // An existing file is reused without reading the body.
                if (!file.exists()) {
                    responseContent?.byteStream()?.let { body ->
                        val fileOutputStream = FileOutputStream(file)
                        body.copyTo(fileOutputStream)
                        fileOutputStream.close()
                        body.close()
                    }
                }
                continuation.resumeWith(Result.success(file))
            }
        }
    }

    /**
     * Resumes with the DocumentList body, or null on a transport failure, an error status or an
     * empty body. getDocuments awaits it.
     */
    private class ResponseCallback(
        private val continuation: Continuation<DocumentList?>
    ) : Callback<DocumentList> {
        override fun onResponse(call: Call<DocumentList>, response: Response<DocumentList>) {
            continuation.resumeWith(Result.success(response.body()))
        }

        override fun onFailure(call: Call<DocumentList>, t: Throwable) {
            continuation.resumeWith(Result.success(null))
        }
    }

    //======================================================================
    //== Callback classes
    //======================================================================

    //----------------------------------------------------------------------
    //-- getUserInfo()
    //----------------------------------------------------------------------

    /**
     * Callback class used by the function that gets user info.
     */
    private class UserInfoCallback(
            private val continuation: Continuation<DsUserInfo?>,
    ) : Callback<DsUserInfo> {
        /**
         * Logs the full user info body before resuming.
         */
        override fun onResponse(call: Call<DsUserInfo>, response: Response<DsUserInfo>) {
            Log.d("DocuSignClient", "User info: ${response.body()}")
            // A non-2xx reply also resumes with null, because body() is null then.
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<DsUserInfo>, t: Throwable) {
            // A transport failure resumes with null, which save reports as 400.
            continuation.resume(null)
        }
    }

    //----------------------------------------------------------------------
    //-- save()
    //----------------------------------------------------------------------

    /**
     * Callback to handle onSuccess or onError as they come in.
     */
    private class SaveResultCallback(
        private val success: (() -> Unit)?,
        private val failure: ((Int, String?) -> Unit)?
    ) : ResultListener<Void?> {
        /**
         * A null lambda makes the matching outcome a no-op.
         */
        override fun onSuccess(v: Void?) {
            success?.invoke()
        }

        override fun onError2(i: Int, s: String?) {
            // The store's error code and message are passed through unchanged.
            failure?.invoke(i, s)
        }
    }

    //----------------------------------------------------------------------
    //-- Pass-through callbacks
    //----------------------------------------------------------------------

    /**
     * Callback class that resumes with the response body, or null on failure.
     */
    @Suppress("unused")
    private class PassThroughCallbackA(
            private val continuation: Continuation<RespCode?>
    ) : Callback<RespCode> {
        /**
         * Resumes with null on a transport failure, as ResumeResponseCallback does.
         */
        override fun onFailure(call: Call<RespCode>, t: Throwable) {
            continuation.resume(null)
        }

        /**
         * Resumes with the body, or null for an error status or an empty body.
         */
        override fun onResponse(call: Call<RespCode>, response: Response<RespCode>) {
            continuation.resume(response.body())
        }
    }

    /**
     * Callback class that resumes with the response body, or null on failure.
     */
    @Suppress("unused")
    private class PassThroughCallbackB(
            private val continuation: Continuation<RespCode?>
    ) : Callback<RespCode> {
        /**
         * Same behaviour as PassThroughCallbackA: null on failure, otherwise the body.
         */
        override fun onFailure(call: Call<RespCode>, t: Throwable) {
            continuation.resume(null)
        }

        override fun onResponse(call: Call<RespCode>, response: Response<RespCode>) {
            continuation.resume(response.body())
        }
    }

    /**
     * Callback class that resumes with the response body, or null on failure.
     */
    @Suppress("unused")
    private class PassThroughCallbackC(
        private val continuation: Continuation<RespCode?>
    ): Callback<RespCode> {
        /**
         * Same behaviour as PassThroughCallbackA: null on failure, otherwise the body.
         */
        override fun onFailure(call: Call<RespCode>, t: Throwable) {
            continuation.resume(null)
        }

        override fun onResponse(call: Call<RespCode>, response: Response<RespCode>) {
            continuation.resume(response.body())
        }
    }

    //----------------------------------------------------------------------
    //-- validateAuth()
    //----------------------------------------------------------------------

    /**
     * Callback class used by the function that validates auth.
     */
    private class ValidateAuthCallback(
        private val failure: (Int, String?) -> Unit,
        private val success: () -> Unit
    ) : Callback<RespCode> {
        override fun onResponse(call: Call<RespCode>, response: Response<RespCode>) {
            // Call returned successfully.
            val w = response.body()
            Log.d("DocuSignClient", "validateAuth: result = $w")
            // An error status reaches failure; otherwise a null body or an unrecognized code counts
            // as success.
            if (!response.isSuccessful) {
                // The status check comes first, so an error body's code is not examined. The HTTP
                // code and reason phrase are passed on as they are.
                failure.invoke(response.code(), response.message())
                return
            }
            // Example: a 200 with code RESPONSE_ERROR gives failure(400, message), while a 200
            // with an empty body gives success.
            when (w?.code) {
                "RESPONSE_ERROR_CENTRAL_OAUTH2" -> failure.invoke(2083, w.message)
                "RESPONSE_ERROR" -> failure.invoke(400, w.message)
                else -> success.invoke()
            }
        }

        override fun onFailure(call: Call<RespCode>, t: Throwable) {
            // Call failed.
            failure.invoke(400, t.message)
        }
    }

    //======================================================================
    //== Main methods
    //======================================================================

    //----------------------------------------------------------------------
    //-- validateAuth()
    //----------------------------------------------------------------------

    /**
     * This is used to validate auth by sending a validation request
     * for the given credentials.
     *
     * @param userCredentials     A UserCredentials object that holds the auth ID,
     *  base URI, creator user ID and account ID.
     * @param failure             Callback to call on error.
     * @param success             Callback to call on success.
     */
    suspend fun validateAuth(
            userCredentials: UserCredentials?,
            failure: (Int, String?) -> Unit,
            success: () -> Unit
    ) {
        // Get the access token for this integration.
        val moxToken = generateMoxoAccessToken()

        // Put the token and the IDs together in a comma delimited list.
        val idList = "Integration access_token=$moxToken, auth_id=${userCredentials?.authId}, base_uri=${userCredentials?.baseUri}, creator_user_id=${userCredentials?.creatorUserId}"

        // Send the request.
        val apiService = getService()
        // The account id goes alongside the header; with null credentials both the header fields
        // and the id come out as null.
        val call2 = apiService.getAccountAuth(idList, userCredentials?.accountId)
        // Returns right after enqueueing. The outcome arrives later through ValidateAuthCallback.
        call2.enqueue(ValidateAuthCallback(failure, success))
    }

    /**
     * Get DocuSign user info from the auth service.
     * @param orgId   The orgId of the user for whom we are
     *                getting this info.
     * @param userId  The ID of the user for whom we are
     *                getting this info.
     * @return        A DsUserInfo object for the user.
     *                Null if there was an error.
     * @throws        CancellationException
     */
    @Throws(CancellationException::class)
    private suspend fun getUserInfo(
            orgId: String?,
            userId: String
    ) : DsUserInfo?  {
        // This header sends the userId argument as access_token and orgId as auth_id, with no
        // base_uri or creator_user_id, unlike authHeader. Cancelling the waiting coroutine stops
        // the wait, but the enqueued call is not cancelled here.
        return suspendCancellableCoroutine { continuation ->
            getService()
                    .getAccounts("Integration access_token=$userId, auth_id=$orgId")
                    .enqueue(UserInfoCallback(continuation))
        }
    }

    /**
     * Gets the DocuSign user info for the authenticated user and saves it.
     *
     * @param authResult Authentication information.
     * @param success    Callback to call on success.
     * @param cancel     Callback to call on error.
     */
    suspend fun save(
        authResult: AuthResult,
        success: (() -> Unit)?,
        cancel: ((Int, String?) -> Unit)?
    ) {
        // The result's auth id becomes orgId, and the user access token is passed as the userId
        // argument of getUserInfo.
        val orgId = authResult.authId
        var authId = authResult.userAccessToken
        // A missing token is replaced by an empty string rather than ending the save early.
        if (authId == null) authId = ""
        // This suspends until the user info request completes; a failure yields null, which is
        // reported through cancel without saving.
        val userInfo = getUserInfo(orgId, authId)
        if (userInfo == null) {
            // The failure code is 400 with a null message, whatever caused the lookup to fail.
            cancel?.invoke(HttpURLConnection.HTTP_BAD_REQUEST, null)
            return
        }
        val listener = SaveResultCallback(success, cancel)
        // Stores the auth id together with the account id, base URI and email from userInfo; the
        // listener reports the store's result.
        saveUserInfo2(authResult.authId, userInfo, listener)
    }

    /**
     * Key of the profile entry that holds the credentials JSON. Every credential read and write in
     * this object uses it.
     */
    private const val TAG_KEY = "docusign_credentials"

    /**
     * Returns the object itself.
     */
    val instance: DocuSignClient get() = this

    /** The stored credentials' JSON (auth_id, account_id, base_uri, email), or "" when none. */
    fun getTagJson(): String = MyProfileInteractorImpl.getInstance().findEntryByKey(TAG_KEY)?.value ?: ""

    /** Linked once an account id is stored; disconnect keeps only the auth id. */
    val isLinked: Boolean
        get() = getTagJson().let { !TextUtils.isEmpty(it) && !TextUtils.isEmpty(JSONObject(it).optString("account_id")) }

    /**
     * Null when no entry is stored. optString returns "" for a missing key, so an entry without
     * auth_id yields "" rather than null.
     */
    val authId: String?
        get() = getTagJson().let { if (TextUtils.isEmpty(it)) null else JSONObject(it).optString("auth_id") }

    /**
     * Missing values are written as "", so an empty account id leaves isLinked false.
     */
    private fun saveUserInfo2(authId: String?, userInfo: DsUserInfo?, listener: ResultListener<Void?>) {
        val json = JSONObject().put("auth_id", authId ?: "").put("account_id", userInfo?.accountId ?: "")
            .put("base_uri", userInfo?.baseUri ?: "").put("email", userInfo?.data?.email ?: "").toString()
        // The lookup decides between creating a new preference and updating the existing entry in
        // place.
        val tag = MyProfileInteractorImpl.getInstance().findEntryByKey(TAG_KEY)
        if (tag == null) MyProfileInteractorImpl.getInstance().setPreference(TAG_KEY, json, listener)
        else MyProfileInteractorImpl.getInstance().updateUserTag2(tag, json, listener)
    }

    /**
     * Launches the suspending save in scope and returns its Job.
     */
    fun save(scope: CoroutineScope, result: AuthResult, onSuccess: (() -> Unit)?, onFailure: ((Int, String?) -> Unit)?) =
        scope.launch { save(result, onSuccess, onFailure) }

    /** Clears the stored account, keeping the auth id; true when nothing was stored. */
    suspend fun disconnect(credentials: UserCredentials?): Boolean = suspendCancellableCoroutine { continuation ->
        val tag = MyProfileInteractorImpl.getInstance().findEntryByKey(TAG_KEY)
        // With no stored entry or no credentials there is nothing to clear, so it resumes true at
        // once. Otherwise the entry is overwritten with only auth_id, and isLinked reads false
        // once that update is stored.
        if (tag == null || credentials == null) continuation.resume(true)
        else MyProfileInteractorImpl.getInstance().updateUserTag2(tag,
            JSONObject().put("auth_id", credentials.authId).toString(), VoidResultCallback(continuation))
    }

    /**
     * Shared header builder for the later methods. It always includes creator_user_id, and null
     * credentials put the text null into each field.
     */
    private fun authHeader(token: String, c: UserCredentials?) =
        "Integration access_token=$token, auth_id=${c?.authId}, base_uri=${c?.baseUri}, creator_user_id=${c?.creatorUserId}"

    /**
     * Serializes the JSONObject and sends it as a UTF-8 JSON request body.
     */
    private fun jsonBody(json: JSONObject) = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

    /**
     * Rebuilds the credentials from the stored entry on each call, or returns null when nothing is
     * stored.
     */
    private fun credentials(): UserCredentials? = getTagJson().let { if (TextUtils.isEmpty(it)) null else UserCredentials(JSONObject(it)) }

    /**
     * Uses the stored credentials rather than a parameter. Category, query, start and count are
     * passed on unchanged.
     */
    suspend fun getTemplates(category: String, token: String, query: String, start: Int, count: Int): DsTemplateList? {
        val c = credentials()
        // Resumes with the template list, or null on failure or an empty body, through
        // BodyCallback.
        return suspendCancellableCoroutine { continuation ->
            getService().listTemplates(authHeader(token, c), c?.accountId, category, query, start, count)
                .enqueue(BodyCallback(continuation))
        }
    }

    /**
     * Resumes with the template body, or null on a transport failure, an error status or an empty
     * body.
     */
    suspend fun getTemplate(token: String, templateId: String, c: UserCredentials?): DsTemplate? =
        suspendCancellableCoroutine { continuation ->
            getService().getTemplate(authHeader(token, c), c?.accountId, templateId).enqueue(BodyCallback(continuation))
        }

    /** A draft ("created") envelope made from the template. */
    suspend fun createEnvelopeDraft(token: String, templateId: String, c: UserCredentials?): EnvelopeResponse? =
        suspendCancellableCoroutine { continuation ->
            getService().createEnvelope(authHeader(token, c), c?.accountId,
                jsonBody(JSONObject().put("template_id", templateId).put("status", "created")))
                .enqueue(ResumeCallback(continuation))
        }

    /**
     * Waits for the full recipient list, then returns only data.signers. The result is null when
     * the call fails, the body is empty or data is missing.
     */
    suspend fun getRecipients(token: String, c: UserCredentials?, envelopeId: String): List<RecipientList.Item>? =
        suspendCancellableCoroutine<RecipientList?> { continuation ->
            getService().getRecipients(authHeader(token, c), c?.accountId, envelopeId).enqueue(BodyCallback(continuation))
        }?.data?.signers

    /**
     * The document list of the envelope, or null on any failure.
     */
    suspend fun getDocuments(token: String, c: UserCredentials?, envelopeId: String): DocumentList? =
        suspendCancellableCoroutine { continuation ->
            getService().listDocuments(authHeader(token, c), c?.accountId, envelopeId).enqueue(ResponseCallback(continuation))
        }

    /**
     * Sets the envelope status to voided with the given reason. Any error code inside the body is
     * left for the caller to inspect.
     */
    suspend fun voidEnvelope(token: String, c: UserCredentials?, envelopeId: String, reason: String): RespCode? =
        suspendCancellableCoroutine { continuation ->
            getService().updateEnvelope(authHeader(token, c), c?.accountId, envelopeId,
                jsonBody(JSONObject().put("status", "voided").put("voided_reason", reason)))
                .enqueue(ResumeResponseCallback(continuation))
        }

    /**
     * DocumentCallback caches the file as envelopeId/documentId_name, so a second call with the
     * same ids returns the stored file without copying.
     */
    suspend fun getDocument(token: String, c: UserCredentials?, envelopeId: String, documentId: String, name: String): File? =
        suspendCancellableCoroutine { continuation ->
            getService().downloadDocument(authHeader(token, c), "application/pdf", c?.accountId, envelopeId, documentId)
                .enqueue(DocumentCallback(continuation, envelopeId, documentId, name))
        }

    /**
     * Caches under templateId/documentId_name through TemplateDownloadCallback, or resumes with
     * null on failure.
     */
    suspend fun getDocumentFromTemplate(token: String, templateId: String, documentId: String, name: String, c: UserCredentials?): File? =
        suspendCancellableCoroutine { continuation ->
            getService().downloadTemplateDocument(authHeader(token, c), "application/pdf", c?.accountId, templateId, documentId)
                .enqueue(TemplateDownloadCallback(continuation, templateId, documentId, name))
        }

    /**
     * Always fetches page 1, which is cached as envelopeId/documentId_1.
     */
    suspend fun getPageThumbnail(token: String, c: UserCredentials?, envelopeId: String, documentId: String): File? =
        suspendCancellableCoroutine { continuation ->
            getService().downloadDocumentPage(authHeader(token, c), "image/png", c?.accountId, envelopeId, documentId, 1)
                .enqueue(PageThumbnailCallback(continuation, envelopeId, documentId, 1))
        }

    /**
     * Sends an envelope made from the template to the signers, tied to the board's transaction.
     * Server errors arrive through onFailure as in ResponseErrorCallback; an empty body also reaches onFailure.
     */
    fun createEnvelope(token: String, templateId: String, boardId: String, transactionSequence: Long,
                       signers: List<RecipientList.Item>, emailSubject: String, emailMessage: String,
                       c: UserCredentials?, onSuccess: (EnvelopeResponse) -> Unit, onFailure: (Int, String) -> Unit) {
        // Each signer is serialized by its own toJson. Status "sent" sets this request apart from
        // the draft made by createEnvelopeDraft.
        val body = JSONObject().put("template_id", templateId).put("board_id", boardId)
            .put("transaction_sequence", transactionSequence)
            .put("signers", org.json.JSONArray(signers.map { it.toJson() }))
            .put("email_subject", emailSubject).put("email_message", emailMessage).put("status", "sent")
        // A null server message becomes "" because onFailure takes a non-null String. A null body
        // on the success path is turned into a 400 failure with an empty message.
        getService().createEnvelope(authHeader(token, c), c?.accountId, jsonBody(body))
            .enqueue(ResponseErrorCallback({ code, message -> onFailure(code, message ?: "") },
                { if (it != null) onSuccess(it) else onFailure(HttpURLConnection.HTTP_BAD_REQUEST, "") }))
    }

    /** Loads one page of a template document and hands its local path to onSuccess. */
    fun loadTemplateThumbnail(scope: CoroutineScope, templateId: String, c: UserCredentials?, documentId: String,
                              name: String, page: Int, onSuccess: (String) -> Unit, onFail: (Int, String?) -> Unit) =
        scope.launch {
            // The token is fetched inside the launched coroutine before the page request is built.
            val token = generateMoxoAccessToken()
            // The wait is tied to the launched job. If scope is cancelled during the download, the
            // late resume is ignored and neither lambda runs.
            val file = suspendCancellableCoroutine<File?> { continuation ->
                getService().downloadTemplatePage(authHeader(token, c), "image/png", c?.accountId, templateId, documentId, page)
                    .enqueue(PageThumbnailCallback(continuation, templateId, documentId, page))
            }
            // Every failure becomes code 400 with no message, because PageThumbnailCallback
            // reports failures as null.
            if (file != null) onSuccess(file.absolutePath) else onFail(400, null)
        }

    /**
     * Generic bridge that resumes with the body of any response and with null on a transport
     * failure. The body is null for error statuses and empty bodies.
     */
    private class BodyCallback<T>(private val continuation: Continuation<T?>) : Callback<T> {
        /**
         * Error statuses are not told apart here; callers only see a null body.
         */
        override fun onResponse(call: Call<T>, response: Response<T>) = continuation.resume(response.body())
        /**
         * The throwable is dropped, and only null reaches the waiting coroutine.
         */
        override fun onFailure(call: Call<T>, t: Throwable) = continuation.resume(null)
    }
}
