/*
 * Presents a form for leaving a message (topic, name, email and description, plus optional file
 * attachments) and hands it to the presenter together with a channel id. Every text change
 * re-checks the form and enables or disables a custom Send button in the toolbar. Pressing Send
 * swaps in a progress view, locks the form and calls the presenter. The presenter then reports
 * back through callbacks: success finishes the activity, a confirmation request re-submits, and
 * errors or cancellation restore the button and unlock the form. Attachments come from
 * ShareFileHelper callbacks into the adapter, and their paths or URIs are saved into the instance
 * state so a recreated view can rebuild the list.
 */
package app.attachment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.FileSizeUtils
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log

import app.attach.ShareFileHelper
import app.chat.live.MepClientDelegate
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.meetings.model.BusEvent
import app.files.FileInfo
import app.kit.ApplicationDelegate
import app.media.ImageProcessor
import app.meet.config.MeetFeatureConfig
import app.meet3.MyProfileInteractorImpl
import app.chat3.Chat
import app.model.Board
import app.model.Folder
import app.model.UserProfile
import app.res.MepClient
import com.talmelor.pestdaily.R
import app.resource.AttachmentResource
import app.resource.TodoCreatedResult
import app.sync.SessionManager
import util.StringUtils
import app.ui.base.PresenterFragment
import app.util4.ActorNameUtils
import app.util4.TextValidator

/**
 * Acts as the presenter's view, as the text watcher for all four fields, as the click listener for
 * the fields and attachment controls, and as the listener and callback target of its
 * ShareFileHelper.
 */
class LeaveMessageFragment : PresenterFragment<AttachmentListener>(), TextWatcher, ShareFileHelper.ShareFileDialogListener, ShareFileHelper.ShareFileCallback, View.OnClickListener, AttachmentActions {

    // Form fields
    lateinit var mMessageTopic: TextInputEditText
    lateinit var mMessageName: TextInputEditText
    private lateinit var mMessageEmail: TextInputEditText
    lateinit var mMessageDescription: TextInputEditText

    // Attachments
    private lateinit var mAddFileLayout: LinearLayout
    private lateinit var mCloseButton: ImageView
    lateinit var mCloseLayout: ConstraintLayout
    lateinit var mAddAttachment: MaterialButton
    lateinit var mMessageAttachmentList: RecyclerView
    /**
     * Holds the attachments chosen so far; its files list is what gets submitted and what
     * onSaveInstanceState writes out.
     */
    lateinit var mAdapter: AttachmentAdapter

    /**
     * Filled from the current user in onViewCreated and used only to prefill the name and email
     * fields.
     */
    lateinit var me: UserProfile
    lateinit var mShareHelper: ShareFileHelper
    /**
     * Read from the "channelId" argument in onCreate, with 0 when the argument is absent, and
     * passed unchanged to every submit.
     */
    private var channelId: Long = 0L
    lateinit var mToolbar: Toolbar
    /**
     * Assigned only in onCreateOptionsMenu, which can run after the text watchers fire, so every
     * access through setSendEnabled checks isInitialized first.
     */
    lateinit var mSend: MenuItem

    private lateinit var mMessageTopicLayout: TextInputLayout
    lateinit var mMessageNameLayout: TextInputLayout
    private lateinit var mMessageEmailLayout: TextInputLayout
    lateinit var mMessageDescriptionLayout: TextInputLayout

    /**
     * Used by every presenter callback that ends a submit without success, so the progress view
     * gives way to a live Send button and the fields become editable again.
     */
    private fun resetSendState() {
        showSendButton()
        setFormEnabled(true)
    }

