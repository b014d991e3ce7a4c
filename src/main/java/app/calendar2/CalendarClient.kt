/*
 * Keeps a linked calendar account as a JSON credentials entry in the user's profile, stored under
 * the key each subclass supplies as tagKey. save launches a coroutine that creates, updates or
 * leaves the entry unchanged, then reports through optional callbacks. disconnect replaces the
 * entry with JSON holding only auth_id, and isLinked is true only while the stored JSON has a
 * non-empty account_email. Every read asks the profile interactor singleton, so each call sees the
 * entry it currently holds.
 */
package app.calendar2

import android.text.TextUtils
import api.oauth.BaseClient
import api.oauth.ClientTokenApi
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.model.docs.CalendarCredentials
import com.google.gson.Gson
import com.talmelor.central.auth.AuthResult
import com.belrazo.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

abstract class CalendarClient<T : ClientTokenApi> : BaseClient<T>() {

    /**
     * A null authId or email becomes "". A missing or blank entry is created. An existing entry is
     * rewritten only when the credentials parsed from it differ (!=) from the new ones; otherwise
     * onSuccess(null) is called without a write.
     */
    private fun updateUserTag(
        authId: String?,
        account_email: String?,
        callback: ResultListener<Void>
    ) {
        Log.d("CalendarClient", "updateUserTag: ")
        val tag = MyProfileInteractorImpl.getInstance().findEntryByKey(tagKey)
        if (tag == null || TextUtils.isEmpty(tag.value)) {
            Log.d("CalendarClient", "updateUserTag: tag not existing, create new.")
            val credentials = CalendarCredentials(authId ?: "", account_email ?: "")
            MyProfileInteractorImpl.getInstance().setPreference(
                tagKey, Gson().toJson(credentials), callback
            )
        } else {
            Log.d("CalendarClient", "updateUserTag: tag exists")
            // JSONObject throws JSONException if the stored value is not valid JSON, and nothing
            // here catches it.
            val oldCredentials =
                CalendarCredentials(JSONObject(tag.value))
            val newCredentials = CalendarCredentials(authId ?: "", account_email ?: "")
            Log.d("CalendarClient", "updateUserTag: old=$oldCredentials, new=$newCredentials")
            if (oldCredentials != newCredentials) {
                Log.d("CalendarClient", "updateUserTag: update existing tag")
                MyProfileInteractorImpl.getInstance().updateUserTag2(
                    tag,
                    Gson().toJson(newCredentials), callback
                )
            } else {
                Log.d("CalendarClient", "updateUserTag: tag not changed")
                callback.onSuccess(null)
            }
        }
    }


    /**
     * Suspends until the profile write finishes. It resumes true at once when there is no entry or
     * no auth id to clear. Otherwise it resumes true on success and false on error.
     */
    suspend fun disconnect(
        credentials: CalendarCredentials?
    ) = suspendCoroutine { continuation ->
        Log.d("CalendarClient", "disconnect: ")
        val tag = MyProfileInteractorImpl.getInstance().findEntryByKey(tagKey)

        // TextUtils.isEmpty(null) is true, so a null credentials object also takes this branch.
        if (tag == null || TextUtils.isEmpty(credentials?.authId)) {
            Log.d("CalendarClient", "disconnect: tag not existing")
            continuation.resume(true)
        } else {
            Log.d("CalendarClient", "disconnect: tag exists")
            // Dropping account_email from the stored JSON is what makes isLinked false afterwards,
            // while auth_id is kept.
            val emptyCredentials = JSONObject()
            // The !! holds because the check above already handled null credentials and an empty
            // authId.
            emptyCredentials.put("auth_id", credentials!!.authId)

            MyProfileInteractorImpl.getInstance().updateUserTag2(
                tag, emptyCredentials.toString(),
                object : ResultListener<Void> {
                    override fun onSuccess(obj: Void?) {
                        continuation.resume(true)
                    }

                    override fun onError2(errorCode: Int, errorMessage: String?) {
                        continuation.resume(false)
                    }
                }
            )
        }
    }

    open fun getCredentialsTag(): String {
        val tag = MyProfileInteractorImpl.getInstance().findEntryByKey(tagKey)
        Log.d("CalendarClient", "userCredentials: tag -> ${tag?.value}")
        // Returns "" both when no entry exists and when the entry's value is null.
        return tag?.value ?: ""
    }

    /**
     * For example, a stored value with only auth_id "a" gives optString "", so the result is
     * false; adding account_email "x" makes it true. A non-empty value that is not JSON throws.
     */
    open val isLinked: Boolean
        get() {
            val tag = MyProfileInteractorImpl.getInstance().findEntryByKey(tagKey)
            Log.d("CalendarClient", "isLinked: tag=$tag")
            return !TextUtils.isEmpty(tag?.value)
                    && !TextUtils.isEmpty(
                        JSONObject(tag!!.value)?.optString("account_email", "")
                    )
        }

    abstract val tagKey: String


    /**
     * The update runs inside a coroutine launched in the caller's scope, so nothing is written if
     * that scope is already cancelled. A null onSuccess or onError silently ignores that outcome.
     */
    open fun save(
        coroutineScope: CoroutineScope,
        result: AuthResult,
        onSuccess: (() -> Unit)?,
        onError: ((errorCode: Int, errorMessage: String?) -> Unit)?
    ) {
        coroutineScope.launch {
            val authId = result.authId
            val loginAccount = result.loginAccount
            updateUserTag(
                authId, loginAccount, object : ResultListener<Void> {
                    override fun onSuccess(obj: Void?) {
                        onSuccess?.invoke()
                    }

                    override fun onError2(errorCode: Int, errorMessage: String?) {
                        onError?.invoke(errorCode, errorMessage)
                    }
                }
            )
        }
    }
}
