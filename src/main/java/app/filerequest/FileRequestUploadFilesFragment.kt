/*
 * Runs the upload step of a file request: it reads a transaction from the fragment arguments,
 * shows its attachments through an adapter backed by an activity-scoped view model, and lets the
 * user add files and then submit. Submitting calls the view model's submitStep, and the result
 * comes back through commitStateLiveData, which either finishes the activity or gives the controls
 * back. Between onViewCreated and onDestroyView the fragment is registered on the default
 * EventBus. It reacts to three event codes only when the event's data matches its own transaction
 * or step. The fragment must be created with a BinderTransactionVO argument, since onViewCreated
 * relies on the transaction set in onCreate.
 */
package app.filerequest

import android.content.DialogInterface
import android.os.Build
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
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.actionobject.ActionObjectSubscriber
import app.meetings.model.BusEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.files.FileInfo
import app.model.BinderTransaction
import app.model.Board
import app.model.WorkflowStep
import org.parceler.Parcels
import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.util4.BinderActionUtil
import com.belrazo.binder.ui.action.ActionFileAdapter
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.action.CommitStatus
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log

class FileRequestUploadFilesFragment : BaseActionFragment<FileRequestViewModel>() {

    override fun getRequestFrom(): String = "FILE_REQUEST_ADD_FILE"
    override fun getIconRes(): Int = DrawableResources.ic_file_request
    override fun getTitle(): String = ""

    private lateinit var mToolbar: Toolbar
    private lateinit var mDesTv: TextView
    private lateinit var mActionBtn: Button

    /**
     * Set only in onCreate, and only when the BinderTransactionVO argument is present; as a
     * lateinit, reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var mBinderTransaction: BinderTransaction

    /**
     * Created and subscribed to the transaction in onViewCreated and cleaned up in onDestroyView,
     * so it is null before the first view exists.
     */
    private var uploadHelper: ActionObjectSubscriber? = null

    /**
     * Scoped to the activity, so other fragments of the same activity that ask for this class get
     * this instance and its upload map, template and flags.
     */
    override fun createViewModel(): FileRequestViewModel =
        ViewModelProvider(requireActivity())[FileRequestViewModel::class.java]

    private fun showExitConfirmation() {
        // True when the transaction belongs to a workflow step; the alert receives this, and its
        // confirm path goes to onExitConfirmed.
        val hasStep = mBinderTransaction.workflowStep != null
        val message = getString(StringRes.File_Request)
        BinderActionUtil.showConfirmAlert(
            requireContext(),
            hasStep,
            message
        ) { dialog, which ->
            onExitConfirmed(dialog, which)
        }
    }

    override fun refreshNextButton() {
        // Submit is enabled only while at least one file is in uploadedFilesMap; a null or empty
        // map disables it.
        setNextMenuEnabled(
            !viewModel.uploadedFilesMap.isNullOrEmpty()
        )
    }

