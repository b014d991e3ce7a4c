package com.belrazo.mepwl.login

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import app.link.PendingTask
import app.meeting.MeetingLinkUtils
import app.res.MepClient
import app.resource.LoadResult
import app.util5.SsoViewModel
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.account.AccountEvent
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepwl.widget.MXTextInputEditText
import com.belrazo.util.Log
import com.talmelor.pestdaily.R
import feature.FeatureToggles
import sso.SsoUtils
import app.model.AccountEntity
import app.model.OrgConfig
import app.model.SsoOption
import app.meet3.ResultListener

/**
 * Login screen where the user types a portal domain. Once the domain checks out, this screen hands
 * off to the password, SSO or SAML screen that matches the login type.
 */
class InputPortalUrlFragment : BaseLoginFragment() {
    private var domain: String? = null
    private var ssoOption: SsoOption? = null
    private var orgId: String? = null
    private lateinit var mPortalUrlEditText: MXTextInputEditText
    private lateinit var mContinueBtn: Button
    private lateinit var mErrorTv: TextView
    /**
     * The ViewModel is scoped to the activity, so the SSO option and org id it fetches outlive
     * this fragment and are shared with the screens it opens next.
     */
    private val viewModel by lazy {
        ViewModelProvider(requireActivity())[SsoViewModel::class.java]
    }

    override val defaultDomain: String
        get() = domainInput

    /**
     * An SSO option passed in through arguments wins over the one fetched into the shared
     * ViewModel.
     */
    private val loginType: Int
        get() = SsoUtils.getSsoType(
            ssoOption ?: viewModel.ssoOption
        )

    override fun onOperationStateChanged(operationState: AccountEvent, account: AccountEntity) {
        val org = account.groupObject
        checkDomainSuccess(org)
    }

