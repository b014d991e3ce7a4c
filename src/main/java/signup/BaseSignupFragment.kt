/*
 * Runs the SSO sign-up flow for fragments built on the login base. buildSsoUri produces the
 * authorize URI, and onUriReceived reads the redirect, stores the id token and email in signupData
 * and asks signupViewModel to verify the token. The observer bound in bindObservers2 hands each
 * registerResult to onRegisterResultChanged. On completion that method fills loginData and, in a
 * later main-thread message, checks the domain and logs in with the returned token.
 * verifyMemberBeforeSignup2 and the navigate methods pick the next screen through the hosting
 * LoginHost, and showErrorDialog maps error codes to dialogs; signup types 300 and 400 pair with
 * the services "google" and "apple", and 100 is the default.
 */
package signup

import android.content.DialogInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import app.resource.LoadResult
import app.util5.JwtHelper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.mepsdk.account.AccountEvent
import com.belrazo.mepwl.login.BaseLoginFragment
import com.belrazo.mepwl.login.LoginHost
import com.belrazo.util.Log
import app.model.AccountEntity
import app.model.BizGroupMember
import org.json.JSONException
import org.json.JSONObject
import app.res.MepClientInternal

/**
 * Subclasses supply the screen and may override onSignupRetry and showErrorDialog; signupData is
 * shared with them and carries state between screens.
 */
abstract class BaseSignupFragment : BaseLoginFragment() {
    companion object{
        /**
         * Maps each load state to the UI: REQUESTING shows loading, FAILED hides it and shows the
         * dialog for errorCode, and a null result or any other state only hides loading. The
         * result!! calls hold because a non-null state means result itself is non-null.
         */
        private fun onRegisterResultChanged(
            fragment: BaseSignupFragment,
            result: LoadResult<out Any?>?
        ) {
            when (result?.state) {
                LoadResult.LoadState.REQUESTING -> {
                    fragment.showLoading()
                }

                LoadResult.LoadState.COMPLETED -> {
                    // The completed data is taken as the access token; loginType 300 is the value
                    // onOperationStateChanged checks before logging in again with this token, and
                    // username takes the sign-up domain so onAccessTokenReady can read it back.
                    val accessToken = result!!.data as String?
                    fragment.loginData.username = fragment.signupData.domain
                    fragment.loginData.loginType = 300
                    fragment.loginData.accessToken = accessToken
                    // The domain check and login run in a later main-thread message, after this
                    // observer call has returned.
                    Handler(Looper.getMainLooper()).post { onAccessTokenReady(accessToken, fragment) }
                }

                LoadResult.LoadState.FAILED -> {
                    fragment.hideLoading()
                    fragment.showErrorDialog(result!!.errorCode)
                }

                else -> {
                    fragment.hideLoading()
                }
            }
        }

        /**
         * Stops with an error log when the token is null or empty. Otherwise it logs in only if
         * checkDomainBeforeLogin returns true; on false it returns, and the lambda it passed
         * routes a dialog click through onRetryClicked to onSignupRetry.
         */
        private fun onAccessTokenReady(accessToken: String?, fragment: BaseSignupFragment) {
            if (accessToken.isNullOrEmpty()) {
                Log.e("BaseSignupFragment", "access token is null.")
                return
            }
            val domain = fragment.loginData.username
            if (!fragment.checkDomainBeforeLogin(
                    domain,
                    { dialog, which ->
                        onRetryClicked(
                            fragment,
                            dialog,
                            which
                        )
                    }
                )
            ) {
                return
            }
            fragment.loginWithSsoToken(fragment.loginData.username, accessToken)
        }

        private fun onRetryClicked(
            fragment: BaseSignupFragment,
            dialog: DialogInterface,
            which: Int
        ) {
            // Ignores dialog and which; the retry itself is whatever the subclass's onSignupRetry
            // does.
            fragment.onSignupRetry()
        }

        /**
         * The OK handlers below do nothing, so pressing OK only closes the dialog.
         */
        private fun onGenericErrorOk2(dialog: DialogInterface, which: Int) {
        }

        private fun onRetryErrorOk(dialog: DialogInterface, which: Int) {
        }

        private fun onNoInternetOk(dialog: DialogInterface, which: Int) {
        }

        private fun onSessionExpiredOk(dialog: DialogInterface, which: Int) {
        }
    }

    /**
     * Starts as type 100; onUriReceived overwrites signupType, the token fields and email, and
     * subclasses pass it to the navigate methods.
     */
    protected val signupData: SignupData = SignupData(100)

