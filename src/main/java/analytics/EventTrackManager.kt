/*
 * Counts user-behavior events in memory as a nested JSON map from category to "action_label"
 * counts, and uploads the whole map through an AppInteractor. Uploads are triggered every 300
 * seconds by a repeating ThreadUtils task and whenever the app goes to the background. Both
 * triggers exist only after start() registers them. After the server reports success, the counts
 * captured in the upload snapshot are subtracted from the live map, so events added while the
 * upload was in flight stay for the next flush. The class is a lazily created singleton reached
 * through instance.
 */
package analytics

import com.belrazo.binder.ui.common.Foreground
import com.belrazo.util.Log
import com.blankj.utilcode.util.ThreadUtils
import app.sync.SessionManager
import org.json.JSONObject
import app.meet3.AppInteractor
import app.meet3.AppInteractorImpl
import app.meet3.ResultListener
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class EventTrackManager private constructor() {
    /**
     * Shared state keyed by "android_" plus category, each value an object of action_label counts;
     * addEvent increments it, removeSent reduces it and clear empties it.
     */
    private val jsonObject = JSONObject()
    private var eventSender: AppInteractor? = AppInteractorImpl()
    /**
     * doInBackground does no work; its onSuccess callback calls postEvents, so each scheduled run
     * simply triggers a flush.
     */
    private val flushTask: ThreadUtils.Task<Boolean> = object : ThreadUtils.Task<Boolean>() {
        override fun doInBackground(): Boolean {
            return true
        }

        override fun onSuccess(result: Boolean) {
            postEvents()
        }

        override fun onFail(e: Throwable) {}
        override fun onCancel() {}
    }
    /**
     * Only the background transition matters: leaving the foreground flushes the pending counts.
     */
    private val foregroundListener: Foreground.ForegroundListener = object : Foreground.ForegroundListener {
        override fun onBecameForeground2() {}
        override fun onBecameBackground2() {
            postEvents()
        }
    }

    /**
     * Nothing is sent when no events were added; the sent counts are removed only after the server
     * reports success, so failed uploads are retried with accumulated counts.
     */
    private fun postEvents() {
        Log.v(TAG, "postEvents()")
        if (jsonObject.length() > 0) {
            // The same string is sent and later parsed again, so removeSent subtracts exactly what
            // was delivered, whatever addEvent changed meanwhile.
            val snapshot = jsonObject.toString()
            eventSender?.updateAppStatistics2(snapshot, object : ResultListener<Boolean> {
                override fun onSuccess(`object`: Boolean) {
                    Log.v(TAG, "postEvents() onCompleted")
                    removeSent(JSONObject(snapshot))
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "postEvents() onError, errorCode=$errorCode, message=$message")
                }
            })
        } else Log.v(TAG, "No event data")
    }

    /**
     * Subtracts delivered counts from the live map: live 5 and sent 3 leaves 2, while live 3 and
     * sent 3 removes the action. A category left with no actions is removed, and a category
     * missing from the live map, for example after clear, is skipped.
     */
    private fun removeSent(sent: JSONObject) {
        val cats = sent.keys()
        while (cats.hasNext()) {
            val cat = cats.next()
            val sentCat = sent.optJSONObject(cat) ?: continue
            val catObj = jsonObject.optJSONObject(cat) ?: continue
            val acts = sentCat.keys()
            while (acts.hasNext()) {
                val act = acts.next()
                val left = catObj.optInt(act) - sentCat.optInt(act)
                if (left > 0) catObj.put(act, left) else catObj.remove(act)
            }
            if (catObj.length() == 0) jsonObject.remove(cat)
        }
    }

    fun addEvent(category: String, action: String, label: String) {
        // Checked on every call; when the org config disables user behavior logging, the event is
        // dropped before it is counted.
        val account = SessionManager.getInstance().messageCache.orgConfig
        if (!account.isUserBehaviorLoggingEnabled) return
        Log.v(TAG, "addEvent(), category=$category action=$action label=$label")
        // For example, category "menu", action "click" and label "save" become category
        // "android_menu" and key "click_save", and each call adds 1 to that count.
        val cat = "android_$category"
        val act = action + "_" + label
        var catObj = jsonObject.optJSONObject(cat)
        if (catObj == null) {
            catObj = JSONObject()
            catObj.put(act, 1)
        } else {
            val count = catObj.optInt(act)
            catObj.put(act, count + 1)
        }
        jsonObject.put(cat, catObj)
    }

    fun trackClick(category: String, label: String) {
        addEvent(category, "click", label)
    }

    fun clear() {
        // Keys are copied first so that entries are not removed from jsonObject while its keys()
        // iterator is in use.
        val keys = ArrayList<String>()
        val iter = jsonObject.keys()
        while (iter.hasNext()) {
            keys.add(iter.next())
        }
        for (key in keys) {
            jsonObject.remove(key)
        }
    }

    fun start() {
        // The first flush comes 300 seconds after start and then every 300 seconds; before start,
        // events only accumulate.
        ThreadUtils.executeByCpuAtFixRate(flushTask, 300, 300, TimeUnit.SECONDS)
        Foreground.getInstance().addListener(foregroundListener)
    }

    companion object {
        private const val TAG = "EventTrackManager"

        @JvmStatic
        val instance: EventTrackManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { EventTrackManager() }
    }
}
