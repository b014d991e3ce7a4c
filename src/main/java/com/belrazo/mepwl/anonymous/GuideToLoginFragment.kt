/*
 * Shows a prompt asking the user to log in before joining a meeting. It reads "domain" and
 * "arg_uri" from its arguments. The login button fetches the SSO option for that domain. When the
 * SSO type is 3, it builds an SSO login URI from the domain, org id, idp id and meeting path and
 * opens it. In every other case, and on error, it starts the login-before-join flow with a
 * PendingTask that carries the uri. Progress is shown before the fetch and hidden in each
 * callback.
 */
package com.belrazo.mepwl.anonymous

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.ui.base.BaseViewFragment
import app.meet3.ResultListener
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.util.AndroidUtils
import sso.SsoUtils
import app.meet.join.buildSsoLoginUri
import app.meet.join.openSsoLogin
import app.meet.join.startLoginBeforeJoin
import app.link.PendingTask
import app.meeting.MeetingLinkUtils
import app.model.SsoOption
import app.util5.AvatarHelper
import app.util5.SsoViewModel

class GuideToLoginFragment : BaseViewFragment() {

    companion object {
        fun newInstance(): Fragment = GuideToLoginFragment()
    }

    private fun navigateBack(view: View?) {
        getHostActivity()?.onBackPressed()
    }

    private fun openSignInPage(view: View?) {
        AvatarHelper.openBrowser(requireContext(), false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_guide_to_login_before_join_meeting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar's navigation icon sends a back press to the host activity.
        toolbar.setNavigationOnClickListener(this::navigateBack)
        val loginButton: Button = view.findViewById(R.id.btn_login)
        val poweredByBelrazoImg: ImageView = view.findViewById(R.id.iv_powered_by_belrazo)
        val domain = arguments?.getString("domain")
        val uri = arguments?.let {
            // On API 33 and above, the typed getParcelable is used. Older versions use the untyped
            // call and a safe cast, which gives null if the value isn't a Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("arg_uri", Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable<Parcelable>("arg_uri") as? Uri
            }
        }
        // The ViewModel is scoped to this fragment and passed into every login attempt.
        val mM0SSOViewModel = ViewModelProvider(this).get(SsoViewModel::class.java)
        loginButton.setOnClickListener {
            performLogin(mM0SSOViewModel, domain, uri, it)
        }
        poweredByBelrazoImg.setOnClickListener(this::openSignInPage)
        // Only on API 29 and above, and only in dark mode, the logo switches to its white variant.
        // Otherwise the layout's image stays.
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (AndroidUtils.isDarkMode(requireContext())) {
                    poweredByBelrazoImg.setImageResource(R.drawable.powered_by_belrazo_white)
                }
            }
        }
    }

    private fun performLogin(mM0SSOViewModel: SsoViewModel, domain: String?, uri: Uri?, view: View) {
        showProgress()
        mM0SSOViewModel.fetchSsoOption2(domain, object : ResultListener<SsoOption> {
            override fun onSuccess(response: SsoOption?) {
                // In this branch, domain and response must be non-null, because both are
                // dereferenced with !!.
                if (SsoUtils.getSsoType(response) == 3) {
                    val path = MeetingLinkUtils.getMeetUri(arguments)
                    val loginUri = buildSsoLoginUri(
                        domain!!,
                        mM0SSOViewModel.getOrgId(),
                        response!!.idpId,
                        path
                    )
                    openSsoLogin(context!!, loginUri)
                } else {
                    // Built the same way as in onError2, so both fallback paths resume with the
                    // same pending task.
                    val pendingTask = PendingTask(
                        200,
                        uri
                    )
                    startLoginBeforeJoin(
                        requireContext(),
                        domain,
                        mM0SSOViewModel.getGroupObject()?.createOrgInfo(),
                        pendingTask,
                        response,
                        true
                    )
                }
                // Runs after either branch, so progress is hidden whichever login path was taken.
                hideProgress()
            }

            // On a fetch failure, the login-before-join flow still starts, but with a null SSO
            // option.
            override fun onError2(errorCode: Int, errorMessage: String?) {
                val pendingTask = PendingTask(
                    200,
                    uri
                )
                startLoginBeforeJoin(
                    requireContext(),
                    domain,
                    mM0SSOViewModel.getGroupObject()?.createOrgInfo(),
                    pendingTask,
                    null,
                    true
                )
                hideProgress()
            }
        })
    }

}