    override fun submitAction() {
        // Reached from the toolbar Submit button; while any file is unfinished, only an alert is
        // shown and nothing is submitted.
        if (viewModel.hasUnfinishedFiles()) {
            showUnfinishedFilesAlert()
        } else {
            // Locks the add button and the adapter's upload flag before submitting; the FAILED
            // branch of onCommitStateChanged undoes both.
            mActionBtn.isEnabled = false
            viewModel.canUpload = false
            // Rebinds every row so the adapter picks up canUpload being false.
            attachmentsAdapter.notifyDataSetChanged()
            viewModel.submitStep()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this key mBinderTransaction stays uninitialized.
        if (requireArguments().containsKey("BinderTransactionVO")) {
            val objectParcel = requireArguments().let {
                // API 33 added the typed getParcelable overload; older releases fall back to the
                // untyped call with a safe cast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable("BinderTransactionVO", Parcelable::class.java)
                } else {
                    it.getParcelable("BinderTransactionVO") as? Parcelable
                }
            }
            // Parcels.unwrap restores the value object, which is then converted to the model type
            // that the rest of the fragment uses.
            mBinderTransaction =
                Parcels.unwrap<BinderTransactionVO>(objectParcel).toBinderTransaction()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // When the base class provides nextMenuItem, its action view is replaced with a MenuButton
        // labeled Submit that routes clicks to submitAction.
        nextMenuItem?.let { item ->
            val itemView = MenuButton(requireContext())
            itemView.setText(getString(StringRes.Submit))
            itemView.setOnClickListener {
                onSubmitMenuClicked(it)
            }
            item.actionView = itemView
        }
        // Applies the current enabled state now that the menu item exists.
        refreshNextButton()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.fragment_file_request_upload_files, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Matches the register call in onViewCreated, so bus events arrive only while a view
        // exists.
        EventBus.getDefault().unregister(this)
        uploadHelper?.cleanup()
    }

    override fun onFileClicked(fileInfo: FileInfo) {
        val filesMap = viewModel.uploadedFilesMap
        // Looked up by the file's uuid; a file with no entry in the map is ignored, so the click
        // does nothing.
        val binder = filesMap[fileInfo.uuid]
        binder?.let {
            // A bare Board carrying only the entry's id serves as the parent for the attachments
            // page.
            val parent = Board()
            parent.id = it.id
            Navigator.navigateToAttachmentsPageView(
                activity,
                parent,
                viewModel.template,
                binder,
                null,
                true,
                true,
                false,
                false,
                true
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up finishes the whole activity rather than only this fragment, and the item still
            // goes on to the base handler.
            requireActivity().finish()
        }
        return super.onOptionsItemSelected(item)
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // only events about this screen's transaction or its step are handled
        when (event.code) {
            // For each handled code, the confirm path of the alert shown posts code 222 and then
            // finishes the activity; the 227 case does this through onSubmitSuccess.
            223 -> {
                val target = event.data as BinderTransaction
                if (target == mBinderTransaction) {
                    BinderActionUtil.showRemoveStepAlert(requireContext(), StringRes.File_Request) {
                        EventBus.getDefault().post(BusEvent(222))
                        requireActivity().finish()
                    }
                }
            }
            224 -> {
                val target = event.data as WorkflowStep
                if (target == mBinderTransaction.workflowStep) {
                    BinderActionUtil.showCancelAlert(requireContext()) {
                        EventBus.getDefault().post(BusEvent(222))
                        requireActivity().finish()
                    }
                }
            }
            227 -> {
                val target = event.data as BinderTransaction
                if (target == mBinderTransaction) {
                    onSubmitSuccess()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mToolbar = view.findViewById(IdRes.toolbar)
        val activity = activity as AppCompatActivity?
        if (activity != null) {
            activity.setSupportActionBar(mToolbar)
            // The options menu is turned on only when the activity has a support action bar.
            activity.supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(true)
                it.setTitle(getString(StringRes.upload_files_title))
                setHasOptionsMenu(true)
            }
        }
        // Registered here, before the view model and the list are set up.
        EventBus.getDefault().register(this)
        initViewModel()

        // Set before the adapter is built and before attachments are loaded.
        viewModel.template = mBinderTransaction

        mDesTv = view.findViewById(IdRes.tv_description)
        mActionBtn = view.findViewById(IdRes.tv_add_file)

        attachmentsRecycler = view.findViewById(IdRes.rv_attachments)
        attachmentsRecycler.layoutManager = LinearLayoutManager(requireContext())
        attachmentsAdapter = ActionFileAdapter(requireContext(), viewModel, true, this)
        attachmentsRecycler.adapter = attachmentsAdapter

        addFileGroup = view.findViewById(IdRes.add_file_group)
        // The add-file group starts hidden.
        addFileGroup.visibility = View.GONE

        val addButton = view.findViewById<Button>(IdRes.btn_add_file)
        addButton.setOnClickListener { onAddFileClicked(it) }

        // The bottom button goes through onSubmitClicked, which opens the file selector; it does
        // not submit.
        mActionBtn.setOnClickListener { onSubmitClicked(activity, it) }

        // A null or empty subtitle hides the description.
        mDesTv.visibility =
            if (TextUtils.isEmpty(mBinderTransaction.subTitle)) View.GONE else View.VISIBLE
        mDesTv.text = mBinderTransaction.subTitle

        viewModel.loadAttachments()

        // The observer is tied to the view lifecycle, so it stops when the view is destroyed.
        viewModel.commitStateLiveData.observe(viewLifecycleOwner) {
            onCommitStateChanged(it)
        }
        createFileSelector()

        uploadHelper = ActionObjectSubscriber()
        uploadHelper!!.subscribe(mBinderTransaction)
    }

    private fun onSubmitMenuClicked(view: View) {
        submitAction()
    }

    private fun onAddFileClicked(view: View) {
        toggleFileSelector()
    }

    private fun onSubmitClicked(activity: AppCompatActivity?, view: View) {
        // The upload limit is checked first, then whether the temp binder has an id; the selector
        // opens only when both checks pass.
        if (viewModel.isUploadLimitReached()) {
            showMaxFilesAlert()
        } else {
            // A null or empty id means the temp binder is not ready; the Yes answer asks the view
            // model to create it again, and the selector is not opened on that path.
            if (TextUtils.isEmpty(viewModel.tempBinder.id)) {
                Log.w("FileRequestUploadFilesFragment", "onViewCreated: temp binder is not ready!")
                AndroidUtils.showYesNoAlert(
                    activity!!,
                    false,
                    { dialog: DialogInterface, _: Int ->
                        onBinderNotReadyRetry(dialog)
                    },
                    null
                )
            } else {
                toggleFileSelector()
            }
        }
    }

    private fun onCommitStateChanged(status: CommitStatus?) {
        status?.let {
            when (it) {
                CommitStatus.COMMITTING -> {
                    // While committing, a loading view replaces the Submit button.
                    nextMenuItem?.setActionView(LayoutRes.menu_action_loading)
                }

                CommitStatus.COMMITTED -> {
                    requireActivity().finish()
                }

                CommitStatus.FAILED -> {
                    // Clearing the action view also removes the MenuButton set in
                    // onCreateOptionsMenu, and the add button and upload flag are restored.
                    nextMenuItem?.actionView = null
                    mActionBtn.isEnabled = true
                    viewModel.canUpload = true
                    attachmentsAdapter.notifyDataSetChanged()
                }

                CommitStatus.FLOW_STEP_INVALID_STATUS -> {
                    // The user is asked before leaving; confirming posts code 222 and then
                    // finishes the activity.
                    showExitConfirmation()
                }

                else -> {}
            }
        }
    }

    private fun onExitConfirmed(dialog: DialogInterface?, which: Int) {
        EventBus.getDefault().post(BusEvent(222))
        requireActivity().finish()
    }

    private fun onBinderNotReadyRetry(dialog: DialogInterface?) {
        viewModel.createTempConversation()
    }

    private fun onSubmitSuccess() {
        // Code 222 is posted only when the alert's confirm path runs, and the activity finishes
        // after it.
        BinderActionUtil.showLeaveFlowAlert(requireContext()) {
            EventBus.getDefault().post(BusEvent(222))
            requireActivity().finish()
        }
    }
}
