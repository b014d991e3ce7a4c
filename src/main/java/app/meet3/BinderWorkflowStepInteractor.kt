/*
 * Tracks the activity feeds of one attached workflow step in a map keyed by activity id. The map
 * is filled from an activity list answer, then changed by ADD, UPDATE and DELETE updates that are
 * passed on to the assignee listener. attach has to run first, because mFeeds is lateinit and only
 * attach creates it, each time as a new empty map. subscribeActivities, detach and
 * leaveBinderIfSubscribed share the subscription id in requestId, so starting a new subscription
 * first leaves the old one.
 */
package app.meet3

import android.text.TextUtils
import api.json.ApiRequest
import api.json.JsonResponse
import app.model.Feed
import app.model.WorkflowStep
import app.sdk.BinderSdkApi
import com.belrazo.util.Log
import session.ServiceLocator
import java.util.UUID

internal class BinderWorkflowStepInteractor : WorkflowStepInteractor {
    private var binder: WorkflowStep? = null
    /**
     * LinkedHashMap, so feeds keep the order in which their ids first arrived.
     */
    lateinit var mFeeds: MutableMap<String, Feed>
    private var requestId: String? = null
    private var callback: AssigneeListListener? = null

    private val mBinderSdk: BinderSdkApi by lazy { ServiceLocator.getBinderSdk() }

    override fun attach(binder: WorkflowStep?, callback: AssigneeListListener) {
        this.binder = binder
        this.callback = callback
        mFeeds = LinkedHashMap()
    }

    /**
     * The listener gets every feed in the map, not just those in this answer. A listed id that is
     * already held gets a new Feed in its old position. A refused answer goes to onError2 and
     * leaves the map unchanged.
     */
    private fun handleActivitiesResponse(response: JsonResponse?, listener: ResultListener<List<Feed>>?) {
        if (response == null) {
            Log.w(TAG, "handleActivitiesResponse(), no response")
            return
        }
        if (response.status == JsonResponse.ResponseStatus.SUCCESS) {
            val activityList = response.getData().getObjectList("activities")
            if (activityList != null) {
                for (obj in activityList) {
                    val id = obj.getString("id")
                    val feed = Feed.create(id, binder?.binderId)
                    mFeeds[id] = feed
                }
            }
            listener?.onSuccess(ArrayList(mFeeds.values))
        } else {
            listener?.onError2(response.errorCode, response.errorDescription)
        }
    }

    /**
     * Each non-empty list is reported by one callback, in the order added, then changed, then
     * removed. Example: ADD a, UPDATE b with b unknown, DELETE a gives onAssigneesAdded([a]) then
     * onAssigneesRemoved([a]), and b is dropped. Unknown operations and refused answers are
     * ignored.
     */
    private fun handleActivitiesUpdates(response: JsonResponse?) {
        if (response == null) {
            Log.w(TAG, "handleActivitiesUpdates(), no response")
            return
        }
        Log.d(TAG, "handleActivitiesUpdates: $response")
        if (response.status == JsonResponse.ResponseStatus.SUCCESS) {
            val updatedFeeds = ArrayList<Feed>()
            val addedFeeds = ArrayList<Feed>()
            val deletedFeeds = ArrayList<Feed>()
            for (obj in response.data.getObjectList("activities")
                    ?: emptyList()) {
                val id = obj.getString("id")
                val operation = obj.getString("operation")
                if ("ADD" == operation) {
                    // An ADD for a known id keeps the existing Feed but still reports it as added.
                    var feed: Feed? = mFeeds[id]
                    if (feed == null) {
                        feed = Feed.create(id, binder?.binderId)
                        mFeeds[id] = feed
                    }
                    if (feed != null) {
                        addedFeeds.add(feed)
                    }
                } else if ("UPDATE" == operation) {
                    val feed: Feed? = mFeeds[id]
                    if (feed != null) {
                        updatedFeeds.add(feed)
                    }
                } else if ("DELETE" == operation) {
                    // remove both drops the feed and returns it, so a DELETE for an unknown id
                    // reports nothing.
                    val feed: Feed? = mFeeds.remove(id)
                    if (feed != null) {
                        deletedFeeds.add(feed)
                    }
                }
            }
            if (!addedFeeds.isEmpty()) {
                callback?.onAssigneesAdded(addedFeeds)
            }
            if (!updatedFeeds.isEmpty()) {
                callback?.onAssigneesChanged(updatedFeeds)
            }
            if (!deletedFeeds.isEmpty()) {
                callback?.onAssigneesRemoved(deletedFeeds)
            }
        }
    }

    /**
     * Clearing requestId makes a second call do nothing.
     */
    private fun leaveBinderIfSubscribed() {
        if (!TextUtils.isEmpty(requestId)) {
            mBinderSdk.leaveBinder(requestId)
            requestId = null
        }
    }

    override fun subscribeActivities(listener: ResultListener<List<Feed>>?) {
        Log.d(TAG, "subscribeActivities: ")
        leaveBinderIfSubscribed()
        val req = ApiRequest("RETRIEVE_LIST")
        // Stored before loadBinder, so the listener registration and req carry the same id that
        // later leave calls use.
        requestId = UUID.randomUUID().toString()
        mBinderSdk.loadBinder(requestId, object : BinderSdkApi.ProgressListener {
            override fun onProgress(response: JsonResponse, requestId: String) {
                handleActivitiesResponse(response, listener)
            }

            override fun onError(response: JsonResponse, requestId: String) {
                handleActivitiesUpdates(response)
            }
        })
        req.requestId = requestId
        req.objectId = binder?.binderId
        req.itemId = binder?.id
        req.subscribe = true
        req.putData("property", "activities")
        Log.i(TAG, "subscribeActivities(), req={}", req)
        mBinderSdk.cancelRequest(req)
    }

    override fun detach() {
        leaveBinderIfSubscribed()
    }

    companion object {
        const val TAG = "BinderWorkflowStepInteractor"
    }
}
