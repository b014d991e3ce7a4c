/*
 * Shows a SAML SSO login screen with a client button and an employee button, and routes each tap
 * by the SSO mode number from SsoUtils.getSsoType. onCreate reads the domain, SsoOption and org id
 * from the fragment arguments. When no SsoOption was passed, the activity-scoped SsoViewModel
 * supplies both the option and the org id. A chosen identity-provider id becomes a login Uri,
 * built from the domain, the org id and any pending task in the arguments, and showSamlSsoWebPage
 * opens it. onViewCreated also requests the group object, and the observer registered in
 * bindObservers2 puts the brand name into the title once that load completes.
 */
package com.belrazo.mepwl.login

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.link.PendingTask
import app.meeting.MeetingLinkUtils
import app.model.OrgConfig
import app.model.SsoOption
import app.resource.LoadResult
import app.resource.LoadResult.LoadState
import sso.SsoUtils
import app.util5.SsoViewModel
import com.talmelor.pestdaily.R
import com.belrazo.util.Log

class M0SamlSsoLoginFragment : BaseLoginFragment(), View.OnClickListener {

    private lateinit var clientSsoButton: Button
    private lateinit var employeeSsoButton: Button
    private lateinit var titleView: TextView
    private var domain: String? = null
    private var ssoOption: SsoOption? = null
    private var orgId: String? = null
    /**
     * Scoped to the activity, so the view model is shared with other fragments of that activity;
     * requireActivity throws if this is first read before the fragment is attached.
     */
    private val viewModel: SsoViewModel by lazy {
        ViewModelProvider(requireActivity()).get(SsoViewModel::class.java)
    }

    /**
     * Stays null until onCreate has read the arguments, or if they carry no "domain" entry.
     */
    override val defaultDomain: String? get() = domain

    override fun defaultTitle(): String = "M0SAMLSSOLoginFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_m0_saml_sso_login, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With null arguments all three fields stay null, so every later lookup falls back to the
        // view model.
        arguments?.apply {
            domain = getString("domain")
            // API 33 and later use the typed getParcelable overload; older releases use the
            // untyped call with a safe cast, so a value of another type yields null instead of
            // throwing.
            ssoOption = if (Build.VERSION.SDK_INT >= 33) {
                getParcelable("sso_option", SsoOption::class.java)
            } else {
                @Suppress("DEPRECATION")
                getParcelable<Parcelable>("sso_option") as? SsoOption
            }
            orgId = getString("org_id")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        // The result is not returned here; it arrives through groupObjectLiveDataValue.
        authViewModel.fetchGroupObject(defaultDomain)
    }

    override fun bindObservers2() {
        super.bindObservers2()
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so
        // observeState never touches titleView after that.
        authViewModel.groupObjectLiveDataValue.observe(viewLifecycleOwner, { observeState(it) })
    }

    override fun onClick(v: View) {
        // Depending on the SSO mode each button either opens the SAML page or hands over to the host activity
        when (v.id) {
            // Mode 1 hands the client button to the host and opens the internal provider from the
            // employee button; mode 2 does the reverse; mode 4 opens the SAML page from both
            // buttons; any other mode makes both taps do nothing.
            R.id.btn_client_sso_login -> if (ssoMode == 4 || ssoMode == 2) {
                if (ssoOption != null) {
                    // The non-null assertion is needed because ssoOption is a mutable property,
                    // which Kotlin will not smart-cast after the null check.
                    val clientIdpId = ssoOption!!.clientIdpId
                    showSamlSsoWebPage(buildSsoUri(clientIdpId))
                } else {
                    val clientIdpId = viewModel.ssoOption.clientIdpId
                    showSamlSsoWebPage(buildSsoUri(clientIdpId))
                }
            } else if (ssoMode == 1) {
                launchSsoFlow()
            }
            R.id.btn_employee_sso_login -> if (ssoMode == 4 || ssoMode == 1) {
                if (ssoOption != null) {
                    val internalIdpId = ssoOption!!.internalIdpId
                    showSamlSsoWebPage(buildSsoUri(internalIdpId))
                } else {
                    val internalIdpId = viewModel.ssoOption.internalIdpId
                    showSamlSsoWebPage(buildSsoUri(internalIdpId))
                }
            } else if (ssoMode == 2) {
                launchSsoFlow()
            }
        }
    }

    override fun showErrorDialog(dialogId: Int, errorCode: Int) {
        Log.d("M0SAMLSSOLoginFragment", "showLoginError(), errorCode={}", errorCode)
        // Any other error code shows no dialog.
        when (errorCode) {
            80000 -> showPromptDialog(1)
            80010 -> showPromptDialog(2)
        }
    }

    /**
     * Recomputed on each read, with an option from the arguments taking precedence over the view
     * model's.
     */
    private val ssoMode: Int
        get() = SsoUtils.getSsoType(ssoOption ?: viewModel.ssoOption)

    private fun bindViews(view: View) {
        // Going through the back-pressed dispatcher lets any registered back callbacks run, just
        // as for the system back gesture.
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            val dispatcher = activity?.onBackPressedDispatcher
            dispatcher?.onBackPressed()
        }
        clientSsoButton = view.findViewById(R.id.btn_client_sso_login)
        employeeSsoButton = view.findViewById(R.id.btn_employee_sso_login)
        titleView = view.findViewById(R.id.tv_m0_sso_title)
        clientSsoButton.setOnClickListener(this)
        employeeSsoButton.setOnClickListener(this)
    }

    private fun buildSsoUri(idpId: String): Uri? {
        // The org id comes from the same source as the option, so an argument option without an
        // "org_id" entry gives a null uuid.
        val uuid = if (ssoOption != null) orgId else viewModel.orgId
        val pendingTask = if (Build.VERSION.SDK_INT >= 33) {
            arguments?.getParcelable("pending_task", PendingTask::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments?.getParcelable<Parcelable>("pending_task") as? PendingTask
        }
        return buildSSOLoginUri(domain, uuid, idpId, MeetingLinkUtils.getPendingTaskUri(pendingTask))
    }

    private fun launchSsoFlow() {
        val host = activity
        // If the fragment is detached or the activity is not a LoginHost, the tap has no effect.
        if (host is LoginHost) {
            host.showSingleOrgLoginFragment(arguments, resolveTitle())
        }
    }

    private fun observeState(state: LoadResult<*>) {
        when (state.state) {
            // The cast fails with an exception if the data is neither null nor an OrgConfig; a
            // failed load passes null, which leaves the existing title unchanged.
            LoadState.COMPLETED -> showTitle(state.data as OrgConfig?)
            LoadState.FAILED -> showTitle(null)
            else -> {}
        }
    }

    private fun showTitle(orgConfig: OrgConfig?) {
        if (orgConfig != null) {
            titleView.text = getString(R.string.Log_in_to_x, orgConfig.brandName)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle?): Fragment {
            val fragment = M0SamlSsoLoginFragment()
            val bundle = Bundle()
            if (args != null) {
                bundle.putAll(args)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
