package docusign

import android.text.TextUtils
import ap.j0_2
import api.oauth.BaseClient
import app.model.docs.DocumentList
import app.model.docs.RawFile
import app.model.docs.UserCredentials
import com.google.gson.Gson
import com.google.gson.s_2
import com.belrazo.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.SocketException
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import qq.b_2
import qq.d_2
import qq.t_2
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
                ).T(object : d_2<j0_2> {
                    override fun a(call: b_2<j0_2>, t: Throwable) {
                        coroutineScope.launch {
                            onFail.invoke(400, t.message)
                        }
                    }

                    override fun b(call: b_2<j0_2>, response: t_2<j0_2>) {
                        coroutineScope.launch {
                            val responseContent = response.a()
                            Log.d(
                                "DocuSignClient",
                                "getDocumentFromTemplate: response content type = ${responseContent?.i()}"
                            )
                            if (responseContent?.i()?.g() == "json") {
                                try {
                                    val fileInfo =
                                        Gson().fromJson(responseContent.m(), RawFile::class.java)
                                    val fileUrl = fileInfo?.data?.localFilePath
                                    if (!TextUtils.isEmpty(fileUrl)) {
                                        onSuccess.invoke(File(fileInfo?.data?.localFilePath!!))
                                    } else if (fileInfo?.code == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
                                        onFail.invoke(2083, fileInfo.message)
                                    } else {
                                        onFail.invoke(400, "invalid document")
                                    }
                                } catch (e: s_2) {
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
                                    responseContent?.a()?.let { body ->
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
                ).T(object : d_2<j0_2> {
                    override fun a(call: b_2<j0_2>, t: Throwable) {
                        coroutineScope.launch {
                            onFail.invoke(400, t.message)
                        }
                    }

                    override fun b(call: b_2<j0_2>, response: t_2<j0_2>) {
                        coroutineScope.launch {
                            val responseContent = response.a()
                            Log.d(
                                "DocuSignClient",
                                "getDocumentFromTemplate: response content type = ${responseContent?.i()}"
                            )
                            if (responseContent?.i()?.g() == "json") {
                                try {
                                    val fileInfo =
                                        Gson().fromJson(responseContent.m(), RawFile::class.java)
                                    val fileUrl = fileInfo?.data?.localFilePath
                                    if (!TextUtils.isEmpty(fileUrl)) {
                                        onSuccess.invoke(File(fileInfo?.data?.localFilePath!!))
                                    } else if (fileInfo?.code == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
                                        onFail.invoke(2083, fileInfo.message)
                                    } else {
                                        onFail.invoke(400, "invalid document")
                                    }
                                } catch (e: s_2) {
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
                                    responseContent?.a()?.let { body ->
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
                ).T(object : d_2<j0_2> {
                    override fun b(call: b_2<j0_2>, response: t_2<j0_2>) {
                        coroutineScope.launch {
                            val responseContent = response.a()
                            Log.d(
                                "DocuSignClient",
                                "getPageThumbnail: response content type = ${responseContent?.i()}"
                            )
                            if (responseContent?.i()?.g() == "json") {
                                try {
                                    val fileInfo =
                                        Gson().fromJson(responseContent.m(), RawFile::class.java)
                                    val fileUrl = fileInfo?.data?.localFilePath
                                    if (!TextUtils.isEmpty(fileUrl)) {
                                        onSuccess.invoke(File(fileInfo?.data?.localFilePath!!))
                                    } else {
                                        onFail.invoke(400, null)
                                    }
                                } catch (e: s_2) {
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
                                    responseContent?.a()?.let { body ->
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

                    override fun a(call: b_2<j0_2>, t: Throwable) {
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
    ) : d_2<j0_2> {
        override fun a(call: b_2<j0_2>, t: Throwable) {
            continuation.resumeWith(Result.success(null))
        }

        override fun b(call: b_2<j0_2>, response: t_2<j0_2>) {
            val responseContent = response.a()
            Log.d(
                "DocuSignClient",
                "getPageThumbnail: response content type = ${responseContent?.i()}"
            )
            if (responseContent?.i()?.g() == "json") {
                try {
                    val fileInfo =
                        Gson().fromJson(responseContent.m(), RawFile::class.java)
                    val fileUrl = fileInfo?.data?.localFilePath
                    if (!TextUtils.isEmpty(fileUrl)) {
                        continuation.resumeWith(Result.success(File(fileInfo?.data?.localFilePath!!)))
                    } else {
                        continuation.resumeWith(Result.success(null))
                    }
                } catch (e: s_2) {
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
                    responseContent?.a()?.let { body ->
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
    ) : d_2<j0_2> {
        override fun a(call: b_2<j0_2>, t: Throwable) {
            continuation.resumeWith(Result.success(null))
        }

        override fun b(call: b_2<j0_2>, response: t_2<j0_2>) {
            val responseContent = response.a()
            Log.d(
                "DocuSignClient",
                "getDocumentFromTemplate: response content type = ${responseContent?.i()}"
            )
            if (responseContent?.i()?.g() == "json") {
                try {
                    val fileInfo =
                        Gson().fromJson(responseContent.m(), RawFile::class.java)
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
                } catch (e: s_2) {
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
                    responseContent?.a()?.let { body ->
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
    ) : d_2<DocumentList> {
        override fun b(call: b_2<DocumentList>, response: t_2<DocumentList>) {
            continuation.resumeWith(Result.success(response.a()))
        }

        override fun a(call: b_2<DocumentList>, t: Throwable) {
            continuation.resumeWith(Result.success(null))
        }
    }
}
