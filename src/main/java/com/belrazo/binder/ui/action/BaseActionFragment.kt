/*
 * Drives the shared first screen for creating an action, where the user enters a name,
 * description, due date and attachments. Subclasses supply the view model, title, icon and request
 * source. onViewCreated first calls initViewModel, which builds the view model, starts its temp
 * conversation and subscribes to its LiveData streams; only then are the views wired to it.
 * Attachments start from the file selector child fragment, whose entry ids pass through a
 * permission request to a picker, camera or scanner; results reach the view model's upload
 * methods, and its LiveData then updates the attachments list and the Next button. Next copies the
 * inputs into viewModel.actionConfig and pushes ActionAssigneesFragment with the same view model.
 */
package com.belrazo.binder.ui.action

import com.talmelor.pestdaily.R
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import app.kit.ApplicationDelegate
import app.ui.base.BaseViewFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.scan.DocScanActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.FileSizeUtils
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log
import app.meet.config.MeetFeatureConfig
import app.util4.UserCapUtil
import app.boardlist.SelectBinderFragment
import app.files.FileInfo
import addfile.FileImportFragment
import addfile.FileImportOptionsFragment
import app.util4.CameraIntents
import app.util4.DateTimeUtils
import app.util4.FragmentUtil
import app.util4.PhotoPicker
import app.util4.MediaPicker
import app.util4.TextValidator
import app.binder.content.ContentLibraryListFragment
import app.model.BinderFile
import app.model.Board
import acknowledge.AdditionalOptionsFragment
import app.calendar.ui.DatePickerDialog
import app.media.ImageProcessor
import app.util5.TimeUtils
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * T is the concrete ActionViewModel that a subclass builds in createViewModel. The fragment is
 * also the TextWatcher for the name and description fields, the listener for the file selector's
 * entries and the click listener for attachment rows.
 */
