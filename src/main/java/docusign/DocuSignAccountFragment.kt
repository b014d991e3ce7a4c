/*
 * Shows whether a DocuSign account is linked and lets the user connect or disconnect it. The
 * connect button gets a token in a coroutine and opens OAuthActivity through the auth launcher. A
 * DocuSign result is saved through DocuSignClient.save, and success sets flagLiveData, whose
 * observer calls refreshUi. Disconnecting goes through a confirm dialog and viewModel.disconnect,
 * and its progress comes back on disconnectLiveData. The view model comes from the activity, so
 * fragments of the same activity share these live data.
 */
package docusign

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.resource.LoadResult
import app.ui.base.BaseViewFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.registerAuthLauncher
import com.talmelor.central.auth.OAuthViewModel
import com.belrazo.binder.ui.common.ProgressDialogManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import kotlinx.coroutines.launch

class DocuSignAccountFragment : BaseViewFragment() {
    private lateinit var disconnectBtn: Button

    private lateinit var accountView: TextView
    private lateinit var viewModel: DSTemplateListViewModel

    private lateinit var disconnectLayout: ConstraintLayout
    private lateinit var connectLayout: ConstraintLayout
    private lateinit var connectButton: Button

    // Only a DocuSign authorization result is accepted; any other service shows an alert
    private val launcher = registerAuthLauncher(
        { result ->
            Log.d(TAG, "auth success: $result")
            // A null result does nothing here: no save, no layout change and no alert.
            if (result != null) {
                when (result.service) {
                    OAuthViewModel.SERVICE_DOCUSIGN -> {
                        startDocusignAuth(result)
                    }
                    else -> {
                        AndroidUtils.showVersionWarningAlert(requireContext())
                    }
                }
            }
        },
        { errorCode: Int, msg: String? ->
            Log.e(TAG, "auth failed: errorCode=" + errorCode + ", message=" + msg)
        }
    )

    /**
     * Shows a progress dialog while the save runs in lifecycleScope. Both callbacks dismiss it. On
     * failure the error code and message are dropped and only the generic alert is shown.
     */
    private fun startDocusignAuth(result: AuthResult) {
        Log.d(TAG, "doDocusignAuth: ")
        ProgressDialogManager.showDefault(requireContext())
        DocuSignClient.save( lifecycleScope,
            result,
            {
                ProgressDialogManager.dismissDialog()
                // Marks the save as COMPLETED so the flagLiveData observer in onViewCreated calls
                // refreshUi.
                viewModel.flagLiveData.value = LoadResult(LoadResult.LoadState.COMPLETED)

            },
            { errorCode: Int, msg: String? ->
                ProgressDialogManager.dismissDialog()
                AndroidUtils.showVersionWarningAlert(
                    requireContext()
                )
            }
        )
    }

    /**
     * Exactly one of the two layouts is visible, chosen by DocuSignClient.isLinked. With no
     * credentials the account text is left as it was, not cleared.
     */
    private fun refreshUi() {
        Log.d(TAG, "refreshUI: ")
        val isLinked = DocuSignClient.isLinked
        if (isLinked) {
            disconnectLayout.visibility = View.VISIBLE
            connectLayout.visibility = View.GONE
        } else {
            disconnectLayout.visibility = View.GONE
            connectLayout.visibility = View.VISIBLE
        }
        val userCredentials = viewModel.getUserCredentials()
        if (userCredentials != null) {
            accountView.setText(userCredentials.email)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel =
            ViewModelProvider(requireActivity()).get(DSTemplateListViewModel::class.java)
        // REQUESTING shows progress and COMPLETED hides it and swaps to the connect layout. It
        // does not call refreshUi, so the old email text stays. Other states are ignored.
        viewModel.disconnectLiveData.observe(getViewLifecycleOwner(), { result: LoadResult<*> ->
            Log.d(TAG, "onViewCreated: log out -> ${result.data}")
            when (result.state) {
                LoadResult.LoadState.REQUESTING -> showProgress()
                LoadResult.LoadState.COMPLETED -> {
                    hideProgress()
                    disconnectLayout.visibility = View.GONE
                    connectLayout.visibility = View.VISIBLE
                }
                else -> {}
            }
        })

        viewModel.flagLiveData.observe(getViewLifecycleOwner(), { result: LoadResult<*> ->
            if (result.state == LoadResult.LoadState.COMPLETED) {
                refreshUi()
            }
        })

        // These are assigned after the observers are registered. That works because LiveData only
        // delivers once the view lifecycle has started, which is after onViewCreated returns.
        disconnectLayout = view.findViewById(IdRes.ds_account_disconnect_layout);
        connectLayout = view.findViewById(IdRes.ds_account_connect_layout);


        connectButton = view.findViewById(IdRes.ds_connect_button)
        connectButton.setOnClickListener {
                // The OAuth screen opens only after generateMoxoAccessToken returns. The intent
                // carries the DocuSign service id, that token and DocuSignClient.authId.
                lifecycleScope.launch {
                val moxoToken = DocuSignClient.generateMoxoAccessToken()
                Log.d(DocuSignAccountFragment.TAG, "onViewCreated: connecting...")
                launcher.launch(
                    OAuthActivity.createIntent(
                        requireActivity(),
                        OAuthViewModel.SERVICE_DOCUSIGN,
                        moxoToken,
                        DocuSignClient.authId
                    )
                )
            }
        }

        disconnectBtn = view.findViewById(IdRes.btn_disconnect)
        disconnectBtn.setOnClickListener {
            showDisconnectDialog()
        }
        accountView = view.findViewById(IdRes.tv_account)
        // This runs last because refreshUi reads both layouts and accountView. Any of them still
        // unassigned would throw UninitializedPropertyAccessException.
        refreshUi()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is not attached here; the fragment manager attaches the returned view itself.
        return inflater.inflate(LayoutRes.fragment_ds_account, container, false)
    }

    /**
     * Cancel only closes the dialog. Confirming calls viewModel.disconnect, whose states drive the
     * disconnectLiveData observer.
     */
    private fun showDisconnectDialog() {
        MaterialAlertDialogBuilder(requireActivity())
            .setTitle(StringRes.disconnect_title)
            .setMessage(StringRes.disconnect_message)
            .setNegativeButton(StringRes.cancel, null)
            .setPositiveButton(StringRes.disconnect) { dialog: DialogInterface?, which: Int ->
                viewModel.disconnect()
            }.show()
    }




    companion object {
        private const val TAG = "DocuSignAccountFragment"



    }
}
