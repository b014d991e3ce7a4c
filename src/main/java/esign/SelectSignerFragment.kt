/*
 * Shows the signature requests of one document, lets the user pick a signer for each, and then
 * asks the presenter to start signing. onCreate reads the binder and file ids from the arguments
 * and builds a SignDocument and a Board from them. onViewCreated fills the adapter from that
 * document and then attaches the view to the presenter. Tapping a row opens a picker activity; its
 * result is access-checked, compared with signers already chosen, and written back to the adapter
 * by signer id. The Next action checks for missing signers and for all-submitted lists before it
 * calls startSigning.
 */
package esign

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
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
import app.ui.base.BaseFragmentHostActivity
import app.ui.base.PresenterFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.MenuButton
import app.chat.item.ContactInfo
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.kit.ApplicationDelegate
import app.model.Board
import app.model.SignDocument
import app.model.SignatureRequest
import app.model.SignatureFile
import app.model.UserProfile
import org.parceler.Parcels
import app.res.MepClientInternal
import com.talmelor.pestdaily.R
import app.util5.TimeUtils
import app.util4.BinderActionUtil

/**
 * Serves as the presenter's view, the adapter's action listener and a back interceptor. The
 * lateinit fields are filled in onCreate (ids, document, board), onCreateOptionsMenu (mNext) and
 * onViewCreated (recycler, adapter), so reading one before its callback has run throws.
 */
class SelectSignerFragment : PresenterFragment<SelectSignersPresenter>(), SignerSelectAdapter.SignerActionListener, SigneeView, BaseFragmentHostActivity.BackInterceptor {
    lateinit var mRecyclerView: RecyclerView
    lateinit var mAdapter: SignerSelectAdapter
    lateinit var mESignViewModel: ESignViewModel
    lateinit var mNext: MenuItem

