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
import java.net.HttpURLConnection
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

object DocuSignClient {

    /**
     * Bridges a Retrofit callback to a suspended coroutine; a failure resumes with null rather
     * than throwing, so callers only see a missing result.
     */
    private class ResumeCallback(private val continuation: Continuation<EnvelopeResponse?>) :
        Callback<EnvelopeResponse> {

        override fun onFailure(call: Call<EnvelopeResponse>, t: Throwable) {
            continuation.resume(null)
        }

        override fun onResponse(
            call: Call<EnvelopeResponse>,
            response: Response<EnvelopeResponse>
        ) {
            continuation.resume(response.body())
        }
    }

    private class ResponseErrorCallback(
        private val failureCallback: (Int, String?) -> Unit,
        private val successCallback: (EnvelopeResponse?) -> Unit
    ) : Callback<EnvelopeResponse> {
        override fun onFailure(call: Call<EnvelopeResponse>, t: Throwable) {
            failureCallback.invoke(HttpURLConnection.HTTP_BAD_REQUEST, t.message)
        }

        override fun onResponse(
            call: Call<EnvelopeResponse>,
            response: Response<EnvelopeResponse>
        ) {
            val respCode = response.body()
            // A null body, such as from an HTTP error status, falls through to the success branch
            // with null, so callers must handle a null result.
            when (respCode?.code) {
                "RESPONSE_ERROR_CENTRAL_OAUTH2" -> {
                    // 2083 marks an OAuth2 error so callers can tell it apart from a generic 400
                    // failure.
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

            // The whole response is logged, including any view URL it carries, before its code is
            // checked.
            Log.d("DocuSignClient", "createRecipientView: view url = $respCode")


            // A null body falls through to the success branch with null, as in the envelope
            // callback.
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

    suspend fun createRecipientViewJob(
        request: RecipientViewRequest,
        credentials: UserCredentials?,
        templateId: String?,
        failureCallback: (Int, String?) -> Unit,
        successCallback: (RecipientViewResponse?) -> Unit
    ) {
        // A token is made for every request rather than reused.
        val accessToken = generateAccessToken()
        val requestBody = request.toJson().toRequestBody("application/json; charset=utf-8".toMediaType())
        val serviceProvider = getService()

        // The integration header carries the token and credential fields; with null credentials
        // each field is written as the text "null".
        val authToken =
            "Integration access_token=$accessToken, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri}, creator_user_id=${credentials?.creatorUserId}"

        val call = serviceProvider.postRecipientView(
            authToken,
            credentials?.accountId,
            templateId,
            requestBody
        )

        // The call runs asynchronously, so this function returns before either callback is
        // invoked.
        call.enqueue(RecipientViewCallback(failureCallback, successCallback))
    }

    private class DeleteEnvelopeCallback(
        private val successCallback: (() -> Unit)?,
        private val failureCallback: ((Int, String?) -> Unit)?
    ) : Callback<RespCode> {
        override fun onFailure(call: Call<RespCode>, t: Throwable) {
            failureCallback?.invoke(HttpURLConnection.HTTP_BAD_REQUEST, t.message)
        }

        override fun onResponse(call: Call<RespCode>, response: Response<RespCode>) {
            // Any HTTP response counts as success, including error statuses; only a transport
            // failure reaches the failure callback.
            successCallback?.invoke()
        }
    }

    suspend fun deleteEnvelopeJob(
        credentials: UserCredentials?,
        envelopeId: String,
        successCallback: () -> Unit,
        failureCallback: ((Int, String?) -> Unit)?
    ) {
        val accessToken = generateAccessToken()
        val serviceProvider = getService()

        val authToken =
            "Integration access_token=$accessToken, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri},creator_user_id=${credentials?.creatorUserId}"

        val call = serviceProvider.deleteEnvelope(
            authToken,
            credentials?.accountId, envelopeId
        )

        // Returns at once; success or failure arrives later through the callbacks.
        call.enqueue(DeleteEnvelopeCallback(successCallback, failureCallback))
    }

    /**
     * Same bridge for plain response codes; failures and empty bodies both resume with null.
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
     * Maps the listener result to a boolean so a suspended caller gets true on success and false
     * on any error code.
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
     * Resolves a document download into a local file, or null when no file can be produced.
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
            Log.d("DocuSignClient", "getDocument: response content type = ${responseBody?.contentType()}")
            // A JSON body refers to a file that is already stored locally
            if (responseBody?.contentType()?.subtype == "json") {
                try {
                    // Only JsonParseException is caught; a body that parses but lacks data yields
                    // a null path and resumes with null.
                    var rawFile = Gson().fromJson(
                        responseBody.charStream(),
                        RawFile::class.java
                    )

                    val path = rawFile?.data?.localFilePath
                    if (!TextUtils.isEmpty(path)) {
                        // The path comes from the JSON body as given; its existence is not checked
                        // here.
                        continuation.resume(File(path!!))
                    } else {
                        continuation.resume(null)
                    }
                } catch (e: JsonParseException) {
                    Log.e("DocuSignClient", "getDocument: exception=${e.message}")
                    continuation.resume(null)
                }
            } else {
                // Otherwise the body is the document itself; it is written to the cache once
                val cacheDir = getCacheDirectory()
                val rootDir = File(cacheDir, folderName).apply {
                    // The result of mkdirs is ignored; if the folder cannot be made, opening the
                    // output stream fails instead.
                    mkdirs()
                }
                // The name joins prefix and suffix with an underscore, for example "abc" and
                // "doc.pdf" give "abc_doc.pdf".
                val documentFile = File(rootDir, "${prefix}_$suffix")
                // A file already cached under the same folder, prefix and suffix is reused without
                // reading the body, so a changed document with the same name is never rewritten
                // here.
                if (!documentFile.exists()) {
                    val inputStream = responseBody?.byteStream()
                    if (inputStream != null) {
                        val outputStream = documentFile.outputStream()
                        inputStream.copyTo(outputStream)
                        // The streams are closed only after a successful copy; an exception during
                        // copying leaves them open.
                        outputStream.close()
                        inputStream.close()
                    }
                }
                // The file is returned even when the body was null and nothing was written, so the
                // caller may receive a path that does not exist.
                continuation.resume(documentFile)
            }
        }
    }

    private class DocumentForRecipientViewCallback(private val scope: CoroutineScope,
                                                   private val successCallback: (File) -> Unit,
                                                   private val failureCallback: (Int, String?) -> Unit,
                                                   private val folderName: String,
                                                   private val prefix: String,
                                                   private val suffix: String
    ) : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            // The failure is also delivered through the scope, so both callbacks are invoked from
            // the same coroutine context.
            scope.launch { failureCallback.invoke(HttpURLConnection.HTTP_BAD_REQUEST, t.message) }
        }

        override fun onResponse(
            call: Call<ResponseBody>,
            response: Response<ResponseBody>
        ) {
            // Parsing and file writing run inside the given scope, so its dispatcher decides which
            // thread they use and which thread the callbacks run on.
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

                        val path = rawFile?.data?.localFilePath
                        if (!TextUtils.isEmpty(path)) {
                            successCallback.invoke(File(path!!))
                        } else {
                            // A JSON body without a local path is a failure; only the OAuth2 code
                            // keeps the server message, and other cases get a fixed text.
                            if (rawFile?.code == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
                                failureCallback.invoke(2083, rawFile?.message)
                            } else {
                                failureCallback.invoke(HttpURLConnection.HTTP_BAD_REQUEST, "invalid document")
                            }
                        }
                    } catch (e: JsonParseException) {
                        Log.e("DocuSignClient", "getDocumentForRecipientView: exception=${e.message}")
                        failureCallback.invoke(HttpURLConnection.HTTP_BAD_REQUEST, "failed to get document")
                    }
                } else {
                    // Otherwise the body is the document itself; it is written to the cache once
                    val cacheDir = getCacheDirectory()
                    val rootDir = File(cacheDir, folderName).apply {
                        mkdirs()
                    }
                    val documentFile = File(rootDir, "${prefix}_$suffix")
                    // A file already cached under the same folder, prefix and suffix is reused
                    // without reading the body, so a changed document with the same name is never
                    // rewritten here.
                    if (!documentFile.exists()) {
                        val inputStream = responseBody?.byteStream()
                        if (inputStream != null) {
                            val outputStream = documentFile.outputStream()
                            inputStream.copyTo(outputStream)
                            outputStream.close()
                            inputStream.close()
                        }
                    }
                    // The file is passed on even when the body was null and nothing was written,
                    // so the callback may receive a path that does not exist.
                    successCallback.invoke(documentFile)
                }
            }
        }
    }
}
