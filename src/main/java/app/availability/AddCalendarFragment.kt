/*
 * Shows one card each for Google and Outlook calendars and lets the user link an account or open a
 * linked one. Tapping an unlinked card first fetches the user's access token. Google then opens an
 * auth URL built by the fragment-scoped OAuthViewModel, while Outlook starts OAuthActivity through
 * outlookLauncher. AuthResults arrive through the launcher callback or an EventBus OAuthEvent, and
 * both paths pass them to saveLoginInfo on the activity-scoped availability view model. That view
 * model's loginResult and disconnectResult drive the progress, the snackbar and the status badges,
 * whose visibility follows GoogleAccount.isLinked and OutlookAccount.isLinked.
 */
package app.availability

import android.graphics.Color
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.calendar2.GoogleAccount
import app.calendar2.OutlookAccount
import app.resource.LoadResult
import app.resource.LoadResult.LoadState
import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.ui.base.BaseViewFragment
import app.util4.SnackbarUtils
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthEvent
import com.talmelor.central.auth.OAuthLauncher
import com.talmelor.central.auth.OAuthViewModel
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.widget.MXSRTypeBadgeView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener

class AddCalendarFragment : BaseViewFragment {
    /**
     * Obtained from the hosting activity's ViewModelProvider in onCreate, so its state outlives
     * this fragment's view and is shared with any other fragment of that activity that asks for
     * the same class.
     */
    private lateinit var viewModel: FenvaRiaAvailabilityViewModel
    /**
     * Scoped to this fragment; holds the service, token and action that buildAuthUrl reads for the
     * Google login.
     */
    private lateinit var authViewModel: OAuthViewModel

    private lateinit var calendarLayout: ViewGroup

    /**
     * Assigned only inside initGoogleCalendar and initOutlookCalendar, so refreshLoginStatus must
     * not run before both have.
     */
    private lateinit var gLoginStatusView: MXSRTypeBadgeView
    private lateinit var oLoginStatusView: MXSRTypeBadgeView

    /**
     * Built as a field initializer, so registration happens while the fragment is constructed,
     * before onCreate; a null result is ignored and a failure is only logged.
     */
    private val outlookLauncher: ActivityResultLauncher<Intent>
        = OAuthLauncher.registerAuthLauncher(
        this,
        { result: AuthResult? ->
            Log.d(TAG, "outlookAuthResult: $result")
            if(result != null)  handleOutlookAuth(result)
        },
        { errorCode: Int, message: String? ->
            Log.e(TAG, "auth failed: errorCode=$errorCode, message=$message")
        }
    )

    /**
     * Shares viewModel.saveLoginInfo with onAuthEvent, so both result paths store logins the same
     * way.
     */
    private fun handleOutlookAuth(result: AuthResult) {
        Log.d(TAG, "doOutlookAuth: ")
        viewModel.saveLoginInfo(result)
    }

    constructor()

    companion object {
        private const val TAG = "AddCalendarFragment"

        fun newInstance(): Fragment {
            val fragment = AddCalendarFragment()
            val args = Bundle()
            // The arguments bundle is empty; no extras are read from it in this class.
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // contentView is held by BaseViewFragment and is also the value returned to the framework.
        contentView = inflater.inflate(LayoutRes.fragment_add_calendar, container, false)

        return contentView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = requireActivity()
        viewModel = ViewModelProvider(activity).get(FenvaRiaAvailabilityViewModel::class.java)

        // Scoped to this fragment rather than the activity, so each instance gets its own auth
        // state.
        authViewModel = ViewModelProvider(this).get(OAuthViewModel::class.java)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing removes items added by the activity or other fragments, leaving this screen
        // with no menu; the callback only runs because onViewCreated calls
        // setHasOptionsMenu(true).
        menu.clear()
    }

    override fun onDestroyView() {
        // Paired with the register call in onViewCreated, so onAuthEvent receives events only
        // while the view exists.
        EventBus.getDefault().unregister(this)

        // LiveData hands its latest value to each new observer, so a stale COMPLETED would replay
        // on a rebuilt view; after resetting, the new observers get null, which
        // onGoogleStateChanged treats as the else case (hide progress, log) and
        // onOutlookStateChanged ignores.
        viewModel.loginResult.setValue(null)
        viewModel.disconnectResult.setValue(null)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)

        EventBus.getDefault().register(this)

        calendarLayout = view.findViewById(IdRes.calendar_layout)
        // Both cards must be inflated first because refreshLoginStatus reads the badge views they
        // assign.
        initGoogleCalendar()
        initOutlookCalendar()
        refreshLoginStatus()
        // Bound to viewLifecycleOwner, so the observers stop when the view is destroyed even if
        // the fragment stays.
        viewModel.loginResult.observe(viewLifecycleOwner, this@AddCalendarFragment::onGoogleStateChanged)
        viewModel.disconnectResult.observe(viewLifecycleOwner, this@AddCalendarFragment::onOutlookStateChanged)
    }

