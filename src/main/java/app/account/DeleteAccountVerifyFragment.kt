/*
 * Shows the first delete-account screen. A button asks DeleteAccountViewModel to send a
 * verification code to the current user's email, or to the phone number when the email is null or
 * empty. verifyResult then drives the screen: a request shows progress, completion hands the same
 * email-or-phone choice to the hosting activity through VerificationCallback, and failure opens an
 * error dialog chosen by error code. The view model is scoped to this fragment.
 */
package app.account

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.resource.LoadResult
import app.ui.base.BaseViewFragment
import app.util4.AppViewModelFactory
import com.belrazo.binder.ui.util.AndroidUtils

/**
 * First delete-account step: requests a verification code for the current user.
 */
class DeleteAccountVerifyFragment : BaseViewFragment() {

    private val viewModel: DeleteAccountViewModel by lazy {
        ViewModelProvider(this, AppViewModelFactory.getDefault()).get(DeleteAccountViewModel::class.java)
    }

    private fun observeVerifyState() {
        viewModel.verifyResult.observe(getViewLifecycleOwner()) { result -> handleVerifyState(result) }
    }

    private fun handleVerifyState(response: LoadResult<Void>?) {
        // A null response falls to the else branch and only hides the progress.
        when (response?.getState()) {
            LoadResult.LoadState.REQUESTING -> showProgress()
            LoadResult.LoadState.COMPLETED -> {
                hideProgress()
                val user = viewModel.currentUser
                val email = user.email
                // Same rule as onVerifyClicked: the phone number is passed only when the email is
                // null or empty.
                val phoneNumber = if (email.isNullOrEmpty()) user.phoneNumber else null
                // If the host activity does not implement VerificationCallback, the as? cast gives
                // null, and completion does nothing beyond hiding the progress.
                val callback = activity as? VerificationCallback
                if (callback != null) {
                    callback.onVerificationDone(email, phoneNumber)
                }
            }
            LoadResult.LoadState.FAILED -> {
                hideProgress()
                // The FAILED state came from a non-null response, so the !! cannot fail here.
                showErrorDialog(response!!.getErrorCode())
            }
            else -> hideProgress()
        }
    }

    private fun onVerifyClicked(view: View) {
        val user = viewModel.currentUser
        val email = user.email
        // The user is read at click time, and the view model chooses the channel again from the
        // same two values.
        viewModel.requestVerificationCode(
            email,
            if (email.isNullOrEmpty()) user.phoneNumber else null
        )
    }

    private fun showErrorDialog(errorCode: Int) {
        val titleId: Int
        val messageId: Int
        var negativeButtonTextId = StringRes.error_button
        // Each branch assigns both ids, and the button text stays error_button unless a case
        // overrides it. For example, 429 gives the error_429 title and message with
        // error_code_button, while 3000 with no network connection gives the network error strings
        // with error_button.
        when (errorCode) {
            413 -> {
                titleId = StringRes.error_413_title
                messageId = StringRes.error_413_message
                negativeButtonTextId = StringRes.error_code_button
            }
            429 -> {
                titleId = StringRes.error_429_title
                messageId = StringRes.error_429_message
                negativeButtonTextId = StringRes.error_code_button
            }
            3000 -> if (!AndroidUtils.isNetworkConnected(getActivity())) {
                titleId = StringRes.network_error_title
                messageId = StringRes.network_error_message
            } else {
                titleId = StringRes.error_title
                messageId = StringRes.error_message
            }
            else -> {
                titleId = StringRes.error_title
                messageId = StringRes.error_message
            }
        }
        val builder = MaterialAlertDialogBuilder(requireContext())
        // With a null listener, the button only dismisses the dialog.
        builder.setTitle(titleId).setMessage(messageId).setPositiveButton(negativeButtonTextId, null as DialogInterface.OnClickListener?)
        builder.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing here means the latest result still held by the view model is also delivered to
        // a newly created view once it starts.
        this.observeVerifyState()
        view.findViewById<Toolbar>(IdRes.toolbar).setNavigationOnClickListener { view -> onBackClicked(view) }
        val title = view.findViewById<TextView>(IdRes.tv_description)
        val group = viewModel.group
        title.setText(getResources().getString(StringRes.delete_account_verify_description, group.getBrandName()))
        val verifyButton = view.findViewById<Button>(IdRes.btn_request_verification_code)
        verifyButton.setOnClickListener { view -> onVerifyClicked(view) }
    }

    private fun onBackClicked(view: View) {
        val activity = activity
        if (activity != null) {
            activity.onBackPressed()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutRes.fragment_delete_account_verify, container, false)
    }

    companion object {
        fun newInstance(): Fragment {
            return DeleteAccountVerifyFragment()
        }
    }
}
