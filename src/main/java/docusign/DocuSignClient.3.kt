package docusign

import api.oauth.BaseClient
import app.model.docs.DsUserInfo
import app.model.docs.RespCode
import app.model.docs.UserCredentials
import com.talmelor.central.auth.AuthResult
import com.belrazo.util.Log
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.meet3.ResultListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume

object DocuSignClient : BaseClient() {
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
         * A non-2xx HTTP status still arrives here, and body() is then null, so callers see the
         * same null as a network failure.
         */
        override fun onResponse(call: Call<DsUserInfo>, response: Response<DsUserInfo>) {
            Log.d("DocuSignClient", "User info: ${response.body()}")
            // Resuming twice throws, so each callback instance must serve exactly one enqueued
            // call.
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<DsUserInfo>, t: Throwable) {
            // The throwable is dropped, so getUserInfo cannot tell a transport error from an empty
            // body.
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
         * Either listener may be null, in which case the matching outcome is ignored silently.
         */
        override fun onSuccess(v: Void?) {
            success?.invoke()
        }

        override fun onError2(i: Int, s: String?) {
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
    private class PassThroughCallbackB(
            private val continuation: Continuation<RespCode?>
    ) : Callback<RespCode> {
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
            // A null body or an unrecognized code counts as success, so only the two listed codes
            // ever reach failure.
            when (w?.code) {
                "RESPONSE_ERROR_CENTRAL_OAUTH2" -> failure.invoke(2083, w.message)
                "RESPONSE_ERROR" -> failure.invoke(400, w.message)
                else -> success.invoke()
            }
        }

        /**
         * Transport failures reuse code 400, so the caller cannot tell them apart from a
         * "RESPONSE_ERROR" reply.
         */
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
        val apiService = docuSignService
        // The call is only enqueued, so validateAuth returns before either callback runs, and the
        // callbacks fire later on whatever thread the Retrofit call uses.
        val call2 = apiService.validateAuth(idList, userCredentials?.accountId)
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
        // Cancelling the coroutine does not cancel the enqueued Retrofit call; the callback may
        // still arrive and resume a continuation that is already cancelled.
        return suspendCancellableCoroutine { continuation ->
            docuSignService
                    .getUserInfo(orgId, userId)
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
        // The auth ID is passed as the orgId argument, and the user access token is passed in the
        // userId position.
        val orgId = authResult.authId
        var authId = authResult.userAccessToken
        // getUserInfo needs a non-null userId, so a missing token becomes an empty string and the
        // request is still sent.
        if (authId == null) authId = ""
        // This suspends until the user info request completes; a failure yields null, which is
        // still passed on to saveUserInfo2.
        val userInfo = getUserInfo(orgId, authId)
        val listener = SaveResultCallback(success, cancel)
        // Success or cancel is reported only through the listener, after saveUserInfo2 finishes,
        // not when save returns.
        saveUserInfo2(authResult.authId, userInfo, listener)
    }
}
