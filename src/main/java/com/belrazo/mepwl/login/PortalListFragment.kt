/*
 * Shows the portals returned for a login, sorts them into already logged in, active and pending,
 * and lets the user either select active portals with one toolbar button or join a single pending
 * portal through a signup screen. newInstance packs the login data and portal list into the
 * arguments, onCreate unpacks and sorts them, and onViewCreated uses the three lists to pick
 * headings, section visibility and whether the toolbar menu is added. The toolbar button sends the
 * selected active domains to authViewModel.logoutAccounts, and the overridden callbacks
 * (onDomainsAvailable, onAccountListLoaded, showLoading, hideLoading) update the dialogs and
 * controls as results arrive. Both lists share PortalAdapter, where isPendingPortal chooses
 * between checkbox selection and a per-row join button.
 */
package com.belrazo.mepwl.login

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.TIRAMISU
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.divider.MaterialDividerItemDecoration
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log
import app.data.PortalAccount
import app.kit.ApplicationDelegate
import app.model.AccountEntity
import app.model.BizGroupMember
import app.model.OrgConfig
import app.res.MepClient
import app.res.MepClientInternal
import signup.SignupData
import java.util.ArrayList
import java.util.Locale

class PortalListFragment : BaseLoginFragment() {

    companion object {
        private const val TAG = "PortalListFragment"
        private const val BUNDLE_KEY_LOGIN_DATA = "login_data"
        private const val BUNDLE_KEY_PORTALS = "portals"

        /**
         * Caller args are copied in first, so the login data and portal entries written afterwards
         * win if args already hold those keys. Login data is stored only when non-null, while the
         * portal list is always stored, even when empty.
         */
        @JvmStatic
        fun newInstance(
            loginData: LoginData?,
            portalAccountList: ArrayList<PortalAccount>,
            args: Bundle?
        ): PortalListFragment {
            return PortalListFragment().also { fragment ->
                fragment.arguments = Bundle().also {
                    if (args != null) {
                        it.putAll(args)
                    }
                    if (loginData != null) {
                        it.putParcelable(BUNDLE_KEY_LOGIN_DATA, loginData)
                    }
                    it.putParcelableArrayList(BUNDLE_KEY_PORTALS, portalAccountList)
                }
            }
        }
    }

    /**
     * These are assigned in onViewCreated. onDomainsAvailable and showLoading touch them, so those
     * callbacks must not run before the view exists or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mActivePortalsAdapter: PortalAdapter
    private lateinit var mPendingPortalsAdapter: PortalAdapter
    private lateinit var mTryDifferentBtn: Button

    /**
     * Filled in onCreate, and each portal lands in exactly one of the three lists. onViewCreated
     * reads their emptiness to pick the screen layout.
     */
    private val loggedInPortals = ArrayList<PortalAccount>()
    private val activePortals = ArrayList<PortalAccount>()
    private val pendingPortals = ArrayList<PortalAccount>()

    /**
     * Both stay null until the menu provider's onCreateMenu runs. They remain null for good when
     * there are no active portals, because the provider is then never added, so every use goes
     * through a safe call.
     */
    private var menuButton: Button? = null
    private var progressBar: View? = null