    /**
     * Builds the authorize URI with the service as an extra path segment and client and target as
     * query parameters, appendQueryParameter encoding target. For 300 the path ends in /google and
     * target is "<scheme>://<domain>?action=register&service=google", where domain comes from
     * buildAppDomain when isM0App is set and from defaultDomain otherwise.
     */
    protected fun buildSsoUri(signupType: Int): Uri {
        val service = when (signupType) {
            300 -> "google"
            400 -> "apple"
            else -> ""
        }
        val domain = if (BaseLoginFragment.isM0App) {
            this.buildAppDomain()
        } else {
            this.defaultDomain
        }
        val target = "${MepClientInternal.getAppScheme()}://${domain}?action=register&service=${service}"
        val path = "https://auth.provider.example/oauth2/authorize"
        val uriBuilder = Uri.parse(path).buildUpon().appendPath(service)
        uriBuilder.appendQueryParameter("client", "android").appendQueryParameter("target", target)
        return uriBuilder.build()
    }

    /**
     * Does nothing when the fragment has no activity or the activity is not a LoginHost; the other
     * navigate methods behave the same way.
     */
    protected fun navigateToRegistration(signupData: SignupData, member: BizGroupMember?) {
        val host = activity
        if (host is LoginHost) {
            host.showConfirmSignupFragment(this.arguments, signupData, member, this.resolveTitle())
        }
    }

    /**
     * Chooses the next screen from the group member. No member goes to registration. A disabled
     * member gets dialog 2000 and stops; this is checked before isActive, so it applies even to an
     * active member. An active member goes to the pending prompt when isNormalUser equals
     * internalUser and to the invalid-user-type screen otherwise. An inactive member goes to the
     * existing-user screen.
     */
    protected fun verifyMemberBeforeSignup2(
        member: BizGroupMember?,
        signupData: SignupData,
    ) {
        Log.d("BaseSignupFragment", "verifyMemberBeforeSignup(), groupMember=${member}, pending=${member?.isActive}, isInternalUser=${signupData.internalUser}, email=${signupData.email}, signupType=${signupData.signupType}")
        if (member == null) {
            this.navigateToRegistration(signupData, null)
        } else {
            if (member.isDisabled) {
                Log.e("BaseSignupFragment", "Group member is disabled")
                // 2000 has no branch of its own in showErrorDialog, so it shows the generic dialog
                // with onRetryErrorOk.
                this.showErrorDialog(2000)
                return
            }
            if (member.isActive) {
                Log.i("BaseSignupFragment", "Group member is pending")
                if (member.isNormalUser == signupData.internalUser) {
                    this.navigateToMemberPrompt(signupData, member)
                } else {
                    this.navigateToPendingMember(signupData)
                }
            } else {
                this.navigateToNextStep(signupData)
            }
        }
    }

    protected fun navigateToNextStep(signupData: SignupData) {
        val host = activity
        if (host is LoginHost) {
            host.showExistingUserSignupFragment(signupData)
        }
    }

    protected fun navigateToPendingMember(signupData: SignupData) {
        val host = activity
        if (host is LoginHost) {
            host.showInvalidUserTypeFragment(signupData)
        }
    }

    protected fun navigateToMemberPrompt(signupData: SignupData, member: BizGroupMember?) {
        val host = activity
        if (host is LoginHost) {
            host.showPendingUserPromptFragment(signupData, member)
        }
    }

