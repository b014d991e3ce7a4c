/*
 * Lists the portal organizations found for an account and lets the user open one. newInstance
 * stores the account id under either "phone" or "email" and the raw domain list under "portals".
 * onCreate turns each entry into an OrgConfig and keeps only those that LinkUtils.matchesDomain
 * accepts, so portals is filled before onViewCreated hands it to a PortalListAdapter. A portal
 * click opens that portal's login through LoginNavigator on a linked tablet, or through a new
 * OnBoardingActivity otherwise, and the try-different link ends the login or goes back.
 */
package com.belrazo.mepwl.login

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.branding.OrgBranding
import app.link.LinkUtils
import app.model.OrgConfig
import app.res.MepClient
import app.ui.base.BaseViewFragment
import app.util4.AppManager
import app.util5.LoginNavigator
import com.talmelor.pestdaily.R
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log
import session.ServiceLocator

class YourPortalsFragment : BaseViewFragment(), PortalItemListener {
    /**
     * Filled once in onCreate; the same list goes to the adapter, and whether it is empty decides
     * which texts and views are shown.
     */
    private val portals = mutableListOf<OrgConfig>()

    class PortalDividerDecoration(context: Context?) :
        DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // hide the last div line
            if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
                // Zeroed only for the row at itemCount - 1, e.g. position 4 of 5 rows; every other
                // row keeps the offset that DividerItemDecoration computes from its drawable.
                outRect.setEmpty()
            } else {
                super.getItemOffsets(outRect, view, parent, state)
            }
        }
    }

    private val accountId: String?
        get() {
            val email: String? = arguments?.getString("email")
            val phone: String? = arguments?.getString("phone")
            // Email wins unless it is null or empty, so an empty email falls back to the phone;
            // newInstance writes only one of the two keys.
            return if (email.isNullOrEmpty()) phone else email
        }

    private fun onTryDiffClick(view: View?) {
        val activity = activity
        // A LoginView host is told the login has finished; any other host gets an ordinary back
        // press.
        if (activity is LoginView) {
            activity.onLoginFinished()
        } else {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onPortalClick(group: OrgConfig) {
        // Open portal
        Log.d("YourPortalsFragment", "onPortalClicked: ")
        // Both paths first finish any open activities of one class: AddAccountActivity before
        // LoginNavigator runs, or OnBoardingActivity before a fresh one is started with a login
        // intent for the org.
        if (LinkUtils.isTablet() && MepClient.isLinked()) {
            // finish AddAccountActivity if exists
            AppManager.getInstance().finishActivitiesOfClass(AddAccountActivity::class.java)
            LoginNavigator.launchWithOptions(
                context,
                group.orgDomain,
                group.createOrgInfo(),
                null,
                null,
                null,
                false,
                true
            )
        } else {
            // finish On-boarding activity if exists
            AppManager.getInstance().finishActivitiesOfClass(OnBoardingActivity::class.java)
            val intent = OnBoardingActivity.createLoginIntent(
                context,
                group.orgDomain,
                group.createOrgInfo(),
                null,
                null,
                false,
                true,
                null,
                true
            )
            startActivity(intent)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_your_portals, container, false)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // Each domain becomes an OrgConfig tied to ServiceLocator.getObjectId(); a domain that
        // fails matchesDomain is only logged and never listed.
        arguments?.let { args ->
            args.getStringArrayList("portals")!!.forEach {
                val org = OrgConfig(ServiceLocator.getObjectId(), it)
                if (LinkUtils.matchesDomain(context, org.orgDomain)) {
                    portals.add(org)
                } else {
                    Log.w("YourPortalsFragment", "Domain {}'s suffix is not matched", org.orgDomain)
                }
            }
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        view.findViewById<Toolbar>(R.id.your_portals_toolbar)
            .setNavigationOnClickListener { this.onNavigationClick(it) }

        val titleView = view.findViewById<TextView>(R.id.your_portals_title)
        val subtitleView = view.findViewById<TextView>(R.id.tv_your_portals_subtitle)
        val tryDiffGroup = view.findViewById<Group>(R.id.group_try_diff)
        val rvPortals = view.findViewById<RecyclerView>(R.id.rv_portals)

        rvPortals.layoutManager = LinearLayoutManager(context)
        rvPortals.addItemDecoration(PortalDividerDecoration(context).apply {
            setDrawable(resources.getDrawable(R.drawable.portal_list_divider))
        })
        rvPortals.isNestedScrollingEnabled = false
        val adapter = PortalListAdapter(context, this)
        rvPortals.adapter = adapter

        // An empty result swaps in the not-found texts and hides both the list and the
        // try-different group, leaving nothing to tap but the toolbar.
        if (portals.isEmpty()) {
            titleView.setText(R.string.no_portals_found)
            subtitleView.setText(R.string.could_not_find_any_portal_urls)
            rvPortals.visibility = View.GONE
            tryDiffGroup.visibility = View.GONE
        } else {
            // all good
            titleView.setText(R.string.your_portals)
            // accountId fills the subtitle's format argument with the email or phone the portals
            // were found for.
            subtitleView.text = getString(R.string.your_portals_subtitle, accountId)
            rvPortals.visibility = View.VISIBLE
            tryDiffGroup.visibility = View.VISIBLE
        }
        // Runs in both branches, so the adapter receives the list even when the RecyclerView is
        // hidden.
        adapter.setItems(portals)

        view.findViewById<TextView>(R.id.tv_try_diff).apply {
            setTextColor(OrgBranding.getInstance().brandingColor2)
            setOnClickListener { onTryDiffClick(it) }
        }
    }

    private fun onNavigationClick(view: View?) {
        activity?.onBackPressed()
    }

    companion object {
        @JvmStatic
        fun newInstance(
            accountId: String,
            isPhoneNumber: Boolean,
            groupIdList: ArrayList<String?>
        ): YourPortalsFragment {
            val fragment = YourPortalsFragment()
            val args = Bundle()
            // Only one key is written, which is why accountId checks email first and then falls
            // back to phone.
            if (isPhoneNumber) {
                args.putString("phone", accountId)
            } else {
                args.putString("email", accountId)
            }
            args.putStringArrayList("portals", groupIdList)
            fragment.arguments = args
            return fragment
        }
    }
}