    /**
     * A custom button is used as the Send item's action view, so its clicks are routed to
     * onOptionsItemSelected. Its enabled state starts from the current form validity.
     */
    private fun showSendButton() {
        val menuButton = MenuButton(requireContext())
        menuButton.setText(getString(R.string.Send))
        menuButton.setOnClickListener { onOptionsItemSelected(mSend) }
        mSend.actionView = menuButton
        // The fields are prefilled before the menu exists, so validity has to be evaluated here
        // rather than waiting for the next text change.
        setSendEnabled(isFormValid())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_leave_message, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // A missing argument gives 0 rather than failing; requireArguments itself still throws if
        // no arguments bundle was set.
        channelId = requireArguments().getLong("channelId", 0L)

        // This fragment is both the dialog listener and the result callback; the helper is
        // released in onDestroy, not in onDestroyView.
        mShareHelper = ShareFileHelper(this, permissionHelper, this, this)
        mShareHelper.currentBinderId = null
        // The presenter outlives the view: it is created here, attached in onViewCreated and
        // detached in onDestroyView, so a recreated view reattaches to the same instance.
        presenter = CreatePresenter()
        presenter!!.bindModel(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        mShareHelper.unregister()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter!!.detachView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mToolbar = view.findViewById(R.id.toolbar)

        setupToolbar()

        me = MyProfileInteractorImpl.getInstance().currentUser

        mMessageTopicLayout = view.findViewById(R.id.ti_message_topic)
        mMessageNameLayout = view.findViewById(R.id.ti_message_name)
        mMessageEmailLayout = view.findViewById(R.id.ti_message_email)
        mMessageDescriptionLayout = view.findViewById(R.id.ti_message_desc)

        mMessageTopic = view.findViewById(R.id.et_message_topic)
        mMessageTopic.setOnClickListener(this)
        mMessageTopic.addTextChangedListener(this)
        mMessageTopic.setOnClickListener(this)


        mMessageName = view.findViewById(R.id.et_message_name)
        mMessageName.setOnClickListener(this)
        mMessageName.addTextChangedListener(this)
        // setText fires afterTextChanged, which reaches setSendEnabled before mSend exists; the
        // isInitialized guard there makes this harmless.
        mMessageName.setText(ActorNameUtils.getNameOrEmpty(me))


        mMessageEmail = view.findViewById(R.id.et_message_email)
        mMessageEmail.setOnClickListener(this)
        mMessageEmail.addTextChangedListener(this)

        // Falls back to the profile's display email when the primary email is empty.
        mMessageEmail.setText(if (TextUtils.isEmpty(me.email)) me.displayEmail else me.email)

        mMessageDescription = view.findViewById(R.id.et_message_desc)
        mMessageDescription.setOnClickListener(this)
        mMessageDescription.addTextChangedListener(this)

        // Attachments
        mAddFileLayout = view.findViewById(R.id.layout_chat_buttons)
        mCloseButton = view.findViewById(R.id.message_close_add_file)
        mCloseButton.setOnClickListener(this)

        mCloseLayout = view.findViewById(R.id.close_layout)

        mAddAttachment = view.findViewById(R.id.message_add_attachment_button)
        // The add-attachment button is shown only when the session is logged in and the feature
        // config allows adding files; otherwise it is removed from the layout.
        if (SessionManager.getInstance().messageCache.userSession.isLoggedIn && MeetFeatureConfig.canAddFile()) {
            mAddAttachment.visibility = View.VISIBLE
        } else {
            mAddAttachment.visibility = View.GONE
        }

        mAddAttachment.setOnClickListener(this)

        mMessageAttachmentList = view.findViewById(R.id.message_attachment_recyclerview)
        mMessageAttachmentList.layoutManager = LinearLayoutManager(context)
        mAdapter = AttachmentAdapter()
        mMessageAttachmentList.adapter = mAdapter
        savedInstanceState?.getStringArrayList("paths")?.forEach { p ->
            val uri = Uri.parse(p)
            mAdapter.addFile(if (uri.scheme != null) FileInfo.fromUri(context, uri) else FileInfo.fromPath(p))
        }

        // Reconnects any file selector that the child fragment manager kept across recreation.
        mShareHelper.restoreSelector(childFragmentManager)

        presenter!!.attachView(this)

    }

    private fun setupToolbar() {
        if (activity != null) {
            val activity = activity as AppCompatActivity
            activity.setSupportActionBar(mToolbar)
            // Non-null here because setSupportActionBar was just called with the toolbar.
            val actionBar = activity.supportActionBar!!
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_leave_message, menu)
        mSend = menu.findItem(R.id.menu_leave_message_send)
        showSendButton()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                activity?.finish()
                return true
            }

            R.id.menu_leave_message_send -> {
                // Replacing the button with a progress layout removes the clickable Send view, so
                // it cannot be pressed twice while the submit runs.
                mSend.setActionView(R.layout.menu_item_progress)
                setFormEnabled(false)
                val topicText = mMessageTopic.text.toString()
                val nameText = mMessageName.text.toString()
                val emailText = mMessageEmail.text.toString()
                val descriptionText = mMessageDescription.text.toString()
                // The fields are read at the moment Send is pressed; later edits are blocked
                // because setFormEnabled(false) ran just before.
                presenter!!.onSubmit(topicText, nameText, emailText, descriptionText, mAdapter.files, channelId)
            }

            else -> {}
        }