    /**
     * Every dialog is non-cancelable, so only OK closes it. 409, 2086 and the default share the
     * generic title and text but differ in their OK handler. 2070 gives the session-expired dialog
     * and 3000 the no-internet one; any other code, such as -1 from onUriReceived, takes the
     * default.
     */
    protected open fun showErrorDialog(errorCode: Int) {
        val builder = MaterialAlertDialogBuilder(requireContext()).setCancelable(false)
        when (errorCode) {
            409,
            2086,
            -> {
                builder.setTitle(com.talmelor.pestdaily.R.string.Something_went_wrong)
                    .setMessage(com.talmelor.pestdaily.R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                    .setPositiveButton(com.talmelor.pestdaily.R.string.OK) { dialog, which ->
                        onGenericErrorOk2(dialog, which)
                    }
                builder.show()
            }

            2070,
            -> {
                builder.setTitle(com.talmelor.pestdaily.R.string.Session_Expired)
                    .setMessage(com.talmelor.pestdaily.R.string.Your_session_expired_due_to_inactivity_You_ll_have_to_verify_your_account_again)
                    .setPositiveButton(com.talmelor.pestdaily.R.string.OK) { dialog, which ->
                        onSessionExpiredOk(dialog, which)
                    }
                builder.show()
            }

            3000,
            -> {
                builder.setTitle(com.talmelor.pestdaily.R.string.No_Internet_Connection)
                    .setMessage(com.talmelor.pestdaily.R.string.Please_try_again_once_you_have_a_network_connection)
                    .setPositiveButton(com.talmelor.pestdaily.R.string.OK) { dialog, which ->
                        onNoInternetOk(dialog, which)
                    }
                builder.show()
            }

            else -> {
                builder.setTitle(com.talmelor.pestdaily.R.string.Something_went_wrong)
                    .setMessage(com.talmelor.pestdaily.R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                    .setPositiveButton(com.talmelor.pestdaily.R.string.OK) { dialog, which ->
                        onRetryErrorOk(dialog, which)
                    }
                builder.show()
            }
        }
    }

    /**
     * Runs for any event and account. It logs in again with the stored token only when loginType
     * is 300, which this class sets when registration completes, and does nothing if no token was
     * kept.
     */
    override fun onOperationStateChanged(operationState: AccountEvent, account: AccountEntity) {
        Log.d("BaseSignupFragment", "onLogoutAccountSuccess()")
        if (loginData.loginType == 300) {
            val token = this.loginData.accessToken
            if (token != null) {
                this.loginWithSsoToken(this.loginData.username, token)
            }
        }
    }

    /**
     * Called through the retry lambda after checkDomainBeforeLogin returns false; it does nothing
     * unless a subclass overrides it.
     */
    protected open fun onSignupRetry() {

    }

    /**
     * Created on first use and scoped to this fragment through ViewModelProvider, so later reads
     * return the same instance.
     */
    protected val signupViewModel: SignupViewModel  by lazy {
        ViewModelProvider(this, SignupViewModelFactory())[SignupViewModel::class.java]
    }

    override fun onUriReceived(uri: Uri) {
        // The whole URI string is decoded and parsed again before any query value is read.
        val decodedUri = Uri.parse(Uri.decode(uri.toString()))
        // The query carries the id token, so it is left out of the log.
        Log.d("BaseSignupFragment", "onSSOLoginResult(), uri=${decodedUri.buildUpon().clearQuery().build()}")
        val service = decodedUri.getQueryParameter("service")
        // A missing or unknown service maps to 100.
        val signupType = when (service) {
            "google" -> 300
            "apple" -> 400
            else -> 100
        }
        val success = decodedUri.getQueryParameter("success")
        // The match ignores case, so "TRUE" also passes. When success is not true, result is
        // missing or data is absent, the method returns with no dialog.
        if ("true".equals(success, true)) {
            val result = decodedUri.getQueryParameter("result")
            if (result != null) {
                // A result or JWT payload that is not valid JSON, or an id token that is missing or
                // not decodable, is caught and shown as a sign-up error.
                val json = try {
                    JSONObject(result)
                } catch (e: JSONException) {
                    Log.e("BaseSignupFragment", "invalid sso result.")
                    showErrorDialog(-1)
                    return
                }
                // Only id_token is taken from data; email comes from the token's payload, not from
                // result.
                val jObjectData = json.optJSONObject("data")
                if (jObjectData != null) {
                    // optString returns an empty string when "id_token" is absent; decoding it
                    // then fails and is reported below.
                    val idToken = jObjectData.optString("id_token")
                    val jObjectJwtPayloadString = try {
                        JSONObject(JwtHelper.decodeJwtPayload(idToken))
                    } catch (e: Exception) {
                        Log.e("BaseSignupFragment", "invalid id token payload.")
                        showErrorDialog(-1)
                        return
                    }
                    val email = jObjectJwtPayloadString.optString("email")
                    Log.d("BaseSignupFragment", "onSSOLoginResult(), signupType=${signupType}, domain=${signupData.domain}")
                    // Type 300 stores the token in idToken and calls verifyGoogleJwt; every other
                    // type, 100 included, stores it in appleIdToken and calls verifyAppleJwt.
                    if (signupType == 300) {
                        signupData.signupType = 300
                        signupData.idToken = idToken
                        signupData.email = email
                        signupViewModel.verifyGoogleJwt(
                            signupData.domain,
                            idToken
                        )
                    } else {
                        signupData.signupType = 400
                        signupData.appleIdToken = idToken
                        signupData.email = email
                        signupViewModel.verifyAppleJwt(
                            signupData.domain,
                            idToken
                        )
                    }
                }
            }
        }
    }


    /**
     * Observing with viewLifecycleOwner removes the observer when the view is destroyed.
     */
    override fun bindObservers2() {
        super.bindObservers2()
        signupViewModel.registerResult.observe(viewLifecycleOwner) { result ->
            Companion.onRegisterResultChanged(this, result)
        }
    }
}
