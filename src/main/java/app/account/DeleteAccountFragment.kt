/*
 * Shows the last delete-account screen: three confirmation switches gate a delete button, and a
 * tap sends the email, phone and verification code from the fragment arguments to
 * DeleteAccountViewModel. newInstance builds those arguments. onViewCreated binds the views and
 * listeners, and each switch change reruns updateDeleteEnabled. deleteResult from the view model
 * drives showProgress and hideProgress, which swap the button for the progress view and lock or
 * unlock the switches.
 */
package app.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.resource.LoadResult
import app.ui.base.BaseViewFragment
import app.util4.AppViewModelFactory
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * Final delete-account step: the account can be deleted once all three notes are confirmed.
 */
class DeleteAccountFragment : BaseViewFragment() {

    /**
     * Scoped to this fragment, so its deleteResult is separate from the instance
     * DeleteAccountVerifyFragment obtains. It is created on first use, which here is
     * observeDeleteState in onViewCreated.
     */
    private val viewModel: DeleteAccountViewModel by lazy {
        ViewModelProvider(this, AppViewModelFactory.getDefault()).get(DeleteAccountViewModel::class.java)
    }
    /**
     * These lateinit views are assigned in onViewCreated and read by the progress and enable
     * helpers; touching them before then throws.
     */
    private lateinit var mSwitch1: MaterialSwitch
    private lateinit var mSwitch2: MaterialSwitch
    private lateinit var mSwitch3: MaterialSwitch
    private lateinit var mDeleteBtn: Button
    private lateinit var mProgressBar: View

    private fun observeDeleteState() {
        viewModel.deleteResult.observe(getViewLifecycleOwner()) { result -> handleDeleteState(result) }
    }

    private fun handleDeleteState(result: LoadResult<Void>?) {
        // A null result has no state and falls to the else branch, which hides the progress.
        when (result?.getState()) {
            LoadResult.LoadState.REQUESTING -> showProgress()
            // The progress stays shown once the deletion has completed
            LoadResult.LoadState.COMPLETED -> {}
            LoadResult.LoadState.FAILED -> hideProgress()
            else -> hideProgress()
        }
    }

    /**
     * Keys missing from the arguments come back null and are passed on as null; with no arguments
     * at all, every value is null.
     */
    private fun onDeleteClicked(view: View) {
        val args = this.arguments
        val email = args?.getString("email")
        val phoneNumber = args?.getString("phone")
        val code = args?.getString("verification_code")
        viewModel.deleteMyAccount(email, phoneNumber, code)
    }

    /**
     * Locking the switches keeps the confirmations fixed while the request runs; hideProgress
     * reverses each step.
     */
    override fun showProgress() {
        mProgressBar.setVisibility(View.VISIBLE)
        mDeleteBtn.setVisibility(View.GONE)
        mSwitch1.setEnabled(false)
        mSwitch2.setEnabled(false)
        mSwitch3.setEnabled(false)
    }

    override fun hideProgress() {
        mProgressBar.setVisibility(View.GONE)
        mDeleteBtn.setVisibility(View.VISIBLE)
        mSwitch1.setEnabled(true)
        mSwitch2.setEnabled(true)
        mSwitch3.setEnabled(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is registered before the views are bound. LiveData only delivers once the
        // view lifecycle is started, after this method returns, so the lateinit fields are set by
        // the first callback.
        this.observeDeleteState()
        val toolbar = view.findViewById<Toolbar>(IdRes.toolbar)
        toolbar.setNavigationOnClickListener { view -> onBackClicked(view) }
        val title = view.findViewById<TextView>(IdRes.tv_description)
        val group = viewModel.group
        // The group's brand name fills the placeholder in the description string.
        title.setText(getResources().getString(StringRes.delete_account_notes_description, group.getBrandName()))
        mSwitch1 = view.findViewById(IdRes.switch_delete_account_note1)
        mSwitch2 = view.findViewById(IdRes.switch_delete_account_note2)
        mSwitch3 = view.findViewById(IdRes.switch_delete_account_note3)
        // All three listeners ignore their arguments and just recompute the button state.
        mSwitch1.setOnCheckedChangeListener { button, z -> onSwitch1Checked(button, z) }
        mSwitch2.setOnCheckedChangeListener { button, z -> onSwitch2Checked(button, z) }
        mSwitch3.setOnCheckedChangeListener { button, z -> onSwitch3Checked(button, z) }
        mDeleteBtn = view.findViewById(IdRes.btn_delete_account_delete)
        mDeleteBtn.setOnClickListener { view -> onDeleteClicked(view) }
        // Sets the starting button state from the current switches. mProgressBar is assigned after
        // this because this call only reads the switches and the button.
        this.updateDeleteEnabled()
        mProgressBar = view.findViewById(IdRes.delete_account_progressbar)
    }

    private fun onBackClicked(view: View) {
        val activity = activity
        if (activity != null) {
            activity.onBackPressed()
        }
    }

    private fun onSwitch1Checked(button: CompoundButton, z: Boolean) {
        this.updateDeleteEnabled()
    }

    private fun onSwitch2Checked(button: CompoundButton, z: Boolean) {
        this.updateDeleteEnabled()
    }

    private fun onSwitch3Checked(button: CompoundButton, z: Boolean) {
        this.updateDeleteEnabled()
    }

    /**
     * Enables the delete button only when all three confirmation switches are checked.
     */
    private fun updateDeleteEnabled() {
        // For example, switches checked, checked, unchecked give true && true && false, so the
        // button stays disabled.
        mDeleteBtn.setEnabled(mSwitch1.isChecked() && mSwitch2.isChecked() && mSwitch3.isChecked())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutRes.fragment_delete_account, container, false)
    }

    companion object {
        /**
         * Email and phone are stored only when non-null, so their keys are absent otherwise; the
         * verification code is always stored.
         */
        fun newInstance(email: String?, phoneNumber: String?, verificationCode: String): Fragment {
            val fragment: Fragment = DeleteAccountFragment()
            val args = Bundle()
            if (email != null) {
                args.putString("email", email)
            }
            if (phoneNumber != null) {
                args.putString("phone", phoneNumber)
            }
            args.putString("verification_code", verificationCode)
            fragment.setArguments(args)
            return fragment
        }
    }
}