    lateinit var mOrgBinderId: String
    lateinit var mDstBinderId: String
    lateinit var mSignatureFileId: String
    lateinit var mSignatureFile: SignDocument
    lateinit var mDstBinder: Board

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        val args = arguments
        // The ViewModel is scoped to the activity, so any fragment that asks the same activity for
        // ESignViewModel shares these values.
        mESignViewModel = ViewModelProvider(requireActivity()).get(ESignViewModel::class.java)
        presenter = SelectSignersPresenter()
        // init runs here, while attachView waits until onViewCreated, once the adapter exists.
        presenter?.init(null)
        // A missing arguments bundle or a missing key both yield an empty string, so the three
        // lateinit ids are always set; with null arguments all three are empty.
        mOrgBinderId = args?.getString("extra_args_content_library_orginal_binder_id", "") ?: ""
        mDstBinderId = args?.getString("extra_args_content_library_dst_binder_id", "") ?: ""
        mESignViewModel.actionTitle = mDstBinderId
        mSignatureFileId = args?.getString("extra_args_content_library_esign_file_id", "") ?: ""
        // Only the object id and the id are set here; the later reads of name, isSignByOrder and
        // orderedSignees all come from this same instance.
        mSignatureFile = SignDocument()
        mSignatureFile.setObjectId(mOrgBinderId);
        mSignatureFile.setId(mSignatureFileId);
        mDstBinder = Board(mDstBinderId);
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first keeps items from the host or from an earlier inflation from showing
        // twice.
        menu.clear()
        inflater.inflate(R.menu.cl_menu_assignee_complete, menu)
        mNext = menu.findItem(R.id.menu_content_library_esign_next)
        // The Next item is given a MenuButton action view; its click goes through onNextClicked,
        // which feeds mNext back into onOptionsItemSelected, so a tap on the button and a menu
        // selection take the same path.
        mNext?.also {
            val contentView = MenuButton(requireContext()).apply {
                setText(getString(R.string.Next))
                setOnClickListener(this@SelectSignerFragment::onNextClicked)
            }
            it.actionView = contentView;
        }
        // setNextEnabled enables or disables the button view, not the MenuItem itself.
        setNextEnabled(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Checks run in order: a missing signer first, then an all-submitted list, then signing.
        // For example, with three requests where one is unsubmitted and has no nextSigner, a
        // dialog appears; with all three submitted, Next is disabled; otherwise startSigning runs.
        if (item.itemId == R.id.menu_content_library_esign_next) {
            val signees = mAdapter.signees
            if (!hasAllContacts(signees)) {
                // canInviteUsers chooses between a dialog that offers to add default signers and a
                // dialog that only closes.
                if (MepClientInternal.canInviteUsers()) {
                    showContactMissingDialog()
                } else {
                    showMissingContactDialog()
                }
            } else if (isAllSigned(signees)) {
                setNextEnabled(false);
            } else {
                val fileName = mSignatureFile.name
                presenter.startSigning(mOrgBinderId, mDstBinderId, mSignatureFileId, signees, fileName, mESignViewModel.isFlowMode)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showContactMissingDialog() {
        MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.Signees)
                .setMessage(R.string.cl_contacts_missing_prompt_msg)
                .setPositiveButton(R.string.Add) { _, _ -> onDefaultContactsConfirmed() }
                .setNegativeButton(R.string.Cancel, null)
                .show()
    }

    private fun showMissingContactDialog() {
        val builder = context?.let { MaterialAlertDialogBuilder(it) }
        builder!!.setTitle(R.string.cl_signees_missing)
                .setMessage(R.string.cl_signees_missing_msg)
                .setNegativeButton(R.string.Close, null)
        builder.show()
    }

    /**
     * Each unsubmitted request without a signer gets the profile config from
     * MyProfileInteractorImpl. The Next handling then runs again, so those rows stop counting as
     * missing unless that config is null.
     */
    private fun onDefaultContactsConfirmed() {
        val itr = mAdapter.signees.iterator()
        while (itr.hasNext()) {
            val signee = itr.next()
            if (!signee.isSubmitted && signee.nextSigner == null) {
                signee.nextSigner = MyProfileInteractorImpl.getInstance().config
            }
        }
        // All rows are redrawn, renumbered, to show the new assignments.
        mAdapter.notifyItemRangeChanged(0, mAdapter.itemCount)
        // actual submit
        onOptionsItemSelected(mNext)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRecyclerView = view.findViewById(R.id.select_signer_recycler)
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = SignerSelectAdapter()
        mRecyclerView.adapter = mAdapter
        mAdapter.mActionListener = this
        mAdapter.callback = mDstBinder
        // Order numbers are shown only when the document is set to sign by order;
        // onSignOrderToggled reacts when this changes.
        mAdapter.showOrderNumbers = mSignatureFile.isSignByOrder
        mAdapter.addSignees(mSignatureFile.orderedSignees)

        // Attaching last means that any presenter callback finds the adapter already filled.
        presenter.attachView(this)
    }

    /**
     * Returns false at the first unsubmitted request that has no nextSigner; submitted requests
     * pass even without a signer, and an empty list returns true.
     */
    private fun hasAllContacts(signees: List<SignatureRequest>): Boolean {
        var isAllSigned = true
        val itr = signees.iterator()
        while (itr.hasNext()) {
            val signee = itr.next()
            if (!signee.isSubmitted && signee.nextSigner == null) {
                isAllSigned = false
                break
            }
        }

        return isAllSigned
    }

    /**
     * An empty list also returns true. Pressing Next with no requests therefore passes
     * hasAllContacts, reaches this check and disables Next instead of starting.
     */
    private fun isAllSigned(signees: List<SignatureRequest>): Boolean {
        var all = true
        val itr = signees.iterator()
        while (itr.hasNext()) {
            val signee = itr.next()
            if (!signee.isSubmitted) {
                all = false
                break
            }
        }

        return all
    }

    private fun setNextEnabled(enabled: Boolean) {
        mNext?.actionView?.isEnabled = enabled
    }

    private fun onNextClicked(view: View) {
        onOptionsItemSelected(mNext)
    }

    /**
     * Turning order on always enables Next; turning it off enables Next only while at least one
     * request is still unsubmitted.
     */
    override fun onSignOrderToggled(ordered: Boolean) {
        if (ordered) {
            setNextEnabled(true)
        } else {
            setNextEnabled(!isAllSigned(mAdapter.signees))
        }
    }

    /** This screen has one failure dialog, so a quota failure shows it too. */
    override fun showUploadError(quotaExceeded: Boolean) = onSubmitResult(false)

    /**
     * Both the success and the failure dialog have an OK button that calls onSubmitConfirmed,
     * which calls startSigning again with the adapter's current signees; Close only dismisses.
     */
    fun onSubmitResult(success: Boolean) {
        val title = if (success) ApplicationDelegate.getStringResource(R.string.cl_sign_successfully)
        else ApplicationDelegate.getStringResource(R.string.cl_sign_failed)
        val message = if (success) ApplicationDelegate.getStringResource(R.string.cl_sign_start_complete_msg)
        else ApplicationDelegate.getStringResource(R.string.cl_sign_failed_msg)
        val builder = context?.let { MaterialAlertDialogBuilder(it) }
        builder!!.setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.Close, null)
                .setPositiveButton(R.string.OK) { _, _ -> onSubmitConfirmed() }
        builder.show()
    }

    /**
     * The signer id goes on the intent here and also into the fragment args in createSignerIntent;
     * the launcher callback reads signer_id back from the result data to know which row to fill.
     */
    override fun onSigneeSelected(signer: SignatureRequest) {
        val intent = createSignerIntent(signer)
        intent.putExtra("signer_id", signer.id)
        activityResultLauncher.launch(intent)
    }

    private fun onSubmitConfirmed() {
        presenter.startSigning(mOrgBinderId, mDstBinderId, mSignatureFileId, mAdapter.signees, mSignatureFile.name, mESignViewModel.isFlowMode)
    }

    /**
     * Finishes the host activity when there is one; with no host, nothing happens.
     */
    override fun closeScreen() {
        hostActivity?.apply {
            finish() // finish esign page
        }
    }

    override fun handleBackPressed(): Boolean {
        return true
    }

    /**
     * The view model's flow and stepLabel receive the file id and the original binder id, and a
     * fresh Board for the destination id becomes the target binder.
     */
    override fun onSignatureFileLoaded(file: SignDocument) {
        mESignViewModel.signatureFile = SignatureFile().apply { setObjectId(file.objectId); setId(file.id) }
        mESignViewModel.flow = mSignatureFileId
        mESignViewModel.stepLabel = mOrgBinderId
        val board = Board(mDstBinderId)
        mESignViewModel.targetBinder = board
        // Title, description and expiration are copied only on the first load, so a later load
        // keeps whatever the view model already holds.
        if (mESignViewModel.firstLoad) {
            mESignViewModel.firstLoad = false
            mESignViewModel.actionConfig.title = file.name
            mESignViewModel.actionConfig.description = file.description
            // A due date of zero leaves the expiration untouched. In action or flow mode the due
            // date is used as it is; otherwise it is added to the current time and passed to
            // TimeUtils.startOfDay.
            if (file.getDueDate() != 0L) {
                mESignViewModel.actionConfig.expirationDate = if (mESignViewModel.isActionMode || mESignViewModel.isFlowMode) {
                    file.getDueDate()
                } else {
                    TimeUtils.startOfDay(System.currentTimeMillis() + file.getDueDate())
                }
            }
        }
        // NewESignFragment is added on top of this one in R.id.container and put on the back
        // stack, so going back returns here.
        parentFragmentManager.beginTransaction().add(R.id.container, NewESignFragment.newInstance(mDstBinderId), "new_Esign")
                .addToBackStack(null)
                .commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cl_fragment_select_signer_with_date_picker, container, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results with RESULT_OK and request code 142 are handled; all others are ignored
        // after the super call.
        if (resultCode == Activity.RESULT_OK && requestCode == 142) {
            // typed getter on Android 13 and later
            val parcelable: Parcelable? = if (data == null) {
                null
            } else if (Build.VERSION.SDK_INT >= 33) {
                data.getParcelableExtra(BinderMemberVO.NAME, Parcelable::class.java)
            } else {
                data.getParcelableExtra<Parcelable>(BinderMemberVO.NAME)
            }
            // The member arrives wrapped by Parceler and is unwrapped before use; the row is
            // updated only when a signer_id extra names it.
            val binderMemberVO: BinderMemberVO = Parcels.unwrap<BinderMemberVO>(parcelable)
            val signerId: String? = data?.getStringExtra("signer_id")
            if (signerId != null) {
                val member = binderMemberVO.toBinderMember()
                mAdapter.assignMember(signerId, member)
            }
        }
    }

    /**
     * Targets MXStackActivity and names AssigneePickerFragment as its primary fragment. The nested
     * args carry the current signer's user id (null when none), the wrapped destination binder and
     * the signer id.
     */
    private fun createSignerIntent(signee: SignatureRequest): Intent {
        val board = mDstBinder
        val intent = Intent(hostActivity, MXStackActivity::class.java)
        intent.putExtra(
                "primary_fragment_clazz",
                AssigneePickerFragment::class.java.name
        )
        val args = Bundle()
        args.putInt("invite_type", 28)
        args.putBoolean("is_create_edit", true)
        val user = signee.nextSigner
        args.putString("current_assignee_user_id", user?.userId)
        args.putParcelable(
                "BinderObjectVO",
                Parcels.wrap(BinderObjectVO.from(board))
        )
        args.putString("signer_id", signee.id)

        intent.putExtra("primary_fragment_args", args)
        return intent
    }

    /**
     * Registered as a property initializer because the Activity Result API needs registration
     * before the fragment is created.
     */
    private val activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result != null && result.resultCode == Activity.RESULT_OK && result.data != null) {
            val data: Intent = result.data!!
            val isBoardMember: Boolean = data.getBooleanExtra("is_board_member", false)
            val isTeamBoardMember: Boolean = data.getBooleanExtra("is_team_board_member", false)
            // typed getter on Android 13 and later
            val contactInfos: List<ContactInfo<*>>? = if (Build.VERSION.SDK_INT >= 33) {
                data.getParcelableArrayListExtra("contacts", ContactInfo::class.java)
            } else {
                data.getParcelableArrayListExtra<ContactInfo<*>>("contacts")
            }
            // Only the first returned contact is used; a missing or empty list gives a null
            // contact.
            val contact = if (contactInfos.isNullOrEmpty()) {
                null
            } else {
                contactInfos.first().user
            }
            // Access is checked only for non-user-type binders; the signer is applied only when
            // the check succeeds, and an error is shown in an operation-failed alert instead.
            if (!mDstBinder.isUserType && contact != null) {
                BinderActionUtil.checkAssigneeAccess(requireActivity(), contact, object : ResultListener<Boolean> {
                    override fun onSuccess(response: Boolean?) {
                        applySignerResult(contact, result, isBoardMember, isTeamBoardMember)
                    }

                    override fun onError2(errCode: Int, errorMessage: String?) {
                        // The assignment error is shown on its own; the signer stays unassigned.
                        context?.let { AndroidUtils.showOperationFailedAlert(it, null) }
                    }
                })
            } else {
                applySignerResult(contact, result, isBoardMember, isTeamBoardMember)
            }
        }
    }

    /**
     * If another request already has a signer with the same user id, the contact is assigned
     * directly. Otherwise a contact who is not a board member triggers a confirmation dialog
     * before assignment. A board member is assigned at once, and a team board member first gets a
     * status alert that reflects the contact's restricted flag.
     */
    private fun applySignerResult(contact: UserProfile?, result: ActivityResult, isBoardMember: Boolean, isTeamBoardMember: Boolean) {
        val signee = mAdapter.signees
        // skip confirmation if exists signee has this contact
        var exist = false
        val itr = signee.iterator()
        while (itr.hasNext()) {
            val request = itr.next()
            val nextSigner = request.nextSigner
            if (nextSigner != null && nextSigner.userId == contact?.userId) {
                exist = true
                break
            }
        }
        if (exist) {
            val data = result.data
            if (data != null) {
                val signerID = data.getStringExtra("signer_id")
                if (signerID != null) {
                    mAdapter.assignMember(signerID, contact!!)
                }
            }
        } else {
            if (!isBoardMember) {
                // Prompt user to add to the binder
                AndroidUtils.showDeleteConfirmDialog(requireContext(),
                        DialogInterface.OnClickListener { _, _ -> onSignerDialogConfirmed(result, contact) })
            } else {
                if (isTeamBoardMember) {
                    AndroidUtils.showStatusAlert(requireContext(), contact?.isRestricted ?: false)
                }
                val data = result.data
                if (data != null) {
                    val signerID = data.getStringExtra("signer_id")
                    if (signerID != null) {
                        mAdapter.assignMember(signerID, contact!!)
                    }
                }
            }
        }
    }

    /**
     * Runs only from the dialog's confirm button and assigns the contact to the row named by the
     * result's signer_id.
     */
    private fun onSignerDialogConfirmed(result: ActivityResult, contact: UserProfile?) {
        val data = result.data
        if (data != null) {
            val signerID = data.getStringExtra("signer_id")
            if (signerID != null) {
                mAdapter.assignMember(signerID, contact!!)
            }
        }
    }

    companion object {
        /**
         * The arguments are copied into a new Bundle, so later changes to the caller's bundle do
         * not reach the fragment.
         */
        fun newInstance(args: Bundle?): SelectSignerFragment {
            val f = SelectSignerFragment()
            val savedArgs = Bundle()
            savedArgs.putAll(args)
            f.arguments = savedArgs
            return f
        }
    }
}