    private fun initGoogleCalendar() {
        Log.d(TAG, "initGoogleCalendar: ")
        // Inflated with attachToRoot false so the layout params come from calendarLayout, then
        // added explicitly below.
        val itemView = layoutInflater.inflate(LayoutRes.item_add_calendar, calendarLayout, false)
        val logo = itemView.findViewById<ImageView>(IdRes.iv_calendar_icon)
        val tv = itemView.findViewById<TextView>(IdRes.tv_calendar_name)
        gLoginStatusView = itemView.findViewById(IdRes.tv_login_status)

        itemView.setOnClickListener(this@AddCalendarFragment::onGoogleCardClick)
        logo.setImageResource(DrawableResources.ic_google_calendar)
        tv.setText(StringRes.google_calendar)
        gLoginStatusView.setTypeColor(Color.parseColor("#2F7959"))

        calendarLayout.addView(itemView)
    }

    private fun onGoogleCardClick(v: View) {
        // A linked account opens the disconnect screen; otherwise the login flow starts.
        if (GoogleAccount.isLinked) {
            showGoogleAccountInfo()
        } else {
            performGoogleLogin()
        }
    }

    private fun initOutlookCalendar() {
        Log.d(TAG, "initOutlookCalendar: ")
        val itemView = layoutInflater.inflate(LayoutRes.item_add_calendar, calendarLayout, false)
        val logo = itemView.findViewById<ImageView>(IdRes.iv_calendar_icon)
        val tv = itemView.findViewById<TextView>(IdRes.tv_calendar_name)
        oLoginStatusView = itemView.findViewById(IdRes.tv_login_status)

        itemView.setOnClickListener(this@AddCalendarFragment::onOutlookCardClick)
        logo.setImageResource(DrawableResources.ic_outlook_calendar)
        tv.setText(StringRes.outlook_calendar)
        oLoginStatusView.setTypeColor(Color.parseColor("#2F7959"))

        calendarLayout.addView(itemView)
    }

    private fun onOutlookCardClick(v: View) {
        if (OutlookAccount.isLinked) {
            showOutlookAccountInfo()
        } else {
            performOutlookLogin()
        }
    }

    /**
     * REQUESTING shows progress; COMPLETED hides it, refreshes the badges and shows the connected
     * snackbar; any other state, including a null result, hides progress and logs a warning.
     */
    private fun onGoogleStateChanged(result: LoadResult<*>?) {
        when (result?.state) {
            LoadState.REQUESTING -> showProgress()
            LoadState.COMPLETED -> {
                hideProgress()
                refreshLoginStatus()
                SnackbarUtils.showText(requireActivity().window.decorView, getString(StringRes.calendar_connected), -1).show()
            }
            else -> {
                hideProgress()
                Log.w(TAG, "observe: unknown state!")
            }
        }
    }

    /**
     * Only COMPLETED refreshes the badges; every other state and null are ignored.
     */
    private fun onOutlookStateChanged(result: LoadResult<*>?) {
        if (result?.state == LoadState.COMPLETED) {
            refreshLoginStatus()
        }
    }