    private fun buildRedirectUri(idpId: String?, orgId: String?): Uri? {
        var domain = this.defaultDomain
        var pendingTask = arguments?.let {
            // From API 33 the typed getParcelable overload is used. Older releases fall back to a
            // cast, and a type mismatch there gives null rather than an exception.
            if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable("pending_task", PendingTask::class.java)
            } else {
                it.getParcelable<Parcelable>("pending_task") as? PendingTask
            }
        }
        return buildSsoLoginUri(
            domain,
            orgId,
            idpId,
            MeetingLinkUtils.getPendingTaskUri(pendingTask)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_input_portal_url, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are copied into the screen's fields here, before the view exists. A preset
        // "domain" then prefills the input in initViews.
        arguments?.let {
            domain = it.getString("domain")
            ssoOption = if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable("sso_option", SsoOption::class.java)
            } else {
                it.getParcelable<Parcelable>("sso_option") as? SsoOption
            }
            orgId = it.getString("org_id")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The text is saved under "site" and put back in onViewCreated. That restore runs after
        // initViews, so a saved edit overrides the "domain" argument.
        if (mPortalUrlEditText.getInputText(true) != null) {
            outState.putString(
                "site",
                mPortalUrlEditText.getInputText(true).toString()
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        if (savedInstanceState != null) {
            val site = savedInstanceState.getString("site")
            if (site != null) {
                mPortalUrlEditText.setText(site)
            }
        }
    }

    private fun initViews(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { v: View ->
            val activity = getActivity()
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
        mPortalUrlEditText = view.findViewById(R.id.login_site_name)
        mContinueBtn = view.findViewById(R.id.login_continue)
        mErrorTv = view.findViewById(R.id.tv_url_error_msg)
        mPortalUrlEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                updateContinueButton()
                mErrorTv.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        mContinueBtn.run {
            setOnClickListener { v: View ->
                onContinueClick()
            }
            // The button starts disabled. It is enabled only by updateContinueButton, and that
            // runs when the text changes, including the setText of a preset domain.
            isEnabled = false
        }
        val forgetPortalUrlView = view.findViewById<View>(R.id.tv_portal_url_help)
        forgetPortalUrlView.setOnClickListener { v: View ->
            startActivity(PortalUrlHelpActivity.createIntent(getActivity()))
        }
        val hideForgetPortalUrl = !FeatureToggles.getInstance().isEnabled(R.bool.enable_forget_portal_url)
        forgetPortalUrlView.visibility = if (hideForgetPortalUrl) View.GONE else View.VISIBLE
        if (domain != null) {
            mPortalUrlEditText.setText(domain)
        }
    }

    override fun bindObservers2() {
        super.bindObservers2()
        authViewModel.checkDomainResult.h(
            viewLifecycleOwner
        ) { resource: LoadResult<OrgConfig?>? ->
            when (resource?.state) {
                LoadResult.LoadState.REQUESTING -> showLoading()
                LoadResult.LoadState.COMPLETED -> {
                    hideLoading()
                    loadLogo(defaultDomain, resource.data)
                    // COMPLETED is taken to always carry data. A null here throws.
                    checkDomainSuccess(resource.data!!)
                }
                LoadResult.LoadState.FAILED -> {
                    hideLoading()
                    showError(3000)
                }
                else -> {
                    hideLoading()
                }
            }
        }
    }

    private fun onContinueClick() {
        // With no network, a retry is registered that calls this method again, and this call stops
        // here.
        if (!AndroidUtils.checkNetworkWithRetry(context) { this.onContinueClick() }) {
            return
        }
        // check if the user has already logged in.
        val domain: String = this.defaultDomain
        // A domain that already has an account is checked for its status first. A LOGGED_OUT
        // account goes straight on with its stored org, and anything else re-checks the domain. If
        // the status query fails, nothing happens.
        if (AccountManager.getInstance().getAccountByDomain(domain) != null) {
            AccountManager.getInstance().queryAccountStatusByDomain(domain,
                object : ResultListener<AccountEntity> {
                    override fun onSuccess(response: AccountEntity?) {
                        if (response != null && response.status == AccountEntity.AccountStatus.LOGGED_OUT) {
                            val org = response.groupObject
                            checkDomainSuccess(org)
                        } else {
                            authViewModel.checkDomain(domain)
                        }
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                    }
                })
        } else {
            authViewModel.checkDomain(domain)
        }
    }

    private fun checkDomainSuccess(org: OrgConfig) {
        Log.d(
            TAG, "checkDomainSuccess(), initialSSOOption="
                    + ssoOption
        )
        // On restricted builds a domain outside the allowed list is stopped before any SSO lookup.
        if (MepClient.isDomainRestricted() && !accountViewModel.isDomainAllowed(defaultDomain)) {
            showDomainNotAllowed(defaultDomain)
        } else {
            val option: SsoOption? = ssoOption
            if (option != null) {
                navigateByLoginType(option, orgId, org)
            } else {
                // With no preset option, the option is fetched for the typed domain. If the fetch
                // fails, freemium orgs fall back to the SSO page and others to the password page,
                // both with no option.
                viewModel.fetchSsoOption2(
                    domainInput,
                    object : ResultListener<SsoOption> {
                        override fun onSuccess(option: SsoOption?) {
                            navigateByLoginType(option, viewModel.orgId, org)
                        }

                        override fun onError2(errorCode: Int, message: String) {
                            if (org.isFreemium) {
                                showSsoLoginPage(null)
                            } else {
                                showPwdLoginPage(null, null)
                            }
                        }
                    })
            }
        }
    }

    private fun loadLogo(domain: String, org: OrgConfig?) {
        if (org != null) {
            val logo = org.mainColorRectangleLogo
            val url: String
            if (logo.startsWith("/")) {
                url = "https://$domain$logo"
            } else {
                url = "https://$domain/$logo"
            }
            Glide.with(this).load(url)
                .preload(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
        }
    }

    private fun showError(errorCode: Int) {
        when (errorCode) {
            3000 -> {
                mErrorTv.visibility = View.VISIBLE
                mErrorTv.setText(R.string.Portal_URL_not_found)
            }
        }
    }

    /**
     * Normalizes the typed text into a bare host: lowercased, trimmed, and with any http or https
     * scheme removed. Empty input becomes the base domain from resources. A value that fails
     * isValidDomain gets ".portal.example" added, so "acme" becomes "acme.portal.example".
     */
    private val domainInput: String
        private get() {
            var domain: String = mPortalUrlEditText.getFormattedInputText(true, true)
                .toString().lowercase()
            if (!TextUtils.isEmpty(domain)) {
                domain = domain.trim()
            }
            if (domain.startsWith("https://")) {
                domain = domain.substring(8)
            } else if (domain.startsWith("http://")) {
                domain = domain.substring(7)
            }
            if (TextUtils.isEmpty(domain)) {
                domain = getString(R.string.moxo_base_domain)
            } else if (!AndroidUtils.isValidDomain(domain)) {
                domain = String.format("%s.portal.example", domain)
            }
            return domain
        }

    private fun navigateByLoginType(option: SsoOption?, orgId: String?, org: OrgConfig) {
        // The SAML branch applies only when the caller asked for it and the org is freemium.
        // Otherwise the second mapping is used, and unknown types fall back to the password page
        // with no option.
        val isUseSamlSSO = arguments?.getBoolean("use_saml_sso") ?: false
        // loginType values are the ones returned by SsoUtils.getSsoType()
        if (isUseSamlSSO && org.isFreemium) {
            when (loginType) {
                1, 2, 4 -> showM0SAMLSSOLoginPage(
                    option,
                    orgId
                )
                3 -> showSamlSsoWebPage(buildRedirectUri(option?.idpId.orEmpty(), orgId))
                else -> showSsoLoginPage(option)
            }
        } else {
            when (loginType) {
                0, 1 -> showPwdLoginPage(option, orgId)
                2, 4 -> showV8M0SAMLSSOLoginPage(option, orgId)
                3 -> showSamlSsoWebPage(buildRedirectUri(option?.idpId.orEmpty(), orgId))
                else -> showPwdLoginPage(null, null)
            }
        }
    }

    private fun showPwdLoginPage(
        option: SsoOption?,
        orgId: String?
    ) {
        Log.d(TAG, "showPwdLoginPage()")
        (getActivity() as? LoginHost)?.run {
            // This writes into the fragment's own arguments Bundle, which is also handed to the
            // next screen. Values put here stay in this fragment's arguments.
            val args = arguments
            option?.let {
                args?.putParcelable("sso_option", it)
            }
            orgId?.let {
                args?.putString("org_id", it)
            }
            args?.putString("domain",defaultDomain)
            showPwdLoginFragment(args ,resolveTitle())
        }

    }

    private fun showSsoLoginPage(option: SsoOption?) {
        (getActivity() as? LoginHost)?.run {
            val args = arguments
            option?.let {
                args?.putParcelable("sso_option", it)
            }
            args?.putString("domain",defaultDomain)
            showSingleOrgLoginFragment(args ,resolveTitle())
        }
    }

    private fun showM0SAMLSSOLoginPage(option: SsoOption?,orgId: String?) {
        Log.d(TAG, "showM0SAMLSSOLoginPage()")
        (getActivity() as? LoginHost)?.run {
            val args = arguments
            option?.let {
                args?.putParcelable("sso_option", it)
            }
            orgId?.let {
                args?.putString("org_id", it)
            }
            args?.putString("domain",defaultDomain)
            showSamlSsoLoginFragment(args ,resolveTitle())
        }
    }

    private fun showV8M0SAMLSSOLoginPage(option: SsoOption?,orgId: String?) {
        Log.d(TAG, "showV8M0SAMLSSOLoginPage()")
        (getActivity() as? LoginHost)?.run {
            val args = arguments
            option?.let {
                args?.putParcelable("sso_option", it)
            }
            orgId?.let {
                args?.putString("org_id", it)
            }
            args?.putString("domain",defaultDomain)
            showV8SamlSsoLoginFragment(args ,resolveTitle())
        }
    }

    private fun updateContinueButton() {
        // Spaces and control characters alone do not count as input. The raw text is checked here,
        // not the formatted one.
        mContinueBtn.isEnabled =
            !TextUtils.isEmpty(mPortalUrlEditText.getInputText(false).toString().trim { it <= ' ' })
    }

    override fun getDefaultTitle(): String? {
        return TAG
    }

    override fun showErrorDialog(type: Int, code: Int) {
        when (code) {
            80000 -> showPromptDialog(1)
            80010 -> showPromptDialog(2)
        }
    }

    companion object {
        private const val TAG = "InputPortalUrlFragment"

        @JvmStatic
        fun newInstance(arguments: Bundle?): InputPortalUrlFragment {
            val fragment = InputPortalUrlFragment()
            val args = Bundle()
            arguments?.let { args.putAll(it) }
            fragment.arguments = args
            return fragment
        }
    }
}
