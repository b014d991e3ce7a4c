/*
 * Keeps a cache of file entities for one binder, builds it from server responses, and turns file
 * change messages into listener callbacks. subscribeFiles2 drops the old subscription and cache,
 * makes a fresh subscription id, passes loadBinder a progress listener that routes responses into
 * handleFilesResponse and handleFilesUpdate, and builds a list request carrying that id.
 * handleFilesResponse fills the cache from an id array and answers the caller. handleFilesUpdate
 * applies ADD, UPDATE and DELETE operations and reports them to the event listener. Subclasses
 * share subscriptionId and limit which entities get reported by overriding accepts.
 */
package app.sync

import android.text.TextUtils
import api.json.ApiRequest
import api.json.JsonResponse
import app.sdk.BinderSdkApi
import com.belrazo.util.Log
import app.model.BinderFile
import app.model.BinderItem
import app.model.Board
import app.model.BinderEntity
import app.model.Folder
import app.model.Page
import app.meet3.BinderService
import app.meet3.ResultCallback
import session.ServiceLocator
import java.util.ArrayList
import java.util.UUID

/**
 * binder supplies the objectId stamped on every created entity and request. listener may be null,
 * and then updates still change the cache but nobody is notified.
 */
open class FolderModel constructor(val binder: Board,
                                   private val listener: BinderService.BinderEventListener?) {
    /**
     * Non-empty while a subscription is active. cancelSubscription uses it to leave and then
     * resets it to null.
     */
    protected var subscriptionId: String? = null

    /**
     * Cache keyed by file id, so one id maps to one BinderFile instance across responses and
     * updates.
     */
    private val files = mutableMapOf<String, BinderFile>()

    /**
     * Ids already cached are reused and only unseen ones get a new BinderFile. The callback then
     * gets every cached file, not just this response's ids: data ["a","b"] with "a" cached creates
     * only "b" and reports both.
     */
    private fun handleFilesResponse(response: JsonResponse?,
                                callback: ResultCallback<List<BinderEntity>>?) {
        // A null response only logs, so the callback is never answered in that case.
        if (response == null) {
            Log.w("FolderModel", "handleFilesResponse(), no response content!")
            return
        }

        if (response.isSuccess) {
            val fileIds = response.getStringArray("data")
            if (fileIds != null) {
                fileIds.forEach {
                    var entity = files[it]
                    if (entity == null) {
                        entity = BinderFile()
                        entity.id = it
                        entity.binderId = binder.objectId
                        files[it] = entity
                    }
                }

                callback?.onSuccess(files.values.toList())
            } else {
                // A success without a data array reports an empty list even if the cache holds
                // files.
                callback?.onSuccess(emptyList())
            }
        } else {
            callback?.onError2(response.errorCode, response.errorDescription)
        }
    }

    /**
     * Collects changed files into three lists while walking the "files" operations, and notifies
     * the listener only after the whole loop. So status and progress set during UPDATE are already
     * visible on the reported objects.
     */
    private fun handleFilesUpdate(response: JsonResponse?) {
        if (response == null) {
            Log.w("FolderModel", "handleFilesUpdate(), no response content!")
            return
        }

        Log.d("FolderModel", "handleFilesUpdate(),  response = {}", response)

        if (response.isSuccess) {
            val data = response.data
            var addedEntities: ArrayList<BinderItem>? = null
            var updatedEntities: ArrayList<BinderItem>? = null
            var deletedEntities: ArrayList<BinderItem>? = null
            if (data != null) {
                var entity: BinderFile?
                data.getObjectList("files")?.forEach {
                    val fileId = it.getString("id")
                    val op = it.getString("operation")
                    if ("ADD" == op) {
                        entity = files[fileId]
                        if (entity == null) {
                            entity = BinderFile()
                            entity?.id = fileId
                            entity?.binderId = binder.objectId
                        }
                        // The list is created on the first ADD even when accepts rejects the
                        // entity. The isNotEmpty checks below keep such empty lists from being
                        // reported.
                        if (addedEntities == null) {
                            addedEntities = ArrayList()
                        }
                        if (entity != null && accepts(entity!!)) {
                            addedEntities?.add(entity!!)
                        }
                    } else if ("UPDATE" == op) {
                        // An UPDATE for an id not in the cache is ignored entirely, including its
                        // event.
                        entity = files[fileId]
                        if (entity != null) {
                            if (updatedEntities == null) {
                                updatedEntities = ArrayList()
                            }
                            if (accepts(entity!!)) {
                                updatedEntities?.add(entity!!)
                            }

                            val event = it.getObject("event")
                            if (event != null) {
                                val name = event.getString("name")
                                if ("FILE_UPLOAD" == name) {
                                    // UPLOADING, DONE, ERROR and CONVERT_INVALID_PASSWORD set
                                    // status to 10, 30, 40 and 80. DONE also forces progress to
                                    // 100, and any other value leaves status untouched.
                                    val uploadStatus = event.getString("upload_status")
                                    if ("UPLOADING" == uploadStatus) {
                                        val progress = event.getDouble("progress").toFloat()
                                        entity?.status = 10
                                        entity?.setProgress(progress)
                                    } else if ("DONE" == uploadStatus) {
                                        entity?.status = 30
                                        entity?.setProgress(100.0f)
                                    } else if ("ERROR" == uploadStatus) {
                                        entity?.status = 40
                                    } else if ("CONVERT_INVALID_PASSWORD" ==
                                            uploadStatus) {
                                        entity?.status = 80
                                    }
                                } else if ("FILE_CONVERT_STATUS_CHANGED" == name) {
                                    // A convert status change copies the server integer straight
                                    // into status with no mapping.
                                    val status = event.getInt("file_convert_status")
                                    entity?.status = status
                                }
                            }
                        }
                    } else if ("DELETE" == op) {
                        // The file leaves the cache whether or not accepts lets it be reported.
                        entity = files.remove(fileId)
                        if (entity != null) {
                            if (deletedEntities == null) {
                                deletedEntities = ArrayList()
                            }
                            if (accepts(entity!!)) {
                                deletedEntities?.add(entity!!)
                            }
                        }
                    } else if ("PAGE_CREATE" == op ||
                            "PAGE_UPDATE" == op) {
                        // Page operations are not handled here.
                    } else if ("PAGE_DELETE" == op) {
                    }
                }

                // Order changes are signalled only by the key being present. Its value is not
                // read, and onFileOrderUpdate gets null.
                if (data.has("file_order_update")) {
                    listener?.onFileOrderUpdate(null)
                }

                if (data.has("page_order_update")) {
                    listener?.onPageOrderUpdate()
                }
            }

            // Callbacks fire in the order added, updated, deleted, each at most once per response
            // and only for non-empty lists.
            if (addedEntities?.isNotEmpty()==true) {
                listener?.onFilesAdded(addedEntities)
            }

            if (updatedEntities?.isNotEmpty() == true) {
                listener?.onFilesUpdated(updatedEntities)
            }

            if (deletedEntities?.isNotEmpty() == true) {
                listener?.onFilesDeleted(deletedEntities)
            }
        }
    }

    /**
     * Ends the subscription before emptying the cache.
     */
    open fun clear() {
        cancelSubscription()
        files.clear()
    }

    open fun subscribeFiles2(folder: Folder?, callback: ResultCallback<List<BinderEntity>>?) {
        // The previous subscription and cached files are dropped first, so results for the new
        // folder are not mixed with old ones.
        cancelSubscription()
        files.clear()
        val request = ApiRequest("RETRIEVE_LIST")
        subscriptionId = UUID.randomUUID().toString()
        ServiceLocator.getBinderSdkApi().loadBinder(subscriptionId,
                object : BinderSdkApi.ProgressListener {
                    override fun onProgress(response: JsonResponse, requestId: String) {
                        handleFilesResponse(response, callback)
                    }

                    override fun onError(response: JsonResponse, requestId: String) {
                        handleFilesUpdate(response)
                    }
                })
        // The request carries the same id that was given to loadBinder above.
        request.requestId = subscriptionId

        // Without a folder, itemId is left unset, whereas SignFolderModel sends an empty string.
        if (folder != null) {
            request.itemId = folder.id
        }

        request.objectId = binder.objectId
        request.subscribe = true
        request.putData("property", "files")

        Log.i("FolderModel", "subscribeFiles(), req=$request")

        ServiceLocator.getBinderSdkApi().cancelRequest(request)
    }

    open fun subscribePages2(folder: Folder?, callback: ResultCallback<List<Page>>?) {
        TODO("Not supported")
    }

    /**
     * The isEmpty guard makes a second call, or a call before any subscription, do nothing.
     */
    protected fun cancelSubscription() {
        if (!TextUtils.isEmpty(subscriptionId)) {
            ServiceLocator.getBinderSdkApi().leaveBinder(subscriptionId)
            subscriptionId = null
        }
    }

    /**
     * Applied to every entity before it goes into a listener list. The default lets everything
     * through.
     */
    open fun accepts(entity: BinderEntity): Boolean {
        return true
    }
}
