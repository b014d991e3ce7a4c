/*
 * Shows the envelope's signers in a list and lets the user choose a recipient for each one before
 * moving on to the envelope screen. Tapping a signer opens an assignee picker and passes the
 * signer's id along. The picker's result comes back to signerLauncher, may go through an access
 * check, and then reaches addUser, which stores the chosen profile against that signer id in the
 * adapter. Next only proceeds once every signer has a recipient and, without mixed routing, no
 * recipient is used twice. All state lives in the activity-scoped NewEnvelopeViewModel, so it is
 * shared with other fragments hosted by the same activity.
 */
package docusign

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.assignee.AssigneePickerFragment
import app.chat.item.ContactInfo
import app.model.docs.DSRecipientList as RecipientListResponse
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.MepClientInternal
import app.res.StringRes
import app.ui.base.BaseViewFragment
import app.util4.BinderActionUtil

import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import org.parceler.Parcels

import app.model.Board
import app.model.UserProfile

import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener

class DSSelectSignerFragment : BaseViewFragment(), SignersAdapter.SignerListener {

    private lateinit var signersAdapter: SignersAdapter
    private lateinit var viewModel: NewEnvelopeViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var nextItem: MenuItem

    /**
     * Registered as a property initializer so that registration happens before the fragment is
     * started, as AndroidX requires; results are ignored unless the code is RESULT_OK and an
     * Intent came back.
     */
    private val signerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result?.data
            if(result?.resultCode == Activity.RESULT_OK && data != null) {
                val isBoardMember = data.getBooleanExtra("is_board_member", false)
                val isTeamBoardMember = data.getBooleanExtra("is_team_board_member", false)
                // From API 33 the typed overload is used, and older releases fall back to the
                // untyped one; both read the same "contacts" extra.
                val selectedContacts: ArrayList<ContactInfo<*>>? = if (Build.VERSION.SDK_INT >= 33) {
                    data.getParcelableArrayListExtra("contacts", ContactInfo::class.java)
                } else {
                    data.getParcelableArrayListExtra("contacts")
                }
                // Only the first selected contact is used, and a missing or empty list falls back
                // to a fresh UserProfile.
                val profile: UserProfile = if (selectedContacts.isNullOrEmpty()) {
                    UserProfile()
                } else {
                    selectedContacts.first().user
                }

                val currentProfile = profile
                // For a board that is not a user type, the profile is added only after
                // checkAssigneeAccess succeeds, and an error shows the version warning instead;
                // other boards skip the check.
                if (!Board(viewModel.docTitle).isUserType) {
                    BinderActionUtil.checkAssigneeAccess(requireActivity(), profile, object : ResultListener<Boolean> {
                        override fun onSuccess(response: Boolean?) {
                            addUser(currentProfile, result, isBoardMember, isTeamBoardMember)
                        }

                        override fun onError2(errorCode: Int, message: String?) {
                            AndroidUtils.showVersionWarningAlert(requireContext())
                        }
                    })
                } else {
                    addUser(profile, result, isBoardMember, isTeamBoardMember)
                }
            }
        }

    /**
     * Nothing is stored when the profile has no email. Otherwise a known recipient is stored at
     * once, a non-board member is stored only after the dialog's positive button, and a board
     * member is stored directly, after a status alert if they are a team-board member. Each
     * storing branch needs the "signer_id" extra that buildSignerIntent sent out, and skips
     * silently without it.
     */
    private fun addUser(profile: UserProfile, result: ActivityResult, isBoardMember: Boolean, isTeamBoardMember: Boolean) {
        if (TextUtils.isEmpty(profile.email)) {
            AndroidUtils.showProjectInfoAlert(requireContext())
        } else {
            val isExist = viewModel.hasRecipient(profile)
            Log.d(TAG, "addUser: isExist=${isExist}")
            if (isExist) {
                val signerId = result.data?.getStringExtra("signer_id")
                if (signerId != null) {
                    signersAdapter.putMember(signerId, profile)
                }
            } else if (!isBoardMember) {
                AndroidUtils.showDeleteConfirmDialog(requireContext()) { _, _ ->
                    val signerId = result.data?.getStringExtra("signer_id")
                    if (signerId != null) {
                        signersAdapter.putMember(signerId, profile)
                    }
                }
            } else {
                if (isTeamBoardMember) {
                    AndroidUtils.showStatusAlert(requireContext(), profile.isRestricted)
                }
                val signerId = result.data?.getStringExtra("signer_id")
                if (signerId != null) {
                    signersAdapter.putMember(signerId, profile)
                }
            }
        }
    }

    /**
     * The picker runs as the primary fragment of MXStackActivity. "signer_id" travels back in the
     * result so addUser knows which signer to fill, and the current recipient's user id is sent so
     * the picker can show the present choice.
     */
    private fun buildSignerIntent(signer: RecipientListResponse.Item): Intent {
        return Intent(getHostActivity(), MXStackActivity::class.java).apply {
            putExtra("primary_fragment_clazz", AssigneePickerFragment::class.java.name)
            val args = Bundle().apply {
                putInt("invite_type", 28)
                putBoolean("is_create_edit", true)
                putString("current_assignee_user_id", viewModel.getRecipient(signer)?.userId)
                // The board object is attached only when a document title exists.
                if (!TextUtils.isEmpty(viewModel.docTitle)) {
                    putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(Board(viewModel.docTitle))))
                }
                putString("signer_id", signer.recipientId)
            }
            putExtra("primary_fragment_args", args)
        }
    }

    override fun onSignerEdit(signer: RecipientListResponse.Item) {
        Log.d(TAG, "onAction: signer=${signer}")
        val intent = buildSignerIntent(signer)
        signerLauncher.launch(intent)
    }

    /**
     * Checking a signer always enables Next, while unchecking keeps Next enabled only while some
     * signer is still not completed.
     */
    override fun onSignerChecked(enable: Boolean)  {
        Log.d(TAG, "enableSigner: enabled=${enable}")
        if (enable) {
            setNextEnabled(true)
        } else {
            setNextEnabled(!viewModel.areAllSignersCompleted())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu is cleared first so that items already in it do not appear alongside the signer
        // menu.
        menu.clear()
        inflater.inflate(MenuRes.select_signer, menu)
        nextItem = menu.findItem(IdRes.menu_esign_next)
        // Next is drawn as a custom button that routes its clicks back to onOptionsItemSelected;
        // setNextEnabled therefore toggles this action view, not the MenuItem.
        val nextBtn = MenuButton(requireContext())
        nextBtn.setText(getString(StringRes.Next))
        nextBtn.setOnClickListener { onOptionsItemSelected(nextItem) }
        nextItem.actionView = nextBtn
        setNextEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Next is checked in this order: every signer assigned, then all signers completed, then
        // duplicate recipients, and only after that is the envelope screen pushed.
        if(item.itemId == IdRes.menu_esign_next) {
            if(!viewModel.hasAllRecipients()) {
                // When signers are unassigned, users who may invite get an offer to fill the gaps
                // with themselves, and everyone else gets an error dialog.
                if (MepClientInternal.canInviteUsers()) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(StringRes.unassigned_signers_title)
                        .setMessage(StringRes.unassigned_signers_message)
                        .setPositiveButton(StringRes.unassigned_signers_confirm) { _, _ ->
                            // Assign the current user to every enabled signer that has no recipient yet
                            viewModel.signers.forEach {
                                // Disabled signers are skipped, and an enabled signer without a
                                // recipient is assumed to carry a non-null recipientId.
                                if (!it.disabled) {
                                    val recipient = viewModel.recipients[it.recipientId]
                                    if (recipient == null) {
                                        viewModel.recipients[it.recipientId!!] = MyProfileInteractorImpl.getInstance().config
                                    }
                                }
                            }
                            // The order numbering is reset after the recipients change, and the
                            // Next check runs again with the newly filled recipients.
                            signersAdapter.resetOrderCount()
                            onOptionsItemSelected(nextItem)
                        }
                        .setNegativeButton(StringRes.unassigned_signers_cancel, null)
                        .show()
                } else {
                    showErrorDialog()
                }
            } else {
                // When all signers are already completed, Next is disabled and the user stays on
                // this screen.
                if (viewModel.areAllSignersCompleted()) {
                    setNextEnabled(false)
                } else {
                    // Duplicate recipients block progress only when routing is not mixed.
                    if (!viewModel.getMixedRouting() && viewModel.hasDuplicateRecipients()) {
                        AndroidUtils.showVersionWarningAlert(requireContext())
                    } else {
                        // The envelope fragment is added on top and put on the back stack, so
                        // pressing Back returns to this list.
                        parentFragmentManager
                            .beginTransaction()
                            .add(IdRes.container, EnvelopeFragment.newInstance(viewModel.docTitle), "fragment_new_envelope")
                            .addToBackStack(null)
                            .commit()
                    }
                }
            }
        }
        // The superclass result is returned whichever branch ran above.
        return super.onOptionsItemSelected(item)
    }

    private fun showErrorDialog() {
        val builder: MaterialAlertDialogBuilder? = this@DSSelectSignerFragment.context?.let { ctx -> MaterialAlertDialogBuilder(ctx) }
        builder!!.setTitle(StringRes.assign_signers_error_title).setMessage(StringRes.assign_signers_error_message)
            .setNegativeButton(StringRes.assign_signers_error_dismiss, null)
        builder.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)

        // The ViewModel is scoped to the activity, so signer and recipient state survives this
        // fragment and is shared with its siblings.
        viewModel = ViewModelProvider(requireActivity()).get(NewEnvelopeViewModel::class.java)

        signersAdapter = SignersAdapter(viewModel).also { it.listener = this }
        recyclerView = view.findViewById<RecyclerView>(IdRes.select_signers_recyclerview).apply {
            layoutManager = LinearLayoutManager(this@DSSelectSignerFragment.context)
            adapter = signersAdapter
        }
        // Order numbers are shown only when routing is not mixed.
        signersAdapter.numberVisible = !viewModel.getMixedRouting()
        signersAdapter.resetOrderCount()
        viewModel.preloadDocuments()
    }

    private fun setNextEnabled(enabled: Boolean) {
        // nextItem is lateinit and is assigned in onCreateOptionsMenu, so any call made before the
        // menu is built throws UninitializedPropertyAccessException.
        nextItem.actionView?.isEnabled = enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutRes.fragment_select_signer, container, false)
    }

    companion object {
        private const val TAG = "DSSelectSignerFragment"
        /**
         * Creates the fragment with an empty argument bundle, since it reads all of its state from
         * the shared ViewModel.
         */
        fun newInstance(): DSSelectSignerFragment {
            val args = Bundle()
            val fragment = DSSelectSignerFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
