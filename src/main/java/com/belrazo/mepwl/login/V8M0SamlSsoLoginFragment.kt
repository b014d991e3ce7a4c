/*
 * Drives a SAML SSO login screen. The client button always opens the SAML web page for the client
 * identity provider, while the employee button's behaviour depends on the mode number from
 * SsoUtils.getSsoType. onCreate reads the domain, SsoOption and org id from the arguments. When
 * those carry no SsoOption, the activity-scoped SsoViewModel supplies both the option and the org
 * id. Each SAML launch goes through buildSsoUri, which combines the domain, org id, provider id
 * and a pending-task Uri before showSamlSsoWebPage opens it. The title shows the brand name once
 * the group object requested in onViewCreated has loaded.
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

/**
 * SAML SSO login page offering a client login and an employee login.
 */
class V8M0SamlSsoLoginFragment : BaseLoginFragment(), View.OnClickListener {

    private lateinit var clientSsoButton: Button
    private lateinit var employeeSsoButton: Button
    private lateinit var titleView: TextView
    private var domain: String? = null
    private var ssoOption: SsoOption? = null
    private var orgId: String? = null
    /**
     * Shared with other fragments of the same activity; the first read must come after attachment,
     * or requireActivity throws.
     */
    private val viewModel: SsoViewModel by lazy {
        ViewModelProvider(requireActivity()).get(SsoViewModel::class.java)
    }

    /**
     * Null until onCreate runs, or whenever the arguments lack a "domain" entry.
     */
    override val defaultDomain: String? get() = domain

    override fun defaultTitle(): String = "V8M0SAMLSSOLoginFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_v8_m0_saml_sso_login, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null arguments leave all three fields null, so clicks then read the option and org id
        // from the view model.
        arguments?.apply {
            domain = getString("domain")
            // The typed overload exists only from API 33; below that, the safe cast turns a
            // wrongly typed value into null instead of an exception.
            ssoOption = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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
        // The fetch reports back through groupObjectLiveDataValue, which bindObservers2 observes.
        authViewModel.fetchGroupObject(defaultDomain)
    }

    override fun bindObservers2() {
        super.bindObservers2()
        // Bound to the view lifecycle, so updates stop reaching titleView after the view is
        // destroyed.
        authViewModel.groupObjectLiveDataValue.observe(viewLifecycleOwner) { observeState(it) }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // No mode check here: the client provider page opens whatever getSsoType returns.
            R.id.btn_client_sso_login -> {
                if (ssoOption != null) {
                    // The assertion is required because a mutable property cannot be smart-cast
                    // after its null check.
                    val clientIdpId = ssoOption!!.clientIdpId
                    showSamlSsoWebPage(buildSsoUri(clientIdpId))
                } else {
                    val clientIdpId = viewModel.ssoOption.clientIdpId
                    showSamlSsoWebPage(buildSsoUri(clientIdpId))
                }
            }
            R.id.btn_employee_sso_login -> {
                // Mode 2 hands the login over to the host activity, mode 4 opens the SAML page
                val mode = ssoMode
                // Any mode other than 2 or 4, for example 1, makes this tap do nothing.
                if (mode == 2) {
                    launchSsoFlow()
                } else if (mode == 4) {
                    if (ssoOption != null) {
                        val internalIdpId = ssoOption!!.internalIdpId
                        showSamlSsoWebPage(buildSsoUri(internalIdpId))
                    } else {
                        val internalIdpId = viewModel.ssoOption.internalIdpId
                        showSamlSsoWebPage(buildSsoUri(internalIdpId))
                    }
                }
            }
        }
    }

    override fun showErrorDialog(dialogId: Int, errorCode: Int) {
        // Only these two codes open a prompt; all others are just logged.
        Log.d("V8M0SAMLSSOLoginFragment", "showLoginError(), errorCode={}", errorCode)
        when (errorCode) {
            80000 -> showPromptDialog(1)
            80010 -> showPromptDialog(2)
        }
    }

    private val ssoMode: Int
        get() = SsoUtils.getSsoType(ssoOption ?: viewModel.ssoOption)

    private fun bindViews(view: View) {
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
        // Pairs the org id with the option's source: when ssoOption came from the arguments, a
        // missing "org_id" yields null here even if the view model has one.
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
        // A detached fragment or a non-LoginHost activity makes the hand-off silently do nothing.
        if (host is LoginHost) {
            // Forwards this fragment's own arguments, so the domain, option and pending task carry
            // over to the password login.
            host.showPwdLoginFragment(arguments, resolveTitle())
        }
    }

    private fun observeState(state: LoadResult<*>) {
        when (state.state) {
            // Throws if the data is something other than null or an OrgConfig; FAILED passes null,
            // which keeps whatever title the layout shows.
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
            val fragment = V8M0SamlSsoLoginFragment()
            val bundle = Bundle()
            if (args != null) {
                bundle.putAll(args)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