    private fun performGoogleLogin() {
        Log.d(TAG, "performGoogleLogin: ")
        // The user's access token is fetched first because it is placed in the auth URL; errors
        // are logged and their message shown, and the login does not start.
        MyProfileInteractorImpl.getAccessToken(object : ResultListener<String> {
            override fun onSuccess(accessToken: String?) {
                // Service and action are both set to the Google constant before buildAuthUrl reads
                // them.
                val service: String = OAuthViewModel.SERVICE_GOOGLE_CALENDAR
                authViewModel.service = service
                authViewModel.accessToken = accessToken
                authViewModel.action = service
                val uri: Uri = Uri.parse(authViewModel.buildAuthUrl())
                Log.d(TAG, "generateAccessToken: uri=$uri")
                // This path does not go through outlookLauncher, so within this class only
                // onAuthEvent can hand back an AuthResult for it.
                UiUtils.openUri(requireContext(), uri)
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "performGoogleLogin: getAccessToken failed: errorCode=$errorCode, message=$message")
                // If the fragment is detached, activity is null and the error is only logged.
                val decorView = activity?.window?.decorView ?: return
                if (!message.isNullOrEmpty()) SnackbarUtils.showText(decorView, message, -1).show()
            }
        })
    }

    private fun performOutlookLogin() {
        Log.d(TAG, "performMsLogin: ")
        MyProfileInteractorImpl.getAccessToken(object : ResultListener<String> {
            override fun onSuccess(accessToken: String?) {
                // A null token skips the launch; the warning below fires for both null and empty
                // tokens, so "" both launches and logs.
                if(accessToken != null)
                    outlookLauncher.launch(OAuthActivity.createIntent(requireContext(), OAuthViewModel.SERVICE_OUTLOOK_CALENDAR, accessToken, null))
                if (accessToken.isNullOrEmpty()) {
                    Log.w(TAG, "generateAccessToken: failed to get access token!")
                }
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "performOutlookLogin: getAccessToken failed: errorCode=$errorCode, message=$message")
                val decorView = activity?.window?.decorView ?: return
                if (!message.isNullOrEmpty()) SnackbarUtils.showText(decorView, message, -1).show()
            }
        })
    }

    /**
     * GONE rather than INVISIBLE, so an unlinked card takes no space for its badge.
     */
    private fun refreshLoginStatus() {
        Log.d(TAG, "refreshLoginStatus: ")
        val gLoggedIn = GoogleAccount.isLinked
        if (gLoggedIn) {
            gLoginStatusView.visibility = View.VISIBLE
        } else {
            gLoginStatusView.visibility = View.GONE
        }

        val oLoggedIn = OutlookAccount.isLinked
        if (oLoggedIn) {
            oLoginStatusView.visibility = View.VISIBLE
        } else {
            oLoginStatusView.visibility = View.GONE
        }
    }

    private fun showGoogleAccountInfo() {
        Log.d(TAG, "showGoAccountInfo: ")
        // add, not replace, keeps this fragment under the new one, and the back stack entry makes
        // Back return here.
        val fm = parentFragmentManager
        val ft = fm.beginTransaction()
        ft.add(
            IdRes.fragment_container,
            DisconnectCalendarFragment.newInstance(
                "calendar_type_google",
                viewModel.getSavedLoginInfo(OAuthViewModel.SERVICE_GOOGLE_CALENDAR)
            ),
            "DisconnectCalendarFragment"
        ).addToBackStack(null).commit()
    }

    private fun showOutlookAccountInfo() {
        Log.d(TAG, "showMsAccountInfo: ")
        val fm = parentFragmentManager
        val ft = fm.beginTransaction()
        ft.add(
            IdRes.fragment_container,
            DisconnectCalendarFragment.newInstance(
                "calendar_type_outlook",
                viewModel.getSavedLoginInfo(OAuthViewModel.SERVICE_OUTLOOK_CALENDAR)
            ),
            "DisconnectCalendarFragment"
        ).addToBackStack(null).commit()
    }

    /**
     * MAIN delivery keeps saveLoginInfo, and any UI work it triggers, on the main thread; an event
     * without a result is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAuthEvent(event: OAuthEvent) {
        Log.d(TAG, "onAuthEvent: event=$event")
        val result: AuthResult? = event.result
        if(result != null) viewModel.saveLoginInfo(result)
    }
}