abstract class BaseActionFragment<T : ActionViewModel<*>> : BaseViewFragment(),
    FileImportOptionsFragment.FileImportListener, TextWatcher,
    FileClickListener {

    private lateinit var titleView: TextView
    protected lateinit var typeIcon: ImageView

    /**
     * Holds the child selector that createFileSelector finds or creates. It stays null when
     * isAddFileAllowed returns false, because createFileSelector is then never called.
     */
    private var fileSelector: FileImportOptionsFragment? = null

    /**
     * Set in onCreateOptionsMenu and null until the menu exists. setNextMenuEnabled therefore has
     * to tolerate null. Subclasses can read it, but only this class assigns it.
     */
    protected var nextMenuItem: MenuItem? = null
        private set

    private lateinit var addFileButton: Button
    /**
     * Stored under "REQUEST_FROM" both in the file selector's arguments and in the content
     * library's arguments.
     */
    abstract fun getRequestFrom(): String

    /**
     * Assigned in initViewModel, which onViewCreated calls before any view setup reads it. Reading
     * it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: T

    /**
     * The id of this Board is set from the "dest_binder_id" argument, and the Board is handed to
     * viewModel.targetBinder in initViewModel.
     */
    private val binderSelection = Board()

    private val blackListEnabled = true

    /**
     * When this returns true, openConversationFiles adds a page_type_black_list to the picker's
     * arguments. Subclasses can override it to leave that list out.
     */
    open fun isBlackListEnabled(): Boolean {
        return blackListEnabled
    }

    /**
     * When this returns false, onViewCreated hides the add-file button and the attachments list
     * and creates no file selector. setAddFileButtonVisible also keeps the button hidden.
     */
    open fun isAddFileAllowed(): Boolean {
        return true
    }


    /**
     * Registered as a property initializer, so registration happens while the fragment is being
     * constructed. AndroidX requires registerForActivityResult to be called before the fragment is
     * created. The picked URIs, which may be empty, go to onFilesPicked.
     */
    private val filePickerLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments()
        ) { uris ->
            onFilesPicked(uris)
        }

    /**
     * Built in onViewCreated over the view model. The LiveData observers notify it by position in
     * viewModel.pendingFiles.
     */
    protected lateinit var attachmentsAdapter: ActionFileAdapter

    lateinit var dueDateInput: TextInputEditText

    protected lateinit var additionalOptionsButton: MaterialButton

    lateinit var attachmentsRecycler: RecyclerView

    /**
     * Its trimmed text decides whether Next is enabled. Subclasses can read it, but only this
     * class assigns it.
     */
    protected var nameInput: TextInputEditText? = null
        private set
    private var descriptionInput: TextInputEditText? = null

    protected lateinit var addFileGroup: Group
    /**
     * Records the last value passed to setAddFileButtonVisible.
     */
    private var addButtonVisible = true

    /**
     * Called from initViewModel, so it runs each time the view is created.
     */
    abstract fun createViewModel(): T

    abstract fun getTitle(): String

    abstract fun getIconRes(): Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // contentView is the BaseViewFragment field that submitAction later clears focus from.
        contentView = inflater.inflate(R.layout.fragment_new_action, container, false)
        return contentView
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    /**
     * Any edit to the name or the description re-evaluates whether Next is enabled.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        refreshNextButton()
    }

    override fun afterTextChanged(s: Editable?) {}

    /**
     * Copies the current field texts into actionConfig. submitAction calls this before checking
     * the binder or moving on, so the next screen sees the latest text.
     */
    open fun saveInputs() {
        viewModel.actionConfig.title = nameInput?.text.toString()
        viewModel.actionConfig.description = descriptionInput?.text.toString()
    }

    /**
     * Every id except 500 first toggles the selector panel, closing it when it is open, and then
     * dispatches. An id that matches no branch only toggles the panel. Id 500 leaves the panel as
     * it is and forwards args to openTemplates.
     */
    override fun onEntryActionSelected(
        listener: View.OnClickListener?,
        id: Int,
        view: View?,
        args: Bundle?
    ) {
        Log.d(TAG, "onFileEntryClick: id=$id")
        if (id != 500) {
            toggleFileSelector()
        }

        // File entry action ids reported by the file selector
        when (id) {
            370 -> showAddWebsiteDialog(null)
            11 -> {
                scanDoc()
            }
            300 -> pickPhotos()
            310 -> pickVideos()
            320 -> {
                takePhoto()
            }
            330 -> {
                takeVideo()
            }
            40 -> openLocalStorage()
            500 -> openTemplates(args)
            8 -> openContentLibrary()
            9 -> openConversationFiles()
        }
    }

    override fun onFileClicked(fileInfo: FileInfo) {
        // Looks up the uploaded BinderFile by the row's uuid. A file with no entry in the map
        // yields null, which is passed on to openAttachment unchanged.
        val file: BinderFile? = viewModel.uploadedFilesMap[fileInfo.uuid]
        FileItemViewHolder.openAttachment(requireContext(), file)
    }

    override fun setAddFileButtonVisible(tag: String?, show: Boolean) {
        Log.d(TAG, "showAddButton: show={}", show)
        addButtonVisible = show
        // The button is visible only when both show and isAddFileAllowed are true. For example,
        // show=true with isAddFileAllowed()=false gives GONE.
        val visibility = if (show && isAddFileAllowed()) View.VISIBLE else View.GONE
        addFileButton.visibility = visibility
    }

    open fun initViewModel() {
        Log.d(TAG, "initViewModel: ")

        viewModel = createViewModel()
        // The temp binder is made first; once it is up, the view model prepares the action in it.
        viewModel.createTempConversation()

        // getDestBinderId gives an empty string when the argument is missing.
        binderSelection.setId(getDestBinderId())
        viewModel.targetBinder = binderSelection
        // Each observer is bound to viewLifecycleOwner. It therefore stops at onDestroyView, and
        // initViewModel registers it again against the new view model on the next onViewCreated.
        viewModel.largeFileAlert.observe(viewLifecycleOwner) {
            onAlertEvent(it)
        }
        viewModel.uploadErrorLiveData.observe(viewLifecycleOwner) {
            onErrorEvent(it)
        }
        viewModel.limitReachedLiveData.observe(viewLifecycleOwner) {
            onErrorEvent2(it)
        }
        viewModel.addedFile.observe(viewLifecycleOwner) {
            onFileAdded(it)
        }
        viewModel.uploadedFileLiveData.observe(viewLifecycleOwner) {
            onFilesChanged(it)
        }
        viewModel.removedFileLiveData.observe(viewLifecycleOwner) {
            onFileRemoved(it)
        }
        viewModel.flowStateLiveData.observe(viewLifecycleOwner) {
            onStateChanged(it)
        }
        viewModel.expiryLiveData.observe(viewLifecycleOwner) {
            onCustomDueDateChanged(it)
        }
    }

    /**
     * A result other than RESULT_OK returns early, so neither the scan handler nor PhotoPicker
     * sees a cancelled result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")

        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // 2012 is the request code that onScanDocGranted passes with DocScanActivity. The scanned
        // file is uploaded only from the confirmBeforeAction callback.
        if (requestCode == 2012) {
            AndroidUtils.confirmBeforeAction(
                context,
                true,
                null,
                null
            ) { _, _ -> handleDocScanFile(data) }
        }

        // Every OK result, including the scan result, also reaches PhotoPicker, which reports
        // media back through handleMediaMessage.
        PhotoPicker.handleActivityResult(
            requireActivity(),
            { msg -> handleMediaMessage(msg) },
            requestCode,
            resultCode,
            data
        )
    }

    /**
     * The Next item's action view is replaced with a MenuButton, so taps go through
     * onNextMenuClicked. refreshNextButton then sets the initial enabled state, because the menu
     * can be created after text is already in the fields.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_next, menu)
        nextMenuItem = menu.findItem(R.id.mi_next)
        nextMenuItem?.let {
            val nextButton = MenuButton(requireContext())
            nextButton.setText(getString(R.string.Next))
            nextButton.setOnClickListener { onNextMenuClicked() }
            it.actionView = nextButton
        }
        refreshNextButton()

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroyView() {
        // Detaches the watcher so that the old view's fields no longer call refreshNextButton once
        // the view is gone.
        nameInput?.removeTextChangedListener(this)
        descriptionInput?.removeTextChangedListener(this)
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Selecting this item also calls submitAction. The method still returns the result of
            // super.
            R.id.mi_next -> {
                submitAction()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // initViewModel must run first, because the steps below read viewModel.
        initViewModel()

        titleView = view.findViewById(R.id.tv_action_title)
        titleView.text = getTitle()
        typeIcon = view.findViewById(R.id.iv_action_type)
        typeIcon.setImageResource(getIconRes())
        val nameInputLayout = view.findViewById<TextInputLayout>(R.id.til_name)
        nameInputLayout.hint = getString(R.string.Name) + "*"
        nameInput = view.findViewById(R.id.tie_name)
        // The listener is attached before setText, so a prefilled title triggers onTextChanged and
        // refreshNextButton.
        nameInput?.addTextChangedListener(this)
        // A title held by the view model is used once: it is copied into the field and then
        // cleared.
        if (!TextUtils.isEmpty(viewModel.actionTitle)) {
            nameInput?.setText(viewModel.actionTitle)
            viewModel.actionTitle = null
        }
        descriptionInput = view.findViewById(R.id.tie_description)
        // onAttachmentTouch returns false, so the field still receives every touch.
        descriptionInput?.setOnTouchListener { v, event ->
            onAttachmentTouch(
                v,
                event
            )
        }
        descriptionInput?.addTextChangedListener(this)
        // The description is used once in the same way: it is copied into the field and then
        // cleared.
        if (!TextUtils.isEmpty(viewModel.actionDescription)) {
            descriptionInput?.setText(viewModel.actionDescription)
            viewModel.actionDescription = null
        }
        addFileButton = view.findViewById(R.id.btn_add_file)
        addFileButton.setOnClickListener { onAddFileClick() }

        addFileGroup = view.findViewById(R.id.add_file_group)
        // The selector group starts hidden. toggleFileSelector shows or hides it later.
        addFileGroup.visibility = View.GONE
        view.findViewById<Button>(R.id.btn_pick).setOnClickListener { onFileSelectorButtonClick() }

        attachmentsRecycler = view.findViewById(R.id.rv_attachments)
        attachmentsRecycler.layoutManager = FixedLinearLayoutManager(requireContext())
        attachmentsAdapter = ActionFileAdapter(requireContext(), viewModel, true, this)
        attachmentsRecycler.adapter = attachmentsAdapter
        dueDateInput = view.findViewById(R.id.et_action_due_date)
        dueDateInput.setOnClickListener { onDueDateClick() }
        additionalOptionsButton = view.findViewById(R.id.additional_options)
        val executionTemplate = viewModel.currentWorkflow
        // The extra options button is shown only when currentWorkflow exists and has at least one
        // step.
        if (executionTemplate != null && executionTemplate.steps.isNotEmpty()) {
            additionalOptionsButton.visibility = View.VISIBLE
        } else {
            additionalOptionsButton.visibility = View.GONE
        }
        additionalOptionsButton.setOnClickListener { onAdditionalOptionsClick() }

        // Screens this fragment pushed onto the parent back stack are found by the tags used when
        // they were added. They receive the current view model, because initViewModel creates one
        // on every view creation.
        val fragmentManager = parentFragmentManager
        // update view model
        val fragment1 =
            fragmentManager.findFragmentByTag(ActionAssigneesFragment.TAG)
        if (fragment1 != null && fragment1 is ActionAssigneesFragment) {
            fragment1.viewModel = viewModel
        }
        val fragment2 =
            fragmentManager.findFragmentByTag(AssignByFragment.TAG_FRAGMENT_ASSIGN_BY)
        if (fragment2 != null && fragment2 is AssignByFragment) {
            fragment2.setViewModel(viewModel)
        }
        val fragment3 =
            fragmentManager.findFragmentByTag("fragment_additional_opts")
        if (fragment3 != null && fragment3 is AdditionalOptionsFragment) {
            fragment3.viewModel = viewModel
        }

        // The file selector is created only when adding files is allowed. Otherwise the add button
        // and the attachments list are hidden.
        if (isAddFileAllowed()) {
            createFileSelector()
        } else {
            addFileButton.visibility = View.GONE
            attachmentsRecycler.visibility = View.GONE
        }
    }

    /**
     * onAddFileClick shows this when viewModel.isUploadLimitReached() is true. The message string
     * is formatted with 50 for both of its arguments.
     */
    protected fun showMaxFilesAlert() {
        Log.d(TAG, "showMaxFilesLimitAlert: ")
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.action_max_files_alert_title)
            .setMessage(
                getString(
                    R.string.action_max_files_alert,
                    50,
                    50
                )
            )
            .setNegativeButton(R.string.Close, null)
            .show()
    }

    protected fun toggleFileSelector() {
        Log.d(TAG, "showOrHideFileSelector: ")
        if (addFileGroup.visibility == View.VISIBLE) {
            addFileGroup.visibility = View.GONE
        } else {
            addFileGroup.visibility = View.VISIBLE
        }
    }

    /**
     * submitAction shows this instead of moving on when viewModel.isBinderUnavailable is true.
     */
    protected fun showNoBinderAlert() {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        builder.setTitle(R.string.action_no_files_alert)
        builder.setMessage(R.string.message_no_binder)
        builder.setNegativeButton(R.string.Close, null)
        builder.show()
    }

    /** Files still uploading: the files alert alone, without the no-binder message. */
    protected fun showUnfinishedFilesAlert() {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        builder.setTitle(R.string.action_no_files_alert)
        builder.setNegativeButton(R.string.Close, null)
        builder.show()
    }

    /**
     * onStateChanged calls this on SUCCESS to fill the fields from actionConfig. With a commit
     * target, the expiration is shown as a relative interval. Otherwise a nonzero value is shown
     * as a numeric date with the year, and 0 leaves the due date field unchanged.
     */
    open fun loadDataFromTemplate() {
        Log.d(TAG, "loadDataFromTemplate: actionData=" + viewModel.actionConfig)
        nameInput?.setText(viewModel.actionConfig.title)
        descriptionInput?.setText(viewModel.actionConfig.description)
        if (viewModel.hasCommitTarget()) {
            updateTimeIntervalText()
        } else if (viewModel.actionConfig.expirationDate != 0L) {
            Log.d(TAG, "loadDataFromTemplate: show real timestamp")
            dueDateInput.setText(
                DateUtils.formatDateTime(
                    requireContext(),
                    viewModel.actionConfig.expirationDate,
                    DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_YEAR
                )
            )
        }
    }

    /**
     * Enables the MenuButton action view, not the MenuItem itself. It does nothing before
     * onCreateOptionsMenu has run.
     */
    open fun setNextMenuEnabled(enabled: Boolean) {
        Log.d(TAG, "updateNextMenu: enabled=$enabled")
        val nextMenuView = nextMenuItem?.actionView
        if (nextMenuView != null) {
            nextMenuView.isEnabled = enabled
        }
    }

    /**
     * Next is enabled only when the trimmed name is non-empty. For example, "  " trims to "" and
     * disables it. This is open, so subclasses can add conditions.
     */
    open fun refreshNextButton() {
        val name: CharSequence? = nameInput?.text?.let { it.trim() }
        val enabled = !TextUtils.isEmpty(name)
        setNextMenuEnabled(enabled)
    }

    /**
     * Applies the same trimmed-empty rule that refreshNextButton uses.
     */
    fun isNameEmpty(): Boolean {
        val name: CharSequence? = nameInput?.text?.let { it.trim() }
        return TextUtils.isEmpty(name)
    }

    /**
     * Clears focus and hides the keyboard, then saves the inputs. When the binder is unavailable
     * it shows an alert. Otherwise it pushes the assignees screen onto the back stack, so Back
     * returns here. The tag matches the lookup in onViewCreated.
     */
    open fun submitAction() {
        contentView?.clearFocus()
        // Hide soft keyboard if needed
        AndroidUtils.hideSoftKeyboard(requireContext(), nameInput)
        saveInputs()
        if (viewModel.isBinderUnavailable) {
            showNoBinderAlert()
        } else {
            parentFragmentManager.beginTransaction()
                .replace(
                    R.id.container,
                    ActionAssigneesFragment.create(viewModel),
                    ActionAssigneesFragment.TAG
                )
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Here expirationDate is treated as a duration and formatted by DateTimeUtils.formatDuration.
     * A value of 0 shows the set-due-date prompt instead.
     */
    open fun updateTimeIntervalText() {
        val daysInMillis = viewModel.actionConfig.expirationDate
        Log.d(TAG, "updateTimeInterval: daysInMillis=$daysInMillis")
        if (daysInMillis == 0L) {
            dueDateInput.setText(R.string.action_set_due_date)
            return
        }
        val daysAndHours = DateTimeUtils.formatDuration(context, daysInMillis)
        dueDateInput.setText(getString(R.string.action_time_interval_text, daysAndHours))
    }

    protected fun createFileSelector() {
        Log.d(TAG, "createFileSelector: ")
        // An existing selector in fl_file_selector is reused, for example one the child fragment
        // manager restored after recreation. This keeps a second one from being added.
        var fragment = FragmentUtil.findFragmentById(childFragmentManager, R.id.fl_file_selector)

        fileSelector = if (fragment is FileImportOptionsFragment) {
            fragment
        } else {
            null
        }
        // Only when none is found is a new selector made, with this fragment as its listener and
        // REQUEST_FROM in its arguments.
        if (fileSelector == null) {
            val args = Bundle()
            args.putString("REQUEST_FROM", getRequestFrom())
            fileSelector = FileImportOptionsFragment.newInstance(this, "", false, args)
            fragment = fileSelector as FileImportOptionsFragment
            FragmentUtil.addFragmentWithBundle(
                childFragmentManager, fragment, null,
                R.id.fl_file_selector
            )
        }
    }

    private fun getDestBinderId(): String {
        // Returns an empty string when there are no arguments or the key is absent.
        return arguments?.getString("dest_binder_id", "") ?: ""
    }

    // -------------------------------------------------------
    // File add methods
    // -------------------------------------------------------
    private fun openContentLibrary() {
        // Opens the content library against the temp binder's id, so it depends on
        // createTempConversation having produced that binder. The e-sign, transaction and to-do
        // options are all passed as false.
        val args = Bundle()
        args.putString("binder_id", viewModel.tempBinder.id)
        args.putString("REQUEST_FROM", getRequestFrom())
        args.putBoolean("arg_enable_esign_in_content_library", false)
        args.putBoolean("arg_is_support_transaction", false)
        args.putBoolean("arg_enable_todo_in_content_library", false)
        UiUtils.startStackActivityWithName(
            requireContext(),
            MXStackActivity::class.java,
            ContentLibraryListFragment::class.java.name,
            args,
            ContentLibraryListFragment::class.java.name
        )
    }

    /**
     * Opens a binder picker on the temp binder with files shown and binder creation hidden. The
     * UserBinderVO and BinderFolderVO parcelables from this fragment's arguments are passed along
     * as they are.
     */
    private fun openConversationFiles() {
        val bundle = Bundle()
        bundle.putString("sourceBoardId", viewModel.tempBinder.id)
        bundle.putBoolean("show_files", true)
        bundle.putBoolean("show_create_binder", false)
        bundle.putBoolean("show_current_binder", true)

        Log.d(TAG, "addFromConversation: enableBlackList=" + isBlackListEnabled())
        if (isBlackListEnabled()) {
            val blackList = ArrayList<Int>()
            blackList.add(0)
            blackList.add(20)
            bundle.putIntegerArrayList(
                "page_type_black_list",
                blackList
            )
        }
        bundle.putInt("action_id", 216)

        // requireArguments throws IllegalStateException when the fragment has no arguments.
        val userBinderArgs = super.requireArguments()
        // On API 33 and above the typed getParcelable overload is used. Older releases use the
        // untyped form.
        val binderVO: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            userBinderArgs.getParcelable("UserBinderVO", Parcelable::class.java)
        } else {
            userBinderArgs.getParcelable<Parcelable>("UserBinderVO") as? Parcelable
        }
        bundle.putParcelable("UserBinderVO", binderVO)

        val folderArgs = requireArguments()
        val folder: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            folderArgs.getParcelable("BinderFolderVO", Parcelable::class.java)
        } else {
            folderArgs.getParcelable<Parcelable>("BinderFolderVO") as? Parcelable
        }
        bundle.putParcelable("BinderFolderVO", folder)

        UiUtils.startStackActivityWithName(
            requireContext(),
            MXStackActivity::class.java,
            SelectBinderFragment::class.java.name,
            bundle,
            "select_binder_fragment"
        )
    }

    /**
     * url pre-fills the field. showInvalidUrlAlert's Try Again button passes the text the user
     * entered before, so the dialog reopens with it.
     */
    private fun showAddWebsiteDialog(url: String?) {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.add_website)
        val inflater = LayoutInflater.from(requireContext())
        @SuppressLint("InflateParams") val view =
            inflater.inflate(R.layout.view_add_website_dialog, null)
        val urlInput = view.findViewById<TextInputEditText>(R.id.url_edit)
        if (!TextUtils.isEmpty(url)) {
            urlInput.setText(url)
        }
        builder.setView(view)
        builder.setPositiveButton(R.string.Add) { _: DialogInterface?, _: Int ->
            var strUrl: String = urlInput.text.toString()
            strUrl = strUrl.trim()
            Log.d(TAG, "addWebsite: url=$strUrl")
            if (strUrl.isNotEmpty()) {
                if (!strUrl.lowercase(Locale.getDefault()).startsWith("http")) {
                    strUrl = "https://$strUrl"
                }
                if (!TextValidator.isUrl(strUrl)) {
                    // The alert is given the raw text rather than the prefixed one, so a retry
                    // shows what the user actually typed.
                    showInvalidUrlAlert(urlInput.text.toString())
                    return@setPositiveButton
                }
                viewModel.createUrlFile(strUrl)
            }
        }
        builder.setNegativeButton(android.R.string.cancel) { _: DialogInterface?, _: Int -> }
        builder.setCancelable(true)
        builder.setOnDismissListener { _: DialogInterface? ->
            // Hide soft keyboard
            UiUtils.hideKeyboardForView(requireContext(), urlInput)
        }
        builder.show()
        // Posting defers showing the keyboard until after show() has returned and the dialog's
        // layout has run.
        Handler(Looper.myLooper()!!).post {
            // Show soft keyboard after the dialog is shown and the layout is done.
            UiUtils.showKeyboard(requireContext(), urlInput)
        }
    }

    /**
     * Each picker starts only from its permission callback, which receives the request code that
     * was passed in.
     */
    private fun pickPhotos() {
        Log.d(TAG, "pickPhotos: ")
        permissionHelper.requestPermission(
            requireActivity(),
            20151
        ) { i: Int -> onPhotosGranted(i) }
    }

    private fun openLocalStorage() {
        Log.d(TAG, "openLocalStorage: ")
        permissionHelper.requestPermission(
            requireActivity(),
            20150
        ) { i: Int -> onLocalStorageGranted(i) }
    }

    private fun pickVideos() {
        Log.d(TAG, "pickVideos: ")
        permissionHelper.requestPermission(
            requireActivity(),
            20152
        ) { i: Int -> onPickVideosGranted(i) }
    }

    private fun scanDoc() {
        Log.d(TAG, "scanDoc()")
        // Below Lollipop, scanning does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }
        permissionHelper.requestPermission(
            requireActivity(),
            20290
        ) { i: Int -> onScanDocGranted(i) }
    }

    private fun takePhoto() {
        Log.d(TAG, "takePhoto: ")
        permissionHelper.requestPermission(
            requireActivity(),
            20170
        ) { i: Int -> onTakePhotoGranted(i) }
    }

    private fun takeVideo() {
        Log.d(TAG, "takeVideo: ")
        permissionHelper.requestPermission(
            requireActivity(),
            20171
        ) { i: Int -> onTakeVideoGranted(i) }
    }

    /**
     * Passes the selector's args unchanged to FileImportFragment in the activity class that
     * Navigator returns.
     */
    private fun openTemplates(args: Bundle?) {
        UiUtils.startStackActivityWithFragmentName(
            requireContext(),
            Navigator.getActivityClass(8) as Class<out MXStackActivity>,
            FileImportFragment::class.java.name,
            args
        )
    }

    private fun showLargeFileAlert() {
        Log.d(TAG, "showLargeFileAlert: ")
    }

    private fun hideLargeFileAlert() {
        Log.d(TAG, "hideLargeFileAlert: ")
    }

    /**
     * The size limit shown comes from UserCapUtil.getClientMaxBodySize and is formatted by
     * FileSizeUtils.
     */
    private fun showContentLengthAlert() {
        Log.d(TAG, "showContentLengthAlert: ")
        val maxSize =
            FileSizeUtils.formatFileSize(UserCapUtil.getClientMaxBodySize())
        MXAlertDialog.showMessage(context, getString(R.string.err_file_limit, maxSize)) {
        }
    }

    private fun showContentTypeAlert() {
        Log.d(TAG, "showContentTypeAlert: ")
        MXAlertDialog.showMessage(
            context,
            getString(R.string.action_file_type_not_allowed)
        ) {
        }
    }

    /**
     * A count of 1 picks the singular message and a count above 1 the plural one with the count.
     * Zero or a negative count shows only the title.
     */
    private fun showFileLimitAlert(count: Int) {
        Log.d(TAG, "showFileLimitReachedAlert: unattachedFilesCount=$count")
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.action_max_files_alert_title)
        if (count == 1) {
            builder.setMessage(R.string.action_max_files_alert_one)
        } else if (count > 1) {
            builder.setMessage(getString(R.string.action_max_files_alert_more, count))
        }
        builder.setNegativeButton(R.string.Close, null).show()
    }

    private fun showInvalidUrlAlert(url: String) {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.invalid_link).setMessage(R.string.message_invalid_link)
        builder.setNegativeButton(R.string.Close, null).setPositiveButton(R.string.Try_Again) { _, _ ->
            showAddWebsiteDialog(url)
        }.show()
    }

    /**
     * A null value or any other alert type is ignored.
     */
    private fun onAlertEvent(alert: FileAlertType?) {
        when (alert) {
            FileAlertType.LARGE_FILE_ALERT -> showLargeFileAlert()
            FileAlertType.DISMISS_LARGE_FILE_ALERT -> hideLargeFileAlert()
            FileAlertType.CONTENT_LENGTH_NOT_ALLOWED -> showContentLengthAlert()
            FileAlertType.CONTENT_TYPE_NOT_ALLOWED -> showContentTypeAlert()
            else -> {}
        }
    }

    private fun onErrorEvent(event: ActionError?) {}

    /**
     * Null events are ignored. Otherwise the alert shows the event's unattached file count.
     */
    private fun onErrorEvent2(event: FileLimitReachedError?) {
        if (event != null) {
            showFileLimitAlert(event.unattachedFilesCount)
        }
    }

    /**
     * The position is looked up in viewModel.pendingFiles. An index of -1 means the file is not in
     * the list, so no row is inserted, but Next is still re-evaluated.
     */
    private fun onFileAdded(addedFile: FileInfo?) {
        Log.d(TAG, "onChanged: one local file is added -> $addedFile")
        val addedIndex = viewModel.pendingFiles.indexOf(addedFile)
        if (addedIndex != -1) {
            attachmentsAdapter.notifyItemInserted(addedIndex)
        }
        refreshNextButton()
    }

    /**
     * Redraws every row, since an upload change may affect any of them.
     */
    private fun onFilesChanged(fileInfo: FileInfo?) {
        attachmentsAdapter.notifyDataSetChanged()
        refreshNextButton()
    }

    /**
     * The index is taken before this method removes the file from pendingFiles. notifyItemRemoved
     * needs the old position, and removing the file first would make the index -1.
     */
    private fun onFileRemoved(removedFile: FileInfo?) {
        val removedIndex = viewModel.pendingFiles.indexOf(removedFile)
        if (removedIndex != -1) {
            viewModel.pendingFiles.remove(removedFile)
            attachmentsAdapter.notifyItemRemoved(removedIndex)
        }
        refreshNextButton()
    }

    /**
     * INIT shows progress. SUCCESS hides it and fills the fields from the template data. FAILURE
     * only hides it. Any other value is ignored.
     */
    private fun onStateChanged(state: ActionState?) {
        when (state) {
            ActionState.INIT -> showProgress()
            ActionState.SUCCESS -> {
                hideProgress()
                loadDataFromTemplate()
            }
            ActionState.FAILURE -> hideProgress()
            else -> {}
        }
    }

    /**
     * The custom due date screen shares the view model. Its result comes back through
     * expiryLiveData to onCustomDueDateChanged.
     */
    private fun openCustomDueDate() {
        parentFragmentManager.beginTransaction()
            .replace(
                R.id.container,
                CustomDueDateFragment.newInstance(viewModel),
                "fragment_custom_due_date"
            )
            .addToBackStack(null)
            .commit()
    }

    /**
     * Stores the value as the expiration and redraws the due date text. The value is treated as a
     * duration.
     */
    private fun onCustomDueDateChanged(daysInMillis: Long) {
        Log.d(TAG, "initViewModel: custom due date -> $daysInMillis")
        viewModel.actionConfig.expirationDate = daysInMillis
        updateTimeIntervalText()
    }

    /**
     * The picker cannot go before now. The Clear button appears only when a date is already set,
     * because a null label leaves the neutral button out.
     */
    private fun showDueDatePicker(initialDate: Calendar) {
        val minDate = Calendar.getInstance()
        minDate.timeInMillis = System.currentTimeMillis()
        val datePickerBuilder = DatePickerDialog.Builder(requireContext())
            .setSelectionMode(1)
            .setSelectedColor(
                MaterialColors.getColor(
                    requireContext(),
                    R.attr.colorPrimary, 0
                )
            )
            .setPositiveButton(
                ApplicationDelegate.getStringResource(R.string.OK)
                    .uppercase(Locale.getDefault()), null as View.OnClickListener?
            )
            .setNegativeButton(
                ApplicationDelegate.getStringResource(
                    R.string.Cancel
                ).uppercase(Locale.getDefault()), null as View.OnClickListener?
            )
            .setMinDate(minDate)
            .setInitialDate(initialDate)
            .setTitle(ApplicationDelegate.getStringResource(R.string.due_date_alert_title))
        val clearText = if (viewModel.actionConfig.expirationDate != 0L) {
            ApplicationDelegate.getStringResource(R.string.Clear)
                .uppercase(Locale.getDefault())
        } else {
            null
        }
        datePickerBuilder
            .setNeutralButton(clearText, null as View.OnClickListener?)
            .setOnDateSetListener { year: Int, month: Int, day: Int, set: Boolean ->
                if (set) {
                    val calendar = Calendar.getInstance()
                    // This sets the date to year, month and day while keeping the current time of
                    // day. The text shows that time, and the stored value is moved to the start of
                    // that day by TimeUtils.startOfDay.
                    calendar[year, month] = day
                    dueDateInput.setText(
                        DateUtils.formatDateTime(
                            requireContext(),
                            calendar.timeInMillis,
                            DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_YEAR
                        )
                    )
                    val due = calendar.timeInMillis
                    viewModel.actionConfig.expirationDate = TimeUtils.startOfDay(due)
                } else {
                    dueDateInput.setText("")
                    viewModel.actionConfig.expirationDate = 0L
                }
            }
            .show()
    }

    private fun showTimeIntervalDialog() {
        val originalValue: Long = viewModel.actionConfig.expirationDate
        Log.d(TAG, "showTimeIntervalDialog: original due date -> $originalValue")
        // The options include a custom entry. When the current value is not in the list,
        // selectedIndex is -1 and no item is checked.
        val options = DueDateOptions.getValuesWithCustom(originalValue)
        Log.d(TAG, "showTimeIntervalDialog: all values -> $options")
        val mValStrs = DueDateOptions.getDisplayNames(requireContext(), options)
        val selectedIndex = options.indexOf(originalValue)
        Log.d(TAG, "showTimeIntervalDialog: selectedIndex -> $selectedIndex")
        MaterialAlertDialogBuilder(requireContext())
            .setSingleChoiceItems(mValStrs, selectedIndex) { dialog: DialogInterface, index: Int ->
                val value: Long = options[index]
                // "No due date" stores 0. Custom opens the custom screen and leaves the value
                // unchanged. Any other option stores its duration. Each case then redraws the text
                // and closes the dialog.
                if (value == DueDateOptions.noDueValue) {
                    Log.d(TAG, "showTimeIntervalDialog: NO_DUE_DATE clicked")
                    viewModel.actionConfig.expirationDate = 0L
                } else if (value == DueDateOptions.getCustomValue()) {
                    Log.d(TAG, "showTimeIntervalDialog: CUSTOM clicked")
                    openCustomDueDate()
                } else {
                    viewModel.actionConfig.expirationDate = value
                }
                updateTimeIntervalText()
                dialog.dismiss()
            }
            .show()
    }

    /**
     * The upload runs only from the confirmBeforeAction callback. Null URIs are skipped, so the
     * batch may hold fewer files than were picked.
     */
    private fun onFilesPicked(list: List<Uri?>) {
        Log.d(TAG, "Pick files, {}", list)
        AndroidUtils.confirmBeforeAction(
            context, true, null, null
        ) { _, _ ->
            val newFiles = ArrayList<FileInfo>(list.size)
            for (uri in list) {
                if (uri != null) {
                    // Each FileInfo gets a random uuid of its own when it is made, so each picked
                    // file has a key the view model can store it under.
                    val info = FileInfo.fromUri(requireContext(), uri)
                    newFiles.add(info)
                }
            }
            viewModel.uploadMultiFiles(newFiles)
        }
    }

    private fun handleDocScanFile(data: Intent?) {
        // A missing or empty "file_name" extra uploads nothing.
        val file = data?.getStringExtra("file_name")
        Log.d(TAG, "Doc Scan file created: $file")
        if (!TextUtils.isEmpty(file)) {
            viewModel.uploadScanDoc(File(file))
        }
    }

    /**
     * A null list is logged and nothing is uploaded.
     */
    private fun onPhotosPicked(imgList: List<ImageProcessor.ImageInfo>?) {
        Log.d(TAG, "onPickPhotos: ")
        if (imgList == null) {
            Log.e(TAG, "Invalid parameters imgList=$imgList")
            return
        }
        viewModel.uploadImageList(imgList)
    }

    private fun onVideoPicked(video: ImageProcessor.VideoInfo?) {
        if (video == null) {
            return
        }
        Log.d(TAG, "onPickVideos: ")
        viewModel.uploadVideo(video)
    }

    /**
     * The single photo is wrapped in a one-element list, so it takes the same upload path as
     * picked photos.
     */
    private fun onPhotoTaken(photo: ImageProcessor.ImageInfo?) {
        if (photo == null) {
            return
        }
        Log.d(TAG, "onTakePhoto: ")
        viewModel.uploadImageList(mutableListOf(photo))
    }

    private fun onVideoTaken(video: ImageProcessor.VideoInfo?) {
        if (video == null) {
            return
        }
        Log.d(TAG, "onTakeVideo: ")
        viewModel.uploadVideo(video)
    }

    // Media picked or captured, delivered by PhotoPicker with arg1 telling which kind
    @Suppress("UNCHECKED_CAST")
    private fun handleMediaMessage(msg: Message) {
        // Only messages whose what is 1012 and that carry data are handled. arg1 values other than
        // 1, 2, 4 and 5 are ignored.
        if (msg.what != 1012) {
            return
        }
        if (msg.data == null) {
            return
        }
        when (msg.arg1) {
            1 -> {
                onPhotoTaken(msg.obj as ImageProcessor.ImageInfo)
            }
            2 -> {
                onPhotosPicked(msg.obj as List<ImageProcessor.ImageInfo>)
            }
            4 -> {
                onVideoPicked(msg.obj as ImageProcessor.VideoInfo)
            }
            5 -> {
                onVideoTaken(msg.obj as ImageProcessor.VideoInfo)
            }
        }
    }

    private fun onPhotosGranted(id: Int) {
        // The picked images come back through onActivityResult and PhotoPicker, and end up in
        // handleMediaMessage.
        MediaPicker.pickImages(this, 12, true)
    }

    private fun onLocalStorageGranted(id: Int) {
        // The permission callback can arrive after the fragment has left its activity. In that
        // case the launch is skipped with a warning rather than running against a missing
        // activity.
        if (activity == null) {
            Log.w(
                TAG,
                "openLocalStorage: original fragment is destroyed!!"
            )
            return
        }
        filePickerLauncher.launch(arrayOf("*/*"))
    }

    private fun onPickVideosGranted(id: Int) {
        if (activity == null) {
            Log.w(
                TAG,
                "pickVideos: original fragment is destroyed!!"
            )
            return
        }
        Log.d(TAG, "pickVideos()")
        MediaPicker.pickVideos(this, 5, false)
    }

    private fun onScanDocGranted(id: Int) {
        if (activity == null) {
            Log.w(
                TAG,
                "scanDoc: original fragment is destroyed!!"
            )
            return
        }
        // The request code 2012 is what onActivityResult checks before handling the scanned file.
        val intent = Intent(requireActivity(), DocScanActivity::class.java)
        startActivityForResult(intent, 2012)
    }

    private fun onTakePhotoGranted(id: Int) {
        if (activity == null) {
            Log.w(
                TAG,
                "takePhoto: original fragment is destroyed!!"
            )
            return
        }
        Log.d(TAG, "takePhoto()")
        CameraIntents.takePicture(this, 3)
    }

    private fun onTakeVideoGranted(id: Int) {
        if (activity == null) {
            Log.w(
                TAG,
                "takeVideo: original fragment is destroyed!!"
            )
            return
        }
        Log.d(TAG, "takeVideo()")
        CameraIntents.startVideoCapture(this, 6)
    }

    private fun onNextMenuClicked() {
        submitAction()
    }

    /**
     * The upload limit is checked first. If the temp binder has no id yet, a yes/no alert offers
     * to run createTempConversation again. Only when both checks pass does the selector panel
     * toggle.
     */
    private fun onAddFileClick() {
        UiUtils.hideKeyboard(activity)
        if (viewModel.isUploadLimitReached()) {
            showMaxFilesAlert()
        } else if (TextUtils.isEmpty(viewModel.tempBinder.id)) {
            Log.w(TAG, "onViewCreated: temp binder is not ready!")
            AndroidUtils.showYesNoAlert(
                requireActivity(),
                false,
                { _, _ -> viewModel.createTempConversation() },
                null
            )
        } else {
            toggleFileSelector()
        }
    }

    /**
     * With a commit target, the due date is picked as an interval. Otherwise the date picker opens
     * on the later of the stored expiration and now. For example, an unset value of 0 opens on
     * today.
     */
    private fun onDueDateClick() {
        Log.d(TAG, "onViewCreated: set due date")
        if (viewModel.hasCommitTarget()) {
            Log.d(TAG, "onViewCreated: show time interval")
            showTimeIntervalDialog()
        } else {
            val calendar = Calendar.getInstance()
            var dueDate = Math.max(viewModel.actionConfig.expirationDate, System.currentTimeMillis())
            dueDate = Math.max(dueDate, viewModel.actionConfig.expirationDate)
            calendar.timeInMillis = dueDate
            showDueDatePicker(calendar)
        }
    }

    /**
     * Clearing focus first keeps the text fields from holding focus behind the next screen. The
     * tag used here is the one onViewCreated looks up to hand over the view model.
     */
    private fun onAdditionalOptionsClick() {
        nameInput?.clearFocus()
        descriptionInput?.clearFocus()

        parentFragmentManager.beginTransaction()
            .replace(
                R.id.container, AdditionalOptionsFragment.newInstance(viewModel),
                "fragment_additional_opts"
            )
            .addToBackStack(null)
            .commit()
    }

    private fun onFileSelectorButtonClick() {
        toggleFileSelector()
    }

    // Keep the parent from intercepting touches while the description field is scrolled
    private fun onAttachmentTouch(v: View, event: MotionEvent): Boolean {
        // ACTION_MASK strips the pointer index, so an up event is recognised and interception is
        // allowed again once the finger lifts.
        v.parent.requestDisallowInterceptTouchEvent(true)
        if (event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_UP) {
            v.parent.requestDisallowInterceptTouchEvent(false)
        }
        return false
    }

    companion object {
        /**
         * The same tag is used for every log line in this class and its subclasses.
         */
        private const val TAG = "NewActionFragment"
    }
}
