/*
 * Tracks pages instead of files and has no event listener. subscribePages2 follows the same
 * sequence as the base file subscription: reset, new id, loadBinder, then request. It asks for the
 * "pages" property and routes progress into handlePagesResponse, which fills its own page cache.
 * clear empties both the inherited state and the page cache.
 */
package app.sync

import api.json.ApiRequest
import api.json.JsonResponse
import app.sdk.BinderSdkApi
import com.belrazo.util.Log
import app.model.Board
import app.model.BinderEntity
import app.model.Page
import app.model.Folder
import app.meet3.ResultCallback
import session.ServiceLocator
import java.util.UUID

class SignFolderModel(binder: Board) : FolderModel(binder, null) {
    /**
     * Cache keyed by page id. Each created Page gets the binder's objectId.
     */
    private val pages = mutableMapOf<String, Page>()

    private fun handlePagesResponse(response: JsonResponse?,
                                callback: ResultCallback<List<Page>>?) {
        if (response == null) {
            Log.w("SignFolderModel", "handlePagesResponse(), no response content!")
            return
        }

        if (response.isSuccess) {
            // If data or its pages list is missing, the callback still succeeds with whatever is
            // cached, which is empty right after subscribePages2.
            val dataList = response.data?.getObjectList("pages")
            dataList?.forEach {
                val pageId = it.getString("id")
                var entity = pages[pageId]
                if (entity == null) {
                    entity = Page()
                    entity.id = pageId
                    entity.objectId = binder.objectId
                    pages[pageId] = entity
                }
            }
            callback?.onSuccess(pages.values.toList())
        } else {
            callback?.onError2(response.errorCode, response.errorDescription)
        }
    }

    // Page updates are not processed.
    private fun handlePagesUpdate(response: JsonResponse?) {
    }

    override fun clear() {
        // super.clear leaves the subscription first, then the pages are dropped.
        super.clear()
        pages.clear()
    }

    override fun subscribeFiles2(folder: Folder?, callback: ResultCallback<List<BinderEntity>>?) {
        TODO("Not supported")
    }

    override fun subscribePages2(folder: Folder?, callback: ResultCallback<List<Page>>?) {
        // Uses the inherited subscriptionId, so each instance holds at most one subscription at a
        // time.
        cancelSubscription()
        pages.clear()
        val request = ApiRequest("RETRIEVE_LIST")
        subscriptionId = UUID.randomUUID().toString()
        ServiceLocator.getBinderSdkApi().loadBinder(subscriptionId,
                object : BinderSdkApi.ProgressListener {
                    override fun onProgress(response: JsonResponse, requestId: String) {
                        handlePagesResponse(response, callback)
                    }

                    override fun onError(response: JsonResponse, requestId: String) {
                        handlePagesUpdate(response)
                    }
                })
        request.requestId = subscriptionId
        // A missing folder sends an empty itemId rather than leaving it unset.
        request.itemId = folder?.id ?: ""
        request.objectId = binder.objectId
        request.subscribe = true
        request.putData("property", "pages")

        Log.i("SignFolderModel", "subscribePages(), req={}", request)

        ServiceLocator.getBinderSdkApi().cancelRequest(request)
    }
}