    // the login data passed in the arguments, shown in the subtitles
    private val loginDisplayName: String
        get() {
            // Uses the typed getParcelable on Android 13 and later, and the untyped call with a
            // safe cast on older versions, so a missing or foreign value becomes null. onCreate
            // repeats the same pattern.
            val data = arguments?.let {
                if (SDK_INT >= TIRAMISU) {
                    it.getParcelable(BUNDLE_KEY_LOGIN_DATA, LoginData::class.java)
                } else {
                    it.getParcelable<Parcelable>(BUNDLE_KEY_LOGIN_DATA) as? LoginData
                }
            }
            if (data != null) {
                val primary = data.password
                val secondary = data.countryCode
                // Prefers loginData.password and falls back to countryCode when password is null
                // or empty. If both are null the result is an empty string, so a password of ""
                // with a countryCode of "x" yields "x".
                return (if (TextUtils.isEmpty(primary)) secondary else primary) ?: ""
            }
            return ""
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val data = if (SDK_INT >= TIRAMISU) {
                it.getParcelable(
                    BUNDLE_KEY_LOGIN_DATA,
                    LoginData::class.java
                )
            } else {
                it.getParcelable<Parcelable>(BUNDLE_KEY_LOGIN_DATA) as? LoginData
            }
            if (data != null) {
                // Fills the inherited loginData through copyFrom. When the key is absent,
                // loginData keeps whatever it already held.
                loginData.copyFrom(data)
            }
            val portals = if (SDK_INT >= TIRAMISU) {
                it.getParcelableArrayList(BUNDLE_KEY_PORTALS, PortalAccount::class.java)
            } else {
                it.getParcelableArrayList<PortalAccount>(BUNDLE_KEY_PORTALS)
            }
            if (portals != null) {
                // The order of the checks decides the bucket. A LOGGED_IN portal goes to
                // loggedInPortals even if its member is active, and only the rest are split by
                // isMemberActive().
                portals.forEach { portal ->
                    when {
                        portal.type === AccountEntity.AccountStatus.LOGGED_IN -> {
                            loggedInPortals.add(portal)
                        }
                        portal.isMemberActive() -> {
                            activePortals.add(portal)
                        }
                        else -> {
                            pendingPortals.add(portal)
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_portal_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        val activity = activity
        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
            val actionBar = activity.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false)
                actionBar.setDisplayHomeAsUpEnabled(true)
            }
        }
        // Tapping the toolbar's up arrow goes through the activity's back dispatcher, so any
        // registered back callbacks still run.
        toolbar.setNavigationOnClickListener { onNavigateBack(it) }

        // Active rows show checkboxes rather than join buttons, so only selection matters here.
        // The menu button is enabled only while at least one portal is selected.
        mActivePortalsAdapter = PortalAdapter(
            requireContext(),
            isPendingPortal = false,
            isTonalStyle = false,
            object : PortalAdapter.ActionListener {
                override fun onPortalAction(portal: OrgConfig, member: BizGroupMember) {
                    // no-op
                }

                override fun onSelectionChanged(
                    adapter: PortalAdapter,
                    portal: OrgConfig
                ) {
                    menuButton?.isEnabled = adapter.getSelectedPortals().isNotEmpty()
                }
            }
        )
        // Pending rows use the tonal item layout only when an active list is also present, so the
        // two sections render with different layouts.
        mPendingPortalsAdapter = PortalAdapter(
            requireContext(),
            isPendingPortal = true,
            isTonalStyle = activePortals.isNotEmpty(),
            object : PortalAdapter.ActionListener {
                override fun onPortalAction(portal: OrgConfig, member: BizGroupMember) {
                    // maps the login type to the signup type
                    val type = when (loginData.loginType) {
                        400 -> 100
                        500 -> 300
                        600 -> 400
                        700 -> 200
                        else -> {
                            100
                        }
                    }
                    val signupData = SignupData(type)
                    signupData.domain = portal.orgDomain
                    signupData.email = loginData.password
                    signupData.firstName = loginData.countryCode
                    signupData.idToken = loginData.clientId
                    signupData.appleIdToken = loginData.accessToken
                    signupData.locale = loginData.emailAddress
                    signupData.regionCode = loginData.pin
                    // internalUser is the inverse of the member's isExternal flag.
                    signupData.internalUser = !member.isExternal
                    (this@PortalListFragment.activity as? LoginHost)?.run {
                        if (portal.isFreemium) {
                            showConfirmSignupFragment(
                                arguments,
                                signupData,
                                member,
                                resolveTitle(),
                            )
                        } else {
                            showV8ConfirmSignupFragment(arguments, signupData, member)
                        }
                    }
                }

                override fun onSelectionChanged(
                    adapter: PortalAdapter,
                    portal: OrgConfig
                ) {
                    // no-op
                }
            })

        // The menu's single item carries an action view holding the button and a progress bar.
        // They are stored in fields so showLoading and hideLoading can swap them. The label is Add
        // when MepClient.isLinked() is true and Start otherwise.
        val menuProvider = object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_filled_button, menu)
                val item = menu.findItem(R.id.menu_item_btn)
                menuButton = item.actionView?.findViewById(R.id.btn_menu)
                progressBar = item.actionView?.findViewById(R.id.progressBar_action)
                val text = getString(
                    if (MepClient.isLinked()) R.string.Add else R.string.Start
                )
                menuButton?.text = text
                // The enabled state is read from the current selection each time the menu is
                // created, so a rebuilt menu matches the checkboxes.
                menuButton?.isEnabled = mActivePortalsAdapter.getSelectedPortals().isNotEmpty()
                menuButton?.setOnClickListener { onJoinClicked() }
                progressBar?.visibility = View.GONE
            }

