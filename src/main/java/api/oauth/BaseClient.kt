/*
 * Wraps per-user Retrofit services with helpers that list and revoke client tokens. getService
 * rebuilds Retrofit and the subclass's service whenever the session user id differs from the
 * cached host, so each request goes through that user's base URL and BridgeHttpClient. The suspend
 * helpers turn callback-based APIs into suspend functions with suspendCoroutine, and they report
 * failure as false or an empty string instead of throwing. getClientTokens first awaits an access
 * token, then lists tokens and hands the newest active one to its callback.
 */
package api.oauth

import android.text.TextUtils
import com.belrazo.util.Log
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.model.docs.OAuthClientTokens
import app.model.docs.OAuthClientTokens.Item as OAuthClientToken
import app.model.docs.RespCode
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.session.SessionManager

private const val TAG = "BaseClient"
private const val RESPONSE_SUCCESS = "RESPONSE_SUCCESS"

abstract class BaseClient<T: ClientTokenApi> {
    private val loggingInterceptor = HttpLoggingInterceptor()
    private var host: String? = null
    /**
     * Holds the service that createService built. getService sets it together with host, and every
     * caller of getService reads it from here.
     */
    private val serviceRef: AtomicReference<T> = AtomicReference(null)
    /**
     * Assigned only inside getService, just before createService runs. Subclass createService
     * implementations read it, so calling them before any getService call would throw
     * UninitializedPropertyAccessException.
     */
    protected lateinit var retrofit: Retrofit

    init {
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
    }

    /**
     * Resolves true only when the response body's code equals RESPONSE_SUCCESS. A different code,
     * a null body or a transport failure all resolve false, so network errors never surface as
     * exceptions here.
     */
    suspend fun deleteClientTokens(moxoAccessToken: String, authId: String): Boolean {
        return suspendCoroutine { continuation ->
            Log.d(TAG, "deleteClientTokens: ")
            val resp = getService().revokeToken(authId, moxoAccessToken)
            resp.enqueue(object : Callback<RespCode> {
                override fun onResponse(call: Call<RespCode>, response: Response<RespCode>) {
                    Log.d(TAG, "deleteClientTokens: response=${response.body()}")
                    if (response.body()?.code == RESPONSE_SUCCESS) {
                        continuation.resumeWith(Result.success(true))
                    } else {
                        continuation.resumeWith(Result.success(false))
                    }
                }

                override fun onFailure(call: Call<RespCode>, t: Throwable) {
                    continuation.resumeWith(Result.success(false))
                }
            })
        }
    }

    /**
     * Resumes with the token from MyProfileInteractorImpl.getAccessToken. A null token or an error
     * resumes with an empty string, and callers in this code use the result as it is.
     */
    suspend fun generateMoxoAccessToken(): String {
        return suspendCoroutine { continuation ->
            Log.d(TAG, "generateNimboAccessToken: ")
            MyProfileInteractorImpl.getAccessToken(object : ResultListener<String?> {
                override fun onSuccess(json: String?) {
                    continuation.resumeWith(Result.success(json ?: ""))
                }

                override fun onError2(error: Int, errorData: String?) {
                    continuation.resumeWith(Result.success(""))
                }
            })
        }
    }

    /**
     * On a response, success gets the newest active token, or null when the body is null or has no
     * active tokens; if success is null, nothing is reported. failure is called only on transport
     * failure, always with code 400 and the throwable's message.
     */
    fun getClientTokens(
        coroutineScope: CoroutineScope,
        serviceType: String,
        success: ((OAuthClientToken?) -> Unit)?,
        failure: ((Int, String?) -> Unit)?
    ) {
        Log.d(TAG, "getClientTokens: ")
        coroutineScope.launch {
            val accessToken = generateMoxoAccessToken()
            getService().listTokens(serviceType, accessToken).enqueue(object :
                Callback<OAuthClientTokens?> {
                override fun onResponse(
                    call: Call<OAuthClientTokens?>,
                    response: Response<OAuthClientTokens?>
                ) {
                    val tokens = response.body()
                    Log.d(TAG, "getClientTokens: response=${response.code()}")
                    if (success != null) {
                        if (tokens != null) {
                            // Example: tokens created at 5 (inactive), 3 and 9 filter to 3 and 9,
                            // sort to 9 then 3, and 9 is passed to success.
                            val clientTokens = tokens.data
                                ?.filter { it.active }
                                ?.sortedWith(ClientTokenComparator())
                            if (!clientTokens.isNullOrEmpty()) {
                                success.invoke(clientTokens[0])
                            } else {
                                success.invoke(null)
                            }
                        }
                        if (tokens == null) {
                            success.invoke(null)
                        }
                    }
                }

                override fun onFailure(call: Call<OAuthClientTokens?>, t: Throwable) {
                    failure?.invoke(400, t.message)
                }
            })
        }
    }

    protected fun getService(): T {
        if (TextUtils.isEmpty(host) || !TextUtils.equals(host, SessionManager.getInstance().getUserId())) {
            Log.d(TAG, "create new service")
            host = SessionManager.getInstance().getUserId()
            retrofit = Retrofit.Builder()
                .baseUrl("https://$host")
                .callFactory(http.BridgeHttpClient())
                .addConverterFactory(createConverterFactory())
                .build()
            // Must run after retrofit is assigned, because subclasses create the service from that
            // instance.
            serviceRef.set(createService())
        } else {
            Log.d(TAG, "reuse service")
        }
        return serviceRef.get()
    }

    abstract fun createService(): T

    /**
     * Called on every rebuild in getService. Subclasses can override it to change how bodies are
     * converted.
     */
    open fun createConverterFactory(): retrofit2.converter.gson.GsonConverterFactory {
        return retrofit2.converter.gson.GsonConverterFactory.create()
    }

    private class ClientTokenComparator : Comparator<OAuthClientToken> {
        /**
         * The arguments are swapped so that compareValues gives descending order. For example, 9,
         * null and 3 sort to 9, 3, null.
         */
        override fun compare(o1: OAuthClientToken, o2: OAuthClientToken): Int {
            // Compare by created time, newest first, null last
            return compareValues(o2.createdTime, o1.createdTime)
        }
    }

}
