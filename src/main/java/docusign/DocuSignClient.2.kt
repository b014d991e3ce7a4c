package docusign

import android.text.TextUtils
import okhttp3.ResponseBody
import api.oauth.BaseClient
import app.model.docs.DocumentList
import app.model.docs.RawFile
import app.model.docs.UserCredentials
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.belrazo.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.SocketException
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.meet3.MyProfileInteractorImpl

object DocuSignClient : BaseClient() {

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
        coroutineScope.launch {
            generateMoxoAccessToken().let {
                getDocuSignService().downloadRecipientViewDocument(
                    "Integration access_token=${it}, " +
                            "auth_id=${credentials?.authId}, " +
                            "base_uri=${credentials?.baseUri}${if (TextUtils.equals(MyProfileInteractorImpl.getInstance().config.currentUserId, credentials?.creatorUserId)) "" else ", creator_user_id=" + credentials?.creatorUserId}",
                    "application/pdf",
                    credentials?.accountId,
                    chatId,
                    templateId
                ).enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        coroutineScope.launch {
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
                            if (responseContent?.contentType()?.subtype == "json") {
                                try {
                                    val fileInfo =
                                        Gson().fromJson(responseContent.string(), RawFile::class.java)
                                    val fileUrl = fileInfo?.data?.localFilePath
                                    if (!TextUtils.isEmpty(fileUrl)) {
                                        onSuccess.invoke(File(fileInfo?.data?.localFilePath!!))
                                    } else if (fileInfo?.code == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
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
                                val file = File(
                                    decryptedFile,
                                    "${templateId}_${fileName}"
                                )
                                if (!file.exists()) {
                                    responseContent?.byteStream()?.let { body ->
                                        val dateBuf = body
                                        val fileOutputStream = FileOutputStream(file)
                                        dateBuf.copyTo(fileOutputStream)
                                        body.close()
                                    }
                                }
                                onSuccess.invoke(file)
                            }
                        }
                    }
                })
            }
        }
    }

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
            generateMoxoAccessToken().let {
                getDocuSignService().downloadTemplateDocument(
                    "Integration access_token=${it}, " +
                            "auth_id=${credentials?.authId}, " +
                            "base_uri=${credentials?.baseUri}${if (TextUtils.equals(MyProfileInteractorImpl.getInstance().config.currentUserId, credentials?.creatorUserId)) "" else ", creator_user_id=" + credentials?.creatorUserId}",
                    "application/pdf",
                    credentials?.accountId,
                    chatId,
                    fileId
                ).enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        coroutineScope.launch {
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
                            if (responseContent?.contentType()?.subtype == "json") {
                                try {
                                    val fileInfo =
                                        Gson().fromJson(responseContent.string(), RawFile::class.java)
                                    val fileUrl = fileInfo?.data?.localFilePath
                                    if (!TextUtils.isEmpty(fileUrl)) {
                                        onSuccess.invoke(File(fileInfo?.data?.localFilePath!!))
                                    } else if (fileInfo?.code == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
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
                                val file = File(
                                    decryptedFile,
                                    "${fileId}_${fileName}"
                                )
                                if (!file.exists()) {
                                    responseContent?.byteStream()?.let { body ->
                                        val dateBuf = body
                                        val fileOutputStream = FileOutputStream(file)
                                        dateBuf.copyTo(fileOutputStream)
                                        body.close()
                                    }
                                }
                                onSuccess.invoke(file)
                            }
                        }
                    }
                })
            }
        }
    }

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
                getDocuSignService().downloadPageThumbnail(
                    "Integration access_token=${it}, " +
                            "auth_id=${credentials?.authId}, " +
                            "base_uri=${credentials?.baseUri}${if (TextUtils.equals(MyProfileInteractorImpl.getInstance().config.currentUserId, credentials?.creatorUserId)) "" else ", creator_user_id=" + credentials?.creatorUserId}",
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
                                val file = File(
                                    decryptedFile,
                                    "${fileId}_$page"
                                )
                                if (!file.exists()) {
                                    responseContent?.byteStream()?.let { body ->
                                        val dateBuf = body
                                        val fileOutputStream = FileOutputStream(file)
                                        dateBuf.copyTo(fileOutputStream)
                                        body.close()
                                    }
                                }
                                onSuccess.invoke(file)
                            }
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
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

    private class PageThumbnailCallback(
        private val continuation: CancellableContinuation<File?>,
        private val dirName: String,
        private val prefix: String,
        private val pageNumber: Int
    ) : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            continuation.resumeWith(Result.success(null))
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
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
                        continuation.resumeWith(Result.success(File(fileInfo?.data?.localFilePath!!)))
                    } else {
                        continuation.resumeWith(Result.success(null))
                    }
                } catch (e: JsonSyntaxException) {
                    Log.e(
                        "DocuSignClient",
                        "getPageThumbnail: exception=${e.message}"
                    )
                    continuation.resumeWith(Result.success(null))
                }
            } else {
                val decryptedFile = File(
                    cacheDirectory, dirName
                )
                decryptedFile.mkdirs()
                val file = File(decryptedFile, "${prefix}_$pageNumber")
                if (!file.exists()) {
                    responseContent?.byteStream()?.let { body ->
                        val fileOutputStream = FileOutputStream(file)
                        body.copyTo(fileOutputStream)
                        body.close()
                    }
                }
                continuation.resumeWith(Result.success(file))
            }
        }
    }

    private class TemplateDownloadCallback(
        private val continuation: Continuation<File?>,
        private val dirName: String,
        private val prefix: String,
        private val suffix: String
    ) : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            continuation.resumeWith(Result.success(null))
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            val responseContent = response.body()
            Log.d(
                "DocuSignClient",
                "getDocumentFromTemplate: response content type = ${responseContent?.contentType()}"
            )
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
                if (!file.exists()) {
                    responseContent?.byteStream()?.let { body ->
                        val fileOutputStream = FileOutputStream(file)
                        body.copyTo(fileOutputStream)
                        body.close()
                    }
                }
                continuation.resumeWith(Result.success(file))
            }
        }
    }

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
}