            override fun onMenuItemSelected(item: MenuItem): Boolean {
                // Clicks are handled by the button's own listener, not by menu item selection, so
                // this reports the event as unhandled.
                return false
            }
        }

        // The menu appears only when active portals exist and the activity is a MenuHost. Tying it
        // to viewLifecycleOwner at STARTED adds it when the view starts, takes it away when the
        // view drops below started, and removes it when the view is destroyed.
        if (activePortals.isNotEmpty() && activity is MenuHost) {
            (activity as MenuHost).addMenuProvider(
                menuProvider,
                viewLifecycleOwner,
                Lifecycle.State.STARTED
            )
        }

        val yourPortalsTitle = view.findViewById<TextView>(R.id.your_portals_title)
        val yourPortalsSubtitle = view.findViewById<TextView>(R.id.tv_your_portals_subtitle)

        val recyclerView: RecyclerView = view.findViewById(R.id.rv_portals)
        recyclerView.layoutManager = FixedLinearLayoutManager(context)
        val pendingTitle = view.findViewById<TextView>(R.id.tv_portals_list_pending_title)
        val pendingSubtitle = view.findViewById<TextView>(R.id.tv_portals_list_pending_subtitle)
        val divider = view.findViewById<View>(R.id.divider)
        val pendingRecyclerView: RecyclerView = view.findViewById(R.id.rv_portals_list_pending)
        pendingRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())

        // inset divider
        val decoration = MaterialDividerItemDecoration(
            requireContext(),
            MaterialDividerItemDecoration.VERTICAL
        ).also {
            // One decoration instance serves both lists. It draws a 1dp line inset 16dp from the
            // start, colored with colorSurfaceVariant resolved against recyclerView's theme, and
            // skips the last row.
            it.setDividerInsetStart(UiUtils.dpToPx(requireContext(), 16.0f))
            it.setDividerThickness(UiUtils.dpToPx(requireContext(), 1.0f))
            it.setDividerColor(
                MaterialColors.getColor(
                    recyclerView,
                    R.attr.colorSurfaceVariant
                )
            )
            it.setLastItemDecorated(false)
        }
        recyclerView.addItemDecoration(decoration)
        pendingRecyclerView.addItemDecoration(decoration)

        recyclerView.adapter = mActivePortalsAdapter
        pendingRecyclerView.adapter = mPendingPortalsAdapter


        // There are four layouts. With no active and no pending portals, the heading depends on
        // whether any are logged in and both lists are hidden. With both kinds, everything is
        // shown. With only active portals, the pending section is hidden. With only pending
        // portals, the active list and the pending headings are hidden.
        if (activePortals.isEmpty() && pendingPortals.isEmpty()) {
            if (loggedInPortals.isEmpty()) {
                yourPortalsTitle.setText(R.string.Looks_like_you_are_new_to_Moxo)
                yourPortalsSubtitle.text =
                    getString(R.string.There_is_no_portal_or_invitation_associated_with_X_You_can_create, loginDisplayName)
            } else {
                yourPortalsTitle.setText(R.string.You_are_already_signed_in)
                yourPortalsSubtitle.text =
                    getString(R.string.You_are_signed_in_to_all_workspaces_associated_with_X, loginDisplayName)
            }

            recyclerView.visibility = View.GONE
            pendingRecyclerView.visibility = View.GONE
            pendingTitle.visibility = View.GONE
            pendingSubtitle.visibility = View.GONE
            divider.visibility = View.GONE

        } else if (pendingPortals.isNotEmpty() && activePortals.isNotEmpty()) {
            yourPortalsTitle.text =
                getString(R.string.Add_portals_to_get_back_to_working_with_your_team)
            yourPortalsSubtitle.text =
                getString(R.string.Please_select_from_the_portals_below_that_are_associated_with_X, loginDisplayName)

            recyclerView.visibility = View.VISIBLE
            pendingRecyclerView.visibility = View.VISIBLE
            pendingTitle.visibility = View.VISIBLE
            pendingSubtitle.visibility = View.VISIBLE
            divider.visibility = View.VISIBLE
        } else if (pendingPortals.isEmpty()) {
            yourPortalsTitle.text =
                getString(R.string.Add_portals_to_get_back_to_working_with_your_team)
            yourPortalsSubtitle.text =
                getString(R.string.Please_select_from_the_portals_below_that_are_associated_with_X, loginDisplayName)

            recyclerView.visibility = View.VISIBLE
            pendingRecyclerView.visibility = View.GONE
            pendingTitle.visibility = View.GONE
            pendingSubtitle.visibility = View.GONE
            divider.visibility = View.GONE
        } else {
            yourPortalsTitle.text = getString(R.string.Join_a_portal_to_get_started)
            yourPortalsSubtitle.text =
                getString(R.string.We_couldnot_find_an_active_account_associated_with_X, loginDisplayName, pendingPortals.size)

            recyclerView.visibility = View.GONE

            pendingRecyclerView.visibility = View.VISIBLE
            pendingTitle.visibility = View.GONE
            pendingSubtitle.visibility = View.GONE
            divider.visibility = View.GONE
        }

        // Each onViewCreated builds fresh adapters, so the lists retained from onCreate are
        // appended to each new view's adapters exactly once.
        mActivePortalsAdapter.addPortals(activePortals)
        mPendingPortalsAdapter.addPortals(pendingPortals)

        mTryDifferentBtn = view.findViewById(R.id.tv_try_diff)
        mTryDifferentBtn.setOnClickListener { onTryDifferentClicked(it) }
    }

    private fun onJoinClicked() {
        // The button sends the selected active domains to logoutAccounts through
        // reloadActivePortals; results arrive through onDomainsAvailable or onAccountListLoaded.
        reloadActivePortals()
    }

    private fun onNavigateBack(view: View) {
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    override fun defaultTitle(): String {
        // The title returned is the TAG constant.
        return TAG
    }

    /**
     * The domain is taken from loginData.username.
     */
    override val defaultDomain: String? get() = loginData.username

    override fun bindObservers2() {
        super.bindObservers2()
    }

    override fun onDomainsAvailable(domains: List<String>, status: Int) {
        // 1: already logged in to some of the selected domains
        if (status == 1) {
            // Each returned domain is matched against the currently selected active portals.
            // Domains with no selected match are dropped from the dialog.
            val groups = ArrayList<OrgConfig>()
            domains.forEach { domain ->
                findPortalByDomain(domain)?.let {
                    groups.add(it)
                }
            }
            showAlreadyLoggedInDialog(groups)
        } else {
            // Any other status shows an error dialog built from loginData.resolveNextStep() and
            // the status code.
            showErrorDialog(loginData.resolveNextStep(), status)
        }
        // This re-enables the controls that showLoading disabled. Button and spinner visibility
        // are restored separately, in hideLoading.
        mTryDifferentBtn.isEnabled = true
        mActivePortalsAdapter.setEnabledState(true)
        mPendingPortalsAdapter.setEnabledState(true)
    }

    override fun onAccountListLoaded(accounts: List<AccountEntity>) {
        Log.d(TAG, "onLogoutAccountsSuccess()")
        // Once the account list has loaded, the selected domains are sent to logoutAccounts again
        // with loginData.username.
        reloadActivePortals()
    }

    override fun showLoading() {
        // The button and spinner share the action view's slot, so one is hidden as the other is
        // shown. Row and try-different controls stay disabled until onDomainsAvailable re-enables
        // them.
        menuButton?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE

        mTryDifferentBtn.isEnabled = false
        mActivePortalsAdapter.setEnabledState(false)
        mPendingPortalsAdapter.setEnabledState(false)
    }

    override fun hideLoading() {
        // Only the button and spinner are restored here; enabled state is left to
        // onDomainsAvailable.
        menuButton?.visibility = View.VISIBLE
        progressBar?.visibility = View.GONE
    }

    private fun reloadActivePortals() {
        // The selected OrgConfig objects are reduced to their orgDomain values. An empty selection
        // sends an empty list.
        val domains = mActivePortalsAdapter.getSelectedPortals().map { portal ->
            portal.orgDomain
        }
        authViewModel.logoutAccounts(domains, loginData.username)
    }

    private fun onTryDifferentClicked(v: View) {
        (activity as? LoginHost)?.run {
            // Uses the activity intent's extras rather than this fragment's arguments when opening
            // the global login screen.
            val args = requireActivity().intent.extras
            showGlobalLoginFragment(args, true)
        }
    }

    /**
     * One adapter class serves both lists. isPendingPortal picks join-button rows over checkbox
     * rows, and isTonalStyle picks the item layout. Selection is held in selectedGroups and
     * compared by orgId.
     */
    class PortalAdapter(
        private val mContext: Context,
        private val isPendingPortal: Boolean,
        private val isTonalStyle: Boolean,
        private val mActionListener: ActionListener
    ) : RecyclerView.Adapter<PortalAdapter.PortalViewHolder>() {

        companion object {
            /**
             * This marker on a partial rebind means only the enabled state changes, and the rest
             * of the row is left as is.
             */
            private const val PAYLOAD_ENABLED = "payload_set_enabled"
        }

        interface ActionListener {
            fun onPortalAction(
                portal: OrgConfig,
                member: BizGroupMember
            )
            fun onSelectionChanged(
                adapter: PortalAdapter,
                portal: OrgConfig
            )
        }

        /**
         * The backing rows, in insertion order. Its size is the item count and the range refreshed
         * by setEnabledState.
         */
        private val portals: MutableList<PortalAccount> = ArrayList(3)
        private val selectedGroups: MutableList<OrgConfig> = ArrayList()
        private var enabled = true

        /**
         * When Glide delivers the logo, the initials badge is hidden and the image is shown.
         * onLoadCleared leaves the views alone, so a failed or cleared load keeps the initials
         * from binding.
         */
        private class PortalLogoTarget(
            private val viewHolder: PortalViewHolder
        ) : CustomTarget<Drawable>() {

            override fun onResourceReady(
                resource: Drawable, transition: Transition<in Drawable>?
            ) {
                viewHolder.initialsView.visibility = View.GONE
                viewHolder.logoView.setImageDrawable(resource)
                viewHolder.logoView.visibility = View.VISIBLE
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                // no-op
            }
        }

        class PortalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.tv_title)
            val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
            val initialsView: TextView = itemView.findViewById(R.id.tv_initials)
            val logoView: ImageView = itemView.findViewById(R.id.iv_logo)
            val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
            val accessoryView: ImageView = itemView.findViewById(R.id.iv_accessory)

            val joinButton: Button = itemView.findViewById(R.id.btn_join)
        }

        /**
         * In dark mode brandingColorDark is used, falling back to brandingColor when it is 0. If
         * the chosen color is still 0, mxColorPrimary is used. For example, dark mode with both
         * colors 0 gives mxColorPrimary. The shape is a rectangle with 6dp corners.
         */
        private fun createLogoDrawable(group: OrgConfig): Drawable {
            val darkMode = AndroidUtils.isDarkMode(ApplicationDelegate.getContext())
            var brandingColor = group.brandingColor
            if (darkMode) {
                brandingColor = group.brandingColorDark
                if (brandingColor == 0) {
                    brandingColor = group.brandingColor
                }
            }

            return GradientDrawable().also {
                it.shape = GradientDrawable.RECTANGLE
                it.setColor(
                    when (brandingColor) {
                        0 -> ApplicationDelegate.getColor(R.color.mxColorPrimary)
                        else -> brandingColor
                    }
                )
                it.cornerRadius = UiUtils.dpToPx(MepClientInternal.getAppContext(), 6.0f).toFloat()
            }
        }

        private fun getInitials(group: OrgConfig): String {
            if (!TextUtils.isEmpty(group.brandName)) {
                // trim with it <= ' ' strips spaces and control characters. So "  acme" yields "A"
                // (uppercased in the default locale), while a blank or empty name yields "".
                val charsSeq = group.brandName.trim { it <= ' ' }
                if (charsSeq.isNotEmpty()) {
                    return charsSeq.substring(0, 1).uppercase(Locale.getDefault())
                }
            }

            return ""
        }

        private fun isSelected(pdf: OrgConfig): Boolean {
            // Matching is by orgId, so a different OrgConfig instance for the same org still
            // counts as selected.
            return selectedGroups.find { it ->
                it.orgId == pdf.orgId
            } != null
        }

        fun getSelectedPortals(): List<OrgConfig> {
            // This returns the live list rather than a copy, so callers see later toggles.
            return selectedGroups
        }

        fun addPortals(portals: Collection<PortalAccount>) {
            // New rows are appended, not replacing existing ones, followed by a full refresh.
            this.portals.addAll(portals)
            this.notifyDataSetChanged()
        }

        override fun onCreateViewHolder(container: ViewGroup, viewType: Int): PortalViewHolder {
            val layout = if (isTonalStyle)
                R.layout.mx_portal_list_item_layout_tonal
            else
                R.layout.mx_portal_list_item_layout
            val view = LayoutInflater.from(mContext)
                .inflate(layout, container, false)
            return PortalViewHolder(view).also {
                // Marking holders non-recyclable keeps each row's holder tied to its own position,
                // so a PortalLogoTarget still loading is not delivered into a row rebound for
                // another portal.
                it.setIsRecyclable(false)
            }
        }

        override fun onBindViewHolder(viewHolder: PortalViewHolder, position: Int) {
            val portal = portals[position]
            val group = portal.groupObject
            viewHolder.titleView.text = group.brandName
            viewHolder.subtitleView.text = group.orgDomain
            // The logo is set to INVISIBLE, which keeps its space, and the initials badge shows
            // until PortalLogoTarget swaps them. Glide is started only for a non-empty URL and
            // caches both source and transformed images on disk.
            viewHolder.logoView.visibility = View.INVISIBLE
            viewHolder.accessoryView.visibility = View.GONE

            viewHolder.initialsView.visibility = View.VISIBLE
            viewHolder.initialsView.background = createLogoDrawable(group)
            viewHolder.initialsView.text = getInitials(group)

            val logoUrl = group.mainLogoUrl
            if (!TextUtils.isEmpty(logoUrl)) {
                val options = RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                Glide.with(viewHolder.itemView.context)
                    .load(logoUrl)
                    .apply(options)
                    .into(PortalLogoTarget(viewHolder))
            }

            if (isPendingPortal) {
                viewHolder.checkBox.visibility = View.GONE
                viewHolder.joinButton.visibility = View.VISIBLE
                viewHolder.joinButton.setOnClickListener {
                    onPortalJoinClicked(portal, group, it)
                }
            } else {
                viewHolder.checkBox.visibility = View.VISIBLE
                viewHolder.joinButton.visibility = View.GONE
                viewHolder.checkBox.isChecked = isSelected(group)
                // The checkbox ignores direct taps, so the whole row acts as the toggle through
                // onItemToggled.
                viewHolder.checkBox.isClickable = false
                viewHolder.itemView.setOnClickListener {
                    onItemToggled(viewHolder, group, it)
                }
            }
        }

        override fun onBindViewHolder(
            viewHolder: PortalViewHolder,
            position: Int,
            payloads: List<Any?>
        ) {
            // With no payload, the call falls through to super, which runs the full bind. A
            // non-empty list applies only the enabled payload, and any other payload is ignored
            // without a full bind.
            if (payloads.isEmpty()) {
                super.onBindViewHolder(viewHolder, position, payloads)
            } else {
                for (payload in payloads) {
                    if (payload.toString() == PAYLOAD_ENABLED) {
                        // Pending rows disable only the join button. Active rows disable both the
                        // checkbox and the row click.
                        if (isPendingPortal) {
                            viewHolder.joinButton.isEnabled = enabled
                        } else {
                            viewHolder.checkBox.isEnabled = enabled
                            viewHolder.itemView.isClickable = enabled
                        }
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return portals.size
        }

        private fun onItemToggled(
            viewHolder: PortalViewHolder,
            group: OrgConfig,
            v: View
        ) {
            // The checkbox's current checked state decides the direction. The orgId check keeps
            // selectedGroups free of duplicates when adding. The listener is called on every
            // toggle, which for the active adapter refreshes the menu button.
            if (viewHolder.checkBox.isChecked) {
                viewHolder.checkBox.isChecked = false
                if (isSelected(group)) {
                    selectedGroups.remove(group)
                }
            } else {
                viewHolder.checkBox.isChecked = true
                if (!isSelected(group)) {
                    selectedGroups.add(group)
                }
            }
            mActionListener.onSelectionChanged(this, group)
        }

        private fun onPortalJoinClicked(
            pa: PortalAccount,
            group: OrgConfig,
            v: View
        ) {
            val member = pa.groupMember
            // A portal with no groupMember ignores the join tap, because onPortalAction requires a
            // member.
            if (member != null) {
                mActionListener.onPortalAction(group, member)
            }
        }

        fun setEnabledState(enabled: Boolean) {
            // Calls with an unchanged value do nothing. A change rebinds every row with the
            // payload, so only the enabled state is touched.
            if (this.enabled != enabled) {
                this.enabled = enabled
                this.notifyItemRangeChanged(0, portals.size, PAYLOAD_ENABLED)
            }
        }
    }

    private fun findPortalByDomain(domain: String): OrgConfig? {
        // Only the selected active portals are searched, and the first matching orgDomain wins;
        // null means no match.
        return mActivePortalsAdapter.getSelectedPortals().find { it.orgDomain == domain }
    }

    private fun showAlreadyLoggedInDialog(groups: List<OrgConfig>) {
        val builder = MaterialAlertDialogBuilder(requireContext())
        val domains = ArrayList<String>()

        var names = ""
        // join the portal names for the message and collect their domains
        groups.forEachIndexed { index, group ->
            names = if (index == 0) {
                group.brandName
            } else {
                "$names, ${group.brandName}"
            }
            domains.add(group.orgDomain)
        }

        val message = resources.getQuantityString(
            R.plurals.You_need_to_log_out_of_X_before_you_can_log_in_with_a_different_account,
            domains.size,
            names
        )
        builder.setTitle(R.string.You_are_already_logged_in)
            .setMessage(message)
            .setPositiveButton(R.string.Log_Out) { _, _ ->
                onLogOutConfirmed(domains)
            }
            .setNegativeButton(R.string.Cancel, null)
            .setCancelable(false)
        builder.show()
    }

    private fun onLogOutConfirmed(domains: List<String>) {
        // Add-account mode is switched off before the listed domains are logged out, here using
        // the current account id rather than loginData.username.
        setAddAccountMode(false)
        authViewModel.logoutAccounts(domains, MepClientInternal.getCurrentAccountId())
    }
}