        // The send branch also falls through to the superclass call, and its return value becomes
        // the result.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Resets the form, then lets the shared handler turn the code and message into user feedback.
     */
    override fun onResult(i: Int, str: String?) {
        resetSendState()
        AndroidUtils.handleErrorCode(context, i, str)
    }

    /**
     * Despite its name, the flag only chooses the dialog wording (attachment or plain message).
     * Continue resubmits with the current field values exactly as the Send path does, and Cancel
     * leaves the form reset.
     */
    override fun setLoading(loading: Boolean) {
        resetSendState()
        showSendConfirmDialog(object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                mSend.setActionView(R.layout.menu_item_progress)
                setFormEnabled(false)
                val topicText = mMessageTopic.text.toString()
                val nameText = mMessageName.text.toString()
                val emailText = mMessageEmail.text.toString()
                val descriptionText = mMessageDescription.text.toString()
                presenter!!.onSubmit(topicText, nameText, emailText, descriptionText, mAdapter.files, channelId)
            }
        }, loading)
    }

    private fun showSendConfirmDialog(onClickListener: DialogInterface.OnClickListener, isAttachFile: Boolean) {
        val title: String = if (isAttachFile) {
            ApplicationDelegate.getStringResource(R.string.attachment_confirm_title)
        } else {
            ApplicationDelegate.getStringResource(R.string.leave_message_confirm_title)
        }
        val msg: String = if (isAttachFile) {
            ApplicationDelegate.getStringResource(R.string.attachment_confirm_message)
        } else {
            ApplicationDelegate.getStringResource(R.string.leave_message_confirm_message)
        }
        // The dialog is built on the current context; the negative button has no listener, so it
        // only dismisses.
        val builder = context?.let { MaterialAlertDialogBuilder(it) }
        builder!!.setTitle(title)
            .setMessage(msg)
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Continue, onClickListener)
        builder.show()
    }


    /**
     * The success path: notify an external chat listener if one is registered, broadcast the bus
     * event, then close the host activity.
     */
    override fun onAttach2(result: AttachmentResource) {
        // Pass the result to the client delegate's listener, if one is set
        val delegate = MepClient.getClientDelegate() as MepClientDelegate
        val listener = delegate.chatContentListener

        if (listener != null) {
            Log.d(TAG, "showLeaveMessageSuccess: callback to third-party app, payload={}", result)
            // The listener takes the chat the message went into: the board the submit created.
            listener.onEvent(null, Chat(Board((result as TodoCreatedResult).boardId)))
        }

        // Posted on the default EventBus so other subscribers can react to a completed message;
        // the number is used as given.
        val be = BusEvent(214)
        org.greenrobot.eventbus.EventBus.getDefault().post(be)
        activity?.finish()
    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        setSendEnabled(isFormValid())
    }

    /**
     * Reports a generic send failure after unlocking the form; dismissing the dialog does nothing
     * further.
     */
    override fun onRetry() {
        resetSendState()
        MXAlertDialog.showMessage(context, getString(R.string.leave_message_failed)) {

        }
    }

    override fun onFinish() {
        resetSendState()
        // The configured maximum is formatted for display and inserted into the size-limit
        // message.
        val maxFileSize = FileSizeUtils.formatFileSize(MeetFeatureConfig.getStateHolder().maxFileSize)
        MXAlertDialog.showMessage(context, getString(R.string.file_size_exceeds_limit, maxFileSize)) { }
    }

    override fun onCancel() {
        resetSendState()
    }

    override fun hideProgress() {
        resetSendState()
    }

    private fun setSendEnabled(enable: Boolean) {
        // Text changes can arrive before the options menu has been created
        if (::mSend.isInitialized) {
            // Only the current action view is toggled, so while the progress layout is shown this
            // has no effect on a Send button.
            mSend.actionView?.isEnabled = enable
        }
    }

    private fun isFormValid(): Boolean {
        return !TextUtils.isEmpty(
            mMessageTopic.text?.let { StringUtils.trim(it) }
        ) && !TextUtils.isEmpty(
            mMessageName.text?.let { StringUtils.trim(it) }
        ) && !TextUtils.isEmpty(
            mMessageEmail.text?.let { StringUtils.trim(it) }
        ) && TextValidator.isEmail(
            mMessageEmail.text?.let {
                StringUtils.trim(it)
            }.toString()
        ) && !TextUtils.isEmpty(
            mMessageDescription.text?.let { StringUtils.trim(it) }
        )
    }

    private fun setFormEnabled(enable: Boolean) {
        mMessageTopicLayout.isEnabled = enable
        mMessageNameLayout.isEnabled = enable
        mMessageEmailLayout.isEnabled = enable
        mMessageDescriptionLayout.isEnabled = enable

        mAddAttachment.isEnabled = enable
        // While a submit is in progress, attachments cannot be removed, so the list sent to the
        // presenter matches what is shown.
        mAdapter.deletable = enable

        if (enable) {
            mMessageAttachmentList.alpha = 1f
        } else {
            // Half opacity marks the attachment list as locked together with the fields.
            mMessageAttachmentList.alpha = .5f
        }
    }

    override fun showAddFileLayout() {
        mAddFileLayout.visibility = View.VISIBLE
        mCloseLayout.visibility = View.VISIBLE
    }

    override fun hideAddFileLayout() {
        mAddFileLayout.visibility = View.GONE
        mCloseLayout.visibility = View.GONE
    }

    /**
     * This and the next callbacks add the selector's results to the adapter; empty path strings
     * are skipped, so an empty list or a list of empty strings adds nothing.
     */
    override fun onFilesSelected(folder: Folder?, paths: List<String>) {
        val result: MutableList<FileInfo> = ArrayList()
        for (fp in paths) {
            if (!TextUtils.isEmpty(fp)) {
                result.add(FileInfo.fromPath(fp))
            }
        }
        mAdapter.addFiles(result)
    }

    override fun onImagesProcessed(imageInfos: List<ImageProcessor.ImageInfo>) {
        val result: MutableList<FileInfo> = ArrayList()
        for (bitmapInfo in imageInfos) {
            if (!TextUtils.isEmpty(bitmapInfo.path)) {
                result.add(FileInfo.fromPath(bitmapInfo.path))
            }
        }
        mAdapter.addFiles(result)
    }

    override fun onPathsChosen(sourceFolder: Folder?, paths: List<String>, isInfoRequests: Boolean) {
        val result: MutableList<FileInfo> = ArrayList()
        for (fp in paths) {
            if (!TextUtils.isEmpty(fp)) {
                result.add(FileInfo.fromPath(fp))
            }
        }
        mAdapter.addFiles(result)
    }

    override fun onVideoPicked(videoInfo: ImageProcessor.VideoInfo?) {
        // Converted with the fragment's context; a null videoInfo passes a null URI to fromUri.
        val result = FileInfo.fromUri(context, videoInfo?.uri)
        mAdapter.addFile(result)
    }

    /**
     * Unlike the path callbacks, every URI is added without a filter.
     */
    override fun onUrisChosen(sourceFolder: Folder?, uris: List<Uri>, isInfoRequests: Boolean) {
        val result: MutableList<FileInfo> = ArrayList()
        for (uri in uris) {
            val file = FileInfo.fromUri(context, uri)
            result.add(file)
        }
        mAdapter.addFiles(result)
    }

    override fun onClick(view: View?) {
        // A null view maps to id 0, which matches no branch, so the click is ignored.
        val id: Int = view?.id ?: 0
        if (id == R.id.message_add_attachment_button) {
            UiUtils.hideKeyboard(activity)
            mShareHelper.showFileSelector(childFragmentManager, null, "LEAVE_MESSAGE")
            // After the selector is shown, the close control is visible only if the add-file
            // layout is visible at this moment.
            mCloseLayout.visibility = if (mAddFileLayout.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        } else if (id == R.id.message_close_add_file || id == R.id.et_message_topic || id == R.id.et_message_name || id == R.id.et_message_email || id == R.id.et_message_desc) {
            mShareHelper.dismissSelector()
            mCloseLayout.visibility = View.GONE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val paths = ArrayList<String>()
        // A file path takes precedence over a URI; entries with neither are left out of the saved
        // list.
        for (info in mAdapter.files) {
            if (info.path != null) {
                paths.add(info.path)
            } else if (info.uri != null) {
                paths.add(info.uri.toString())
            }
        }
        outState.putStringArrayList("paths", paths)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are forwarded, so cancelled picks never reach the share helper.
        if (resultCode != Activity.RESULT_OK) return
        mShareHelper.onActivityResult(requestCode, resultCode, data)
    }
    companion object {
        private const val TAG = "LeaveMessageFragment"
    }
}
