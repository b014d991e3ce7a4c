package app.zoom.view

import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthLauncher
import com.talmelor.central.auth.OAuthViewModel
import com.belrazo.binder.ui.common.ProgressDialogManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import app.model.docs.OAuthClientTokens.Item as OAuthClientToken
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.kit.ApplicationDelegate
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.resource.LoadResult
import app.ui.base.BaseViewFragment

/**
 * Drives a fragment's Zoom connection screen, where a flipper shows either a connect page (child
 * 1) or a credential page (child 0), picked by whether clientToken is set.
 */
class ZoomAuthDelegate(
    val mFragment: Fragment,
    private val viewModel: ZMViewModel,
    var clientToken: OAuthClientToken? = null,
    private val instant: Boolean = false,
) {
    companion object {
        private const val TAG = "ZMViewDelegate"
    }
    /**
     * Assigned in bindViews, and every switch method reads these, so bindViews must run before any
     * switch or auth callback.
     */
    private lateinit var mFlipper: ViewFlipper
    private lateinit var stub: ViewStub
    private lateinit var credentialStub: ViewStub

    private var connectButton: Button? = null
    private var continueButton: Button? = null
    private var credentialView: TextView? = null

    /**
     * Visible only while the credential page is shown: switchToConnect hides it and switchToEdit
     * shows it.
     */
    private lateinit var menuItem: MenuItem

    /**
     * Registered when the delegate is built and tied to mFragment; only a non-null result for the
     * Zoom service goes on to fetch a client token, and anything else, including failures, is only
     * logged.
     */
    private val authLauncher = OAuthLauncher.registerAuthLauncher(mFragment, {
        Log.d(TAG, "auth success: $it")
        if (it != null) {
            if (it.service == OAuthViewModel.SERVICE_ZOOM)
                startZoomAuth(it)
        }
    }, { errorCode, message ->
        Log.e(TAG, "auth failed: errorCode=$errorCode, message=$message")
    })

    fun bindViews(view: View, menuItemm: MenuItem) {
        menuItem = menuItemm
        // Mirrors disconnect progress on the host; only a completed disconnect flips back to the
        // connect page, while any other non-requesting state just hides the progress.
        viewModel.disconnectResult.observe(mFragment.viewLifecycleOwner) {
            when (it.state) {
                LoadResult.LoadState.REQUESTING -> {
                    notifyHostRequesting()
                }

                LoadResult.LoadState.COMPLETED -> {
                    switchToConnect()
                    notifyHostCompleted()
                }

                else -> {
                    notifyHostCompleted()
                }
            }
        }
        mFlipper = view.findViewById(IdRes.flipper)
        stub = view.findViewById(IdRes.view_stub)
        credentialStub = view.findViewById(IdRes.credential_stub)
        // A token supplied at construction opens straight onto the credential page.
        if (clientToken != null) {
            switchToEdit()
        } else {
            switchToConnect()
        }
    }

    /**
     * Shows a modal progress dialog, then fetches the "zoom" client token in the fragment's
     * lifecycle scope; on success it stores the token and shows the credential page, and on
     * failure it shows a generic alert, with both paths dismissing the dialog.
     */
    private fun startZoomAuth(authResult: AuthResult) {
        Log.d(TAG, "doZoomAuth: ")
        val context = mFragment.requireContext()
        ProgressDialogManager.showDefault(context)
        ZoomRepository.requestClientToken(mFragment.lifecycleScope, "zoom", {
            clientToken = it
            switchToEdit()
            ProgressDialogManager.dismissDialog()
        }, { code, msg ->
            AndroidUtils.showGenericErrorAlert(context)
            ProgressDialogManager.dismissDialog()
        })
    }

    private fun connectAccount() {
        Log.d(TAG, "connect: ")
        // The access token is fetched first because the OAuth intent carries it; a null token
        // launches nothing.
        MyProfileInteractorImpl.getAccessToken(object : ResultListener<String?> {
            override fun onSuccess(accessToken: String?) {
                if (accessToken != null)
                authLauncher.launch(OAuthActivity.createIntent(mFragment.requireActivity(), OAuthViewModel.SERVICE_ZOOM, accessToken, null))
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "generateAccessToken: errorCode=$errorCode, message=$message")
            }
        })
    }


    private fun notifyHostRequesting() {
        // Progress appears only when the host is a BaseViewFragment; other fragments get no
        // indicator.
        if (mFragment is BaseViewFragment) {
            mFragment.showProgress()
        }
    }

    private fun notifyHostCompleted() {
        if (mFragment is BaseViewFragment) {
            mFragment.hideProgress()
        }
    }

    private fun switchToConnect() {
        Log.d(TAG, "switchToConnect: ")
        // The stub inflates once, and a non-null connectButton marks that as done, so later calls
        // only flip the page and hide the menu item.
        if (connectButton == null) {
            stub.layoutResource = LayoutRes.layout_connect
            val connectView = stub.inflate()
            val textView = connectView.findViewById<TextView>(IdRes.connect_message)
            textView.text = ApplicationDelegate.getFormattedString(
                StringRes.connect_account_description,
                ApplicationDelegate.getStringResource(StringRes.service_name)
            )
            connectButton = connectView.findViewById<Button>(IdRes.btn_connect)
            connectButton!!.setOnClickListener { connectAccount() }
        }
        mFlipper.displayedChild = 1
        menuItem.isVisible = false
    }


    private fun switchToEdit() {
        Log.d(TAG, "switchToEdit: instant=$instant")
        // Inflates the credential layout on first use only; the account text is read from
        // clientToken at that moment and set to an empty string when there is no token.
        if (credentialView == null || continueButton == null) {
            credentialStub.layoutResource = LayoutRes.layout_credential
            val contentView = credentialStub.inflate()
            credentialView = contentView.findViewById(IdRes.tv_credential)
            credentialView?.text = clientToken?.account ?: ""
            continueButton = contentView.findViewById(IdRes.btn_disconnect)
            // The lambda reads clientToken when clicked, so it passes whatever token is current at
            // that time.
            continueButton!!.setOnClickListener { viewModel.disconnect(clientToken) }
        }
        mFlipper.displayedChild = 0
        menuItem.isVisible = true
        // With instant set, the user-info request is skipped each time this page is shown.
        if (!instant)
            viewModel.getUserInfo(clientToken)
    }

}
