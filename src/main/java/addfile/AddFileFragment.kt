/*
 * Abstract base fragment that turns choices from the add-file entry menu into imports into a user
 * binder. onEntryActionSelected merges the entry's arguments into the fragment's own and
 * dispatches on the entry id. Most entries ask permissionHelper first and pass a callback that
 * opens a picker, camera, scanner or another screen. Results return by four routes: Activity
 * Result launchers for files, contacts and scans; the legacy onActivityResult, forwarded to
 * PhotoPicker and decoded from a Message; a local whiteboard broadcast; and an OAuth launcher.
 * Each route reads the target folder and origin from the current arguments and hands the data to
 * the presenter. mUserBinder must be assigned before any entry or result is handled.
 */
package addfile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.Parcelable
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import addfile.FileImportOptionsFragment.FileImportListener
import app.binder.content.ContentLibraryListFragment
import app.boardlist.SelectBinderFragment
import app.kit.ApplicationDelegate
import app.location.LocationPickerProvider
import app.media.ImageProcessor
import app.model.Folder
import app.model.UserBinder
import app.place.PlaceSearchFragment
import app.sync.SessionManager
import app.ui.base.PresenterFragment
import app.util4.BoardMeetUtil
import app.util4.CameraIntents
import app.util4.DateFormatter
import app.util4.PageDrawUtils
import app.util4.PhotoPicker
import app.util4.MediaPicker
import app.util4.VCardExporter
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthLauncher
import com.talmelor.central.auth.OAuthViewModel
import com.talmelor.service.docusign.DSActivity
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.ProgressDialogManager
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.binder.ui.scan.DocScanActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.vo.BinderPageVO
import com.belrazo.binder.ui.webclip.WebClipFragment
import com.belrazo.binder.ui.webnote.WEditorFragment
import com.belrazo.mxvideo.util.MXCamerasUtil
import com.belrazo.util.Log
import docusign.DocuSignClient
import kotlinx.coroutines.launch
import org.parceler.Parcels
import java.io.File

/**
 * Subclasses supply the presenter type P and onBinderReady, which entry 10 calls. The fragment
 * passes itself as the listener and callback to the pickers and helpers it starts.
 */
abstract class AddFileFragment<P : AddFilePresenter<*>?> : PresenterFragment<P>(),
    FileImportListener, RequestCallback, PhotoPicker.PhotoRequestCallback {
    /**
     * Binder that every import, action and clip targets. Because it is lateinit, reading it before
     * a subclass assigns it throws UninitializedPropertyAccessException.
     */
    protected lateinit var mUserBinder: UserBinder

    abstract fun onBinderReady()

    /**
     * Holds the folder chosen when a whiteboard is started from FILES, so the later broadcast can
     * create the file in that folder. A CHAT whiteboard resets it to null, so its file is created
     * in the binder root.
     */
    private var pendingFolder: Folder? = null
    /**
     * Callback of the progress alert that onDismiss shows. onReady dismisses the alert through it,
     * and the callback nulls this field itself, so the next onDismiss builds a fresh one.
     */
    private var alertDialog: MXAlertDialog.AlertCallback? = null

    /**
     * Empty on purpose: this fragment does not change the add-file button.
     */
    override fun setAddFileButtonVisible(buttonStyle: String?, visible: Boolean) {}

    /**
     * Auth launcher
     */
    private val oauthLauncher =
        OAuthLauncher.registerAuthLauncher(this,
            { result: AuthResult? ->
                Log.d("AddFileFragment", "auth success: $result")
                // A null result is ignored. SERVICE_DOCUSIGN goes on to startDocusignAuth, and any
                // other service gets the version warning alert, as a failure does below.
                if (result != null) {
                    when (result.service) {
                        OAuthViewModel.SERVICE_DOCUSIGN -> startDocusignAuth(result)
                        else -> AndroidUtils.showVersionWarningAlert(this.requireContext())
                    }
                }
            },
            { errorCode: Int, message: String? ->
                Log.e("AddFileFragment", "auth failed: errorCode=$errorCode, message=$message")
                AndroidUtils.showVersionWarningAlert(this.requireContext())
            }
        )

    /**
     * All launchers are field initializers, so they register before the fragment is created, as
     * registerForActivityResult requires. The permission callbacks can then launch them later.
     * OpenMultipleDocuments gives a list of Uris, and onFilesPicked screens out null or empty
     * ones.
     */
    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri>? ->
            onFilesPicked(
                uris
            )
        }

    /**
     * PickContact yields a contact Uri, or null when the user backs out; onUriPicked drops the
     * null.
     */
    private val contactPickerLauncher =
        registerForActivityResult(ActivityResultContracts.PickContact()) { uri: Uri? -> onUriPicked(uri) }

    /**
     * onDocScanResult acts only on RESULT_OK, so a cancelled scan uploads nothing.
     */
    private val docScanLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult: ActivityResult? ->
            onDocScanResult(
                activityResult
            )
        }

    /**
     * Handles the local broadcast that follows syncLocalBoard from entry 60. It creates the
     * whiteboard file in pendingFolder, sized to the screen, from the page carried in the "pager"
     * extra.
     */
    private val whiteboardReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val requestFrom = this@AddFileFragment.requestFrom
            // requestFrom is read when the broadcast arrives, not when the whiteboard was started.
            // The file is created only if the arguments then still say CHAT or FILES.
            if ("com.belrazo.temp.whiteboard" == action && ("CHAT" == requestFrom || "FILES" == requestFrom)) {
                // On API 33 and newer the typed getParcelableExtra overload is used; older
                // versions fall back to the untyped one and a safe cast.
                val parcelable: Parcelable? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(
                            "pager", Parcelable::class.java
                        )
                    } else {
                        intent.getParcelableExtra<Parcelable?>(
                            "pager"
                        ) as? Parcelable
                    }
                // The extra is a Parceler wrapper. unwrap turns it back into BinderPageVO, and a
                // missing or empty extra gives null, so no file is created.
                val vo = Parcels.unwrap<BinderPageVO?>(parcelable)
                if (vo != null) {
                    // Same title scheme as entry 60: the localized prefix, an underscore, then the
                    // current date-time from DateFormatter.
                    val title = ApplicationDelegate.getStringResource(R.string.whiteboard_title_prefix) + "_" +
                            DateFormatter.formatCurrentDateTime(
                                activity
                            )
                    // The first and second elements of the screen-size array are passed, in that
                    // order, as the two size arguments of createWhiteboardFile.
                    val scnSize =
                        AndroidUtils.getScreenSize(requireActivity().getApplication())
                    presenter!!.createWhiteboardFile(
                        pendingFolder, scnSize[0], scnSize[1], title,
                        vo.toBinderPage()
                    )
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The receiver is registered in onCreate and removed in onDestroy. It therefore keeps
        // listening while other screens cover this fragment, which is when the whiteboard
        // broadcast arrives.
        val intentFilter = IntentFilter("com.belrazo.temp.whiteboard")
        LocalBroadcastManager.getInstance(this.requireContext())
            .registerReceiver(whiteboardReceiver, intentFilter)
    }


    /**
     * The receiver is unregistered before super.onDestroy, while requireContext can still return
     * the host.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this.requireContext())
            .unregisterReceiver(whiteboardReceiver)
        super.onDestroy()
    }

    /**
     * Stores the OAuth result through DocuSignClient.save in lifecycleScope behind the default
     * progress dialog. Both outcomes dismiss the dialog first. Success opens DSActivity for
     * mUserBinder, and failure shows the version warning.
     */
    private fun startDocusignAuth(result: AuthResult) {
        Log.d("AddFileFragment", "doDocusignAuth: ")
        ProgressDialogManager.showDefault(requireContext())
        DocuSignClient.save(lifecycleScope, result, {
            ProgressDialogManager.dismissDialog()
            startActivity(DSActivity.createIntentForBinder(requireContext(), mUserBinder))
        }) { _, _ ->
            ProgressDialogManager.dismissDialog()
            AndroidUtils.showVersionWarningAlert(requireContext())
        }
    }

    /**
     * A successful scan still needs confirmation. The confirm dialog gets the binder and folder,
     * and the upload starts only from its button callback.
     */
    private fun onDocScanResult(activityResult: ActivityResult?) {
        if (activityResult!!.resultCode == Activity.RESULT_OK) {
            AndroidUtils.confirmBeforeAction(
                context, true, mUserBinder, this.binderFolder
            ) { _: DialogInterface?, _: Int -> onDocScanFileCreated(activityResult) }
        }
    }

    /**
     * The scanner returns the output path under "file_name". It is uploaded as a PDF into
     * binderFolder, keeping the file's own name. A null presenter skips the upload.
     */
    private fun onDocScanFileCreated(activityResult: ActivityResult?) {
        val intent = activityResult!!.data
        val filePath = intent?.getStringExtra("file_name")
        Log.d("BinderFragment", "Doc Scan file created: $filePath")
        if (presenter != null) {
            val file = File(filePath!!)
            presenter!!.uploadPdfFile(this.binderFolder, file.path, file.name)
        }
    }

    /**
     * Rebuilds the Folder from the "BinderFolderVO" argument on every read, so it reflects the
     * arguments as they are now. When the key is absent it returns null. When the key is present,
     * its value must unwrap to a non-null BinderFolderVO.
     */
    private val binderFolder: Folder?
        get() {
            var binderFolder: Folder? = null
            if (requireArguments().containsKey("BinderFolderVO")) {
                // Same API 33 split as the broadcast receiver: typed getParcelable on newer
                // versions, untyped on older ones.
                val binderFolderVO: BinderFolderVO? = if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.TIRAMISU
                ) {
                    Parcels.unwrap<BinderFolderVO?>(
                        requireArguments()
                            .getParcelable("BinderFolderVO", Parcelable::class.java)
                    )
                } else {
                    val parcelable = requireArguments()
                        .getParcelable<Parcelable?>("BinderFolderVO")
                    Parcels.unwrap<BinderFolderVO?>(parcelable)
                }
                binderFolder = binderFolderVO!!.toBinderFolder()
            }
            return binderFolder
        }

    /**
     * Decodes the Message that PhotoPicker hands to onPhotoRequestComplete. Only what 1012 is
     * handled. arg1 picks the handler, and obj is cast to the payload type that handler expects.
     * For example, what=1012 with arg1=2 and a list of ImageInfo goes to handlePickedPhotos.
     * Unmatched arg1 values do nothing.
     */
    private fun handleHandlerMessage(msg: Message?) {
        if (msg == null) return
        when (msg.what) {
            1012 -> when (msg.arg1) {
                1, 6 -> handleTakenPhoto(
                    msg.obj as ImageProcessor.ImageInfo
                )

                // The List cast is unchecked because of type erasure, so an element of another
                // type would only fail when it is used.
                2 -> handlePickedPhotos(msg.obj as List<ImageProcessor.ImageInfo>)
                4 -> handlePickedVideos(msg.obj as ImageProcessor.VideoInfo)
                5 -> handleTakenVideo(msg.obj as ImageProcessor.VideoInfo)
                8 -> handleGeoLocation(msg.obj as ImageProcessor.ImageInfo)
            }
        }
    }

    /**
     * Opens SelectBinderFragment in a stack activity. It passes the source board id, the display
     * flags and action_id 121, and copies the UserBinderVO and BinderFolderVO arguments still
     * wrapped, so the selector starts from the same binder and folder.
     */
    private fun openBinderSelector() {
        val args = Bundle().apply {
            putString("sourceBoardId", mUserBinder.boardId)
            // Show files
            putBoolean("show_files", true)
            // Hide the "Create Binder" option
            putBoolean("show_create_binder", false)
            // Show the current binder option
            putBoolean("show_current_binder", true)
            // select binder directly
            putBoolean("show_binder_directly", true)
            putInt("action_id", 121)
        }
        val currentArgs = requireArguments()
        // The argument values are passed on as raw Parcelables without unwrapping; a missing key
        // simply puts null.
        val userBinderVO: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            currentArgs.getParcelable("UserBinderVO", Parcelable::class.java)
        } else {
            currentArgs.getParcelable<Parcelable?>("UserBinderVO") as? Parcelable
        }
        args.putParcelable("UserBinderVO", userBinderVO)
        val folderArgs = requireArguments()
        val binderFolderVO: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            folderArgs.getParcelable("BinderFolderVO", Parcelable::class.java)
        } else {
            folderArgs.getParcelable<Parcelable?>("BinderFolderVO") as? Parcelable
        }
        args.putParcelable("BinderFolderVO", binderFolderVO)
        UiUtils.startStackActivityWithName(
            activity, MXStackActivity::class.java, SelectBinderFragment::class.java.name,
            args, "select_binder_fragment"
        )
    }

    /**
     * A cancelled or empty pick stops here without a dialog. Otherwise the whole list is uploaded
     * once the user confirms.
     */
    private fun onFilesPicked(uris: List<Uri>?) {
        Log.d("BinderFragment", "Pick files, {}", uris)
        if (uris.isNullOrEmpty()) return

        AndroidUtils.confirmBeforeAction(
            context, true, mUserBinder, this.binderFolder
        ) { dialog: DialogInterface?, which: Int -> onPickFilesConfirmed(uris, dialog, which) }
    }


    /**
     * Builds a location file whose name comes from PageDrawUtils.getAddressOrUnknown for the
     * picked location. A null presenter skips it silently.
     */
    private fun handleGeoLocation(location: ImageProcessor.ImageInfo?) {
        Log.d("BinderFragment", "onGeoLocation()")
        if (location == null) {
            Log.e("BinderFragment", "Invalid parameters location=$location")
            return
        }
        // The same rule appears in every media handler below: the folder argument is used only
        // when the request came from FILES, and any other origin, including CHAT or none, passes
        // null.
        var binderFolder: Folder? = null
        if ("FILES" == requestFrom) {
            binderFolder = this.binderFolder
        }
        val filename = PageDrawUtils.getAddressOrUnknown(location, this.activity)
        presenter?.createLocationFile(location, binderFolder, filename)
    }


    private fun handlePickedPhotos(pics: List<ImageProcessor.ImageInfo>?) {
        Log.d("BinderFragment", "onPickPhotos()")
        if (pics == null) {
            Log.e("BinderFragment", "Invalid parameters pics=$pics")
            return
        }
        var binderFolder: Folder? = null
        if ("FILES" == requestFrom) {
            binderFolder = this.binderFolder
        }
        // One image goes to createImageFile2 and two or more to createImageFiles2. An empty list
        // also takes the batch call, because only size 1 picks the single path.
        if (pics.size == 1) presenter?.createImageFile2(
            pics[0], binderFolder
        )
        else presenter?.createImageFiles2(pics, binderFolder)
    }


    private fun handlePickedVideos(vid: ImageProcessor.VideoInfo?) {
        if (vid == null) return
        Log.d("BinderFragment", "onPickVideos() - succeed")
        var binderFolder: Folder? = null
        if ("FILES" == requestFrom) {
            binderFolder = this.binderFolder
        }
        presenter?.createVideoFile2(vid, binderFolder)
    }


    /**
     * The orientation is unlocked before the null check, so the lock set by launchTakePhoto is
     * released even when no photo came back.
     */
    private fun handleTakenPhoto(photo: ImageProcessor.ImageInfo?) {
        AndroidUtils.lockOrientation(false, activity)
        if (photo == null) return
        Log.d("BinderFragment", "onTakePhoto() succeed")
        var binderFolder: Folder? = null
        if ("FILES" == requestFrom) {
            binderFolder = this.binderFolder
        }
        presenter?.createImageFile2(photo, binderFolder)
    }


    /**
     * Releases the lock set by launchTakeVideo before the null check, for the same reason as
     * handleTakenPhoto.
     */
    private fun handleTakenVideo(vid: ImageProcessor.VideoInfo?) {
        AndroidUtils.lockOrientation(false, activity)
        if (vid == null) return
        Log.d("BinderFragment", "onTakeVideo() succeed")
        var binderFolder: Folder? = null
        if ("FILES" == requestFrom) {
            binderFolder = this.binderFolder
        }
        presenter?.createVideoFile2(vid, binderFolder)
    }

    /**
     * Every open or take method follows this pattern: return if detached, then ask
     * permissionHelper with its own request code and pass a callback that does the real launch.
     */
    private fun openLocalContact2() {
        Log.d("BinderFragment", "openLocalContact()")
        val act = this.activity ?: return
        permissionHelper.requestPermission(
            act, 20130
        ) { p: Int -> launchContactPicker(p) }
    }

    private fun openLocalStorage2() {
        Log.d("BinderFragment", "openLocalStorage()")
        val act = this.activity ?: return
        permissionHelper.requestPermission(
            act, 20150
        ) { p: Int -> launchFilePicker(p) }
    }

    private fun launchFilePicker(permission: Int) {
        try {
            filePickerLauncher.launch(arrayOf("*/*"))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            Toast.makeText(context, R.string.no_app_to_pick_file, Toast.LENGTH_SHORT).show()
        }
    }

    private fun openLocation2() {
        Log.d("BinderFragment", "openLocation()")
        val act = this.activity ?: return
        permissionHelper.requestPermission(
            act, 20180
        ) { p: Int -> launchLocationPicker(p) }
    }

    /**
     * Starts PlaceSearchFragment for a result with request code 10 from this fragment. Its reply
     * comes through onActivityResult, which passes every result to PhotoPicker.
     */
    private fun launchLocationPicker(permission: Int) {
        UiUtils.startStackActivityForResultFromFragment(
            this.activity, this, 10, MXStackActivity::class.java,
            PlaceSearchFragment::class.java.name, null, null
        )
    }

    private fun onUriPicked(uri: Uri?) {
        if (uri == null) return
        AndroidUtils.confirmBeforeAction(
            context, true, mUserBinder, this.binderFolder
        ) { dialog: DialogInterface?, which: Int -> onUriImportConfirmed(uri, dialog, which) }
    }

    /**
     * VCardExporter saves the picked contact as a vCard file. A null path means nothing was
     * written, so nothing is uploaded. Otherwise the file goes up into binderFolder under its own
     * name.
     */
    private fun onUriImportConfirmed(uri: Uri, dialog: DialogInterface?, which: Int) {
        val filePath = VCardExporter.saveContactVCard(this.activity, uri)
        if (filePath != null) {
            val file = File(filePath)
            presenter?.uploadFileWithName(binderFolder, filePath, file.name)
        }
    }

    private fun pickPhotos2() {
        Log.d("BinderFragment", "pickPhotos()")
        val act = this.activity ?: return
        permissionHelper.requestPermission(act, 20151) { p: Int -> launchPhotoPicker(p) }
    }

    private fun pickVideos2() {
        Log.d("BinderFragment", "pickVideos()")
        val act = this.activity ?: return
        permissionHelper.requestPermission(act, 20152) { p: Int -> launchVideoPicker(p) }
    }

    private fun scanDocument() {
        Log.d("BinderFragment", "scanDoc()")
        val act = this.activity ?: return
        // Scanning requires API 21 or newer. On older devices the request returns without any
        // message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        permissionHelper.requestPermission(
            act, 20290
        ) { p: Int -> launchDocScan(act, p) }
    }

    /**
     * Launches through docScanLauncher, so the result reaches onDocScanResult rather than
     * onActivityResult.
     */
    private fun launchDocScan(act: FragmentActivity, permission: Int) {
        val intent = Intent(act, DocScanActivity::class.java)
        docScanLauncher.launch(intent)
    }

    /**
     * Entry 36 shows this when DocuSignClient is not linked. Cancel just closes it, and Connect
     * starts the OAuth flow in onLoginRequiredConfirmed.
     */
    private fun showLoginRequiredDialog() {
        com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.docusign_login_required_title))
            .setMessage(getString(R.string.docusign_login_required_message))
            .setNegativeButton(R.string.dialog_cancel, null)
            .setPositiveButton(R.string.dialog_connect) { dialog: DialogInterface?, which: Int -> onLoginRequiredConfirmed(dialog, which) }
            .show()
    }

    private fun openBinderClip() {
        val act = this.activity ?: return
        permissionHelper.requestPermission(
            act, 20140
        ) { p: Int -> launchBinderClip(act, p) }
    }

    /**
     * Clips are refused while a meet is in progress, with an alert. They also stop when
     * getFrontCameraId returns -1, logged as no usable camera, and that case shows nothing to the
     * user. Only then does the Navigator open the clip for mUserBinder and the current folder.
     */
    private fun launchBinderClip(act: FragmentActivity, permission: Int) {
        // If a meet session has been started, just show the alert dialog.
        if (MeetManager.isMeetInProgress()) {
            // The alert is shown with the application context from ApplicationDelegate rather than
            // the activity.
            MXAlertDialog.showMessage(
                ApplicationDelegate.getAppContext(),
                ApplicationDelegate.getStringResource(R.string.meet_in_progress_alert),
                null
            )
            return
        }
        Log.d("BinderFragment", "all permission already granted, prepare binder clip...")
        val cameraId = MXCamerasUtil.getFrontCameraId()
        if (cameraId == -1) {
            Log.i("BinderFragment", "no camera can do binder clip...")
            return
        }
        Navigator.navigateToBinderClipAtPageView(act, mUserBinder, binderFolder)
    }

    private fun takePhoto2() {
        Log.d("BinderFragment", "takePhoto()")
        val act = this.activity ?: return
        permissionHelper.requestPermission(
            act, 20170
        ) { p: Int -> launchTakePhoto(p) }
    }

    /**
     * The orientation is locked before the camera starts with request code 3; handleTakenPhoto
     * unlocks it again.
     */
    private fun launchTakePhoto(permission: Int) {
        // Lock screen orientation before taking photo
        AndroidUtils.lockOrientation(true, activity)
        CameraIntents.takePicture(this, 3)
    }

    private fun takeVideo2() {
        Log.d("BinderFragment", "takeVideo()")
        val act = this.activity ?: return
        permissionHelper.requestPermission(
            act, 20171
        ) { p: Int -> launchTakeVideo(p) }
    }

    /**
     * Mirrors launchTakePhoto, using request code 6; handleTakenVideo releases the lock.
     */
    private fun launchTakeVideo(permission: Int) {
        // Lock screen orientation before taking video
        AndroidUtils.lockOrientation(true, activity)
        CameraIntents.startVideoCapture(this, 6)
    }

    /**
     * Dismisses the alert from onDismiss only if its callback is still held; otherwise there is
     * nothing to close.
     */
    override fun onReady() {
        val dialog = alertDialog
        if (dialog != null) MXAlertDialog.dismissAlert(dialog)
    }

    override fun onDismiss() {
        // One AlertCallback is reused until it fires and clears the field, so repeated onDismiss
        // calls share a callback instead of creating new ones.
        if (alertDialog == null) alertDialog = MXAlertDialog.AlertCallback { clearAlertDialog() }
        MXAlertDialog.showMessage(this.activity, getString(R.string.progress_alert_message), alertDialog)
    }

    /**
     * Runs one menu entry. The entry's args are merged into this fragment's arguments first, so
     * binderFolder, requestFrom and results that arrive later all read this entry's values. The
     * entry id then picks one branch. Any id that no branch matches goes to the application's
     * cloud service provider.
     */
    override fun onEntryActionSelected(
        onClickListener: View.OnClickListener?, entryId: Int, entryView: View?, args: Bundle?
    ) {
        if (arguments == null) arguments = Bundle()
        // BinderFolderVO is removed before putAll because putAll only overwrites keys that args
        // contains. For example, a FILES entry with folder F followed by an entry without that key
        // would otherwise keep F; with the removal, binderFolder reads null.
        if (requireArguments().containsKey("BinderFolderVO")) requireArguments()
            .remove("BinderFolderVO")
        requireArguments().putAll(args)
        // The folder is read once, after the merge; every branch below uses this value.
        val binderFolder = this.binderFolder

        if (9 == entryId) openBinderSelector()
        else if (320 == entryId) takePhoto2()
        else if (330 == entryId) takeVideo2()
        else if (300 == entryId) pickPhotos2()
        else if (310 == entryId) pickVideos2()
        else if (60 == entryId) {
            // Whiteboards are created only for CHAT and FILES requests; any other origin does
            // nothing. FILES records pendingFolder and CHAT clears it; the receiver uses it later.
            val requestFrom = args!!.getString("REQUEST_FROM")
            val title = ApplicationDelegate.getStringResource(
                R.string.whiteboard_title_prefix
            ) + "_" + DateFormatter.formatCurrentDateTime(activity)
            val scnSize =
                AndroidUtils.getScreenSize(requireActivity().getApplication())
            // With a null presenter nothing is synced, and pendingFolder keeps whatever value it
            // had before.
            if (presenter != null) {
                if ("CHAT" == requestFrom) {
                    this.pendingFolder = null
                    presenter!!.syncLocalBoard(null, scnSize[0], scnSize[1], title)
                } else if ("FILES" == requestFrom) {
                    this.pendingFolder = binderFolder
                    presenter!!.syncLocalBoard(binderFolder, scnSize[0], scnSize[1], title)
                }
            }
        } else if (50 == entryId) {
            // Starts the editor through WEditorFragment.startCreate with request code 300. CHAT
            // passes no folder and FILES passes the current one; other origins do nothing.
            val requestFrom = args!!.getString("REQUEST_FROM")
            if ("CHAT" == requestFrom) WEditorFragment.startCreate(
                activity, this, 300,
                null, mUserBinder
            )
            else if ("FILES" == requestFrom) WEditorFragment.startCreate(
                activity, this, 300, binderFolder,
                mUserBinder
            )
        } else if (40 == entryId) openLocalStorage2()
        else if (80 == entryId) {
            // The web clip follows the same origin rule: no folder for CHAT, the current folder
            // for FILES, and nothing otherwise.
            val requestFrom = args!!.getString("REQUEST_FROM")
            if ("CHAT" == requestFrom) WebClipFragment.show2(
                mUserBinder,
                null
            )
            else if ("FILES" == requestFrom) WebClipFragment.show2(
                mUserBinder, binderFolder
            )
        } else if (500 == entryId) {
            // FileImportFragment opens with the entry args only when moveFolderToBinder returns
            // false; a true result ends the entry there.
            if (!presenter!!.moveFolderToBinder(binderFolder)) UiUtils.startStackActivityWithFragmentName(
                this.activity, MXStackActivity::class.java, FileImportFragment::class.java.name,
                args
            )
        } else if (110 == entryId) {
            // A registered LocationPickerProvider picker takes over, with the board id and a null
            // second argument. Only without one does the permission-gated PlaceSearch flow run.
            if (LocationPickerProvider.getPicker() != null) {
                LocationPickerProvider.getPicker().pickLocation(mUserBinder.boardId, null)
                return
            }
            openLocation2()
        } else if (35 == entryId) {
            // Entries 35, 31, 32, 33 and 34 each open NewActionActivity for this board with a type
            // code. Here, 35 uses 79 when the org config has flow enabled and 200 otherwise. The
            // others pass fixed codes 10, 20, 30 and 40.
            val bid = mUserBinder.boardId
            var intent: Intent? = null
            if (bid != null) intent = NewActionActivity.createIntent(
                requireContext(), bid,
                if (SessionManager.getInstance().messageCache.orgConfig.isFlowEnabled()) 79 else 200
            )
            startActivity(intent!!)
        } else if (70 == entryId) {
            openBinderClip()
        } else if (10 == entryId) {
            onBinderReady()
        } else if (100 == entryId) {
            openLocalContact2()
        } else if (11 == entryId) {
            scanDocument()
        } else if (24 == entryId) {
            // Clears the folder tag on the entry view before the caller's listener runs, so that
            // listener sees no folder attached.
            entryView!!.setTag(
                R.id.tag_binder_folder, null
            )
            onClickListener?.onClick(entryView)
        } else if (8 == entryId) {
            val bundle = Bundle()
            bundle.putString("binder_id", mUserBinder.boardId)
            val requestFrom = args!!.getString("REQUEST_FROM")
            bundle.putString("REQUEST_FROM", requestFrom)
            // E-sign is turned off for meet-channel binders and isBoardType100 binders.
            val enableESign =
                !BoardMeetUtil.isMeetChannelType(mUserBinder) && !mUserBinder.isBoardType100
            bundle.putBoolean(
                "arg_enable_esign_in_content_library",
                enableESign
            )
            // In new action, file should be disabled
            if ("actions" == requestFrom) bundle.putBoolean(
                "arg_enable_file_in_content_library", false
            )
            // For FILES, a fresh BinderFolderVO copied from the current folder is wrapped, rather
            // than the raw argument being passed on. Other origins, or a missing folder, send no
            // folder.
            if ("FILES" == requestFrom && binderFolder != null) {
                val binderFolderVO = BinderFolderVO()
                binderFolderVO.copyFrom(binderFolder)
                bundle.putParcelable(
                    "BinderFolderVO",
                    Parcels.wrap(binderFolderVO)
                )
            }
            val actionsSupported = !BoardMeetUtil.isMeetChannelType(mUserBinder) && !mUserBinder.isAcd
                    && !mUserBinder.isSr && !mUserBinder.isBoardType100
            Log.d(
                "AddFileFragment", "onFileEntryClick: ENTRY_ID_CONTENT_LIBRARY, " +
                        "actionsSupported=$actionsSupported"
            )
            bundle.putBoolean(
                "arg_is_support_transaction",
                actionsSupported
            )
            bundle.putBoolean(
                "arg_enable_todo_in_content_library",
                actionsSupported
            )
            UiUtils.startStackActivityWithName(
                this.activity, MXStackActivity::class.java,
                ContentLibraryListFragment::class.java.name, bundle, ContentLibraryListFragment::class.java.name
            )
        } else if (31 == entryId) {
            val bid = mUserBinder.boardId
            var intent: Intent? = null
            if (bid != null) intent = NewActionActivity.createIntent(
                requireContext(), bid, 10
            )
            startActivity(intent!!)
        } else if (37 == entryId) {
            val bid = mUserBinder.boardId
            var intent: Intent? = null
            // Entry 37 uses the integration form of the intent, passing the fixed string as shown.
            if (bid != null) intent = NewActionActivity.createIntegrationIntent(
                requireContext(), bid, "Ixrerex"
            )
            startActivity(intent!!)
        } else if (32 == entryId) {
            val bid = mUserBinder.boardId
            var intent: Intent? = null
            if (bid != null) intent = NewActionActivity.createIntent(
                requireContext(), bid, 20
            )
            startActivity(intent!!)
        } else if (33 == entryId) {
            val bid = mUserBinder.boardId
            var intent: Intent? = null
            if (bid != null) intent = NewActionActivity.createIntent(
                requireContext(), bid, 30
            )
            startActivity(intent!!)
        } else if (34 == entryId) {
            val bid = mUserBinder.boardId
            var intent: Intent? = null
            if (bid != null) intent = NewActionActivity.createIntent(
                requireContext(), bid, 40
            )
            startActivity(intent!!)
        } else if (36 == entryId) {
            // An unlinked account is first sent through the login dialog and OAuth flow. A linked
            // one opens DSActivity for this binder directly.
            if (!DocuSignClient.isLinked) {
                showLoginRequiredDialog()
            } else {
                startActivity(DSActivity.createIntentForBinder(requireContext(), mUserBinder))
            }
        } else {
            // The fallback hands the raw entry id to the provider's service. The extras carry the
            // app folder as "downloads", the origin, flattened=false, and the raw BinderFolderVO
            // argument for FILES. Without a provider or service, the entry does nothing.
            val drive = ApplicationDelegate.getInstance().serviceProvider
            if (drive != null) {
                val cloud = drive.service
                if (cloud != null) {
                    val pa = Bundle()
                    pa.putString(
                        "downloads",
                        ApplicationDelegate.getInstance().appFolder
                    )
                    val requestFrom = args!!.getString("REQUEST_FROM")
                    pa.putString("REQUEST_FROM", requestFrom)
                    pa.putBoolean("flattened", false)
                    if ("FILES" == requestFrom) {
                        val currentArgs = requireArguments()
                        val binderFolderVO: Parcelable? =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                currentArgs.getParcelable("BinderFolderVO", Parcelable::class.java)
                            } else {
                                currentArgs.getParcelable<Parcelable?>("BinderFolderVO") as? Parcelable
                            }
                        pa.putParcelable(
                            "BinderFolderVO",
                            binderFolderVO
                        )
                    }
                    cloud.launchActivity(this.activity, entryId, pa)
                }
            }
        }
    }

    /**
     * Read from the current arguments on each use. It is null when there are no arguments or no
     * key, and null matches neither CHAT nor FILES anywhere above.
     */
    private val requestFrom: String?
        get() {
            val args = this.arguments
            return args?.getString("REQUEST_FROM")
        }

    /**
     * binderFolder is read when the user confirms, not when the files were picked, so it uses the
     * arguments as they stand at that moment.
     */
    private fun onPickFilesConfirmed(uris: List<Uri>, dialog: DialogInterface?, which: Int) {
        presenter!!.uploadFromUris(uris, binderFolder)
    }

    /**
     * Launch the contact picker to select a local contact to upload.
     */
    private fun launchContactPicker(permission: Int) {
        // PickContact takes no input, so null is the only launch argument.
        contactPickerLauncher.launch(null)
    }

    /**
     * Delegates to MediaPicker with request code 12; results come back through onActivityResult.
     */
    private fun launchPhotoPicker(permission: Int) {
        MediaPicker.pickImages(this, 12, true)
    }

    /**
     * Delegates to MediaPicker with request code 5; results come back through onActivityResult.
     */
    private fun launchVideoPicker(permission: Int) {
        MediaPicker.pickVideos(this, 5, false)
    }

    /**
     * Every legacy result, whatever its request code, is passed to PhotoPicker together with the
     * binder and current folder. This fragment is passed as the PhotoRequestCallback, whose
     * onPhotoRequestComplete feeds handleHandlerMessage.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // process the photo action results
        PhotoPicker.handleActivityResult(
            this.activity,
            this,
            requestCode,
            resultCode,
            data,
            true,
            mUserBinder,
            this.binderFolder
        )
    }

    /**
     * Error codes from the request callbacks are handed to AndroidUtils.handleErrorCode with the
     * current context.
     */
    override fun onError(errorCode: Int, errorMessage: String?) {
        AndroidUtils.handleErrorCode(context, errorCode, errorMessage)
    }


    /**
     * Called by the alert's own callback, so onReady and onDismiss know the alert is gone.
     */
    private fun clearAlertDialog() {
        alertDialog = null
    }

    private fun onLoginRequiredConfirmed(dialog: DialogInterface?, which: Int) {
        // Runs in lifecycleScope, so token generation is cancelled if the fragment is destroyed.
        // The token and DocuSignClient.authId go into the OAuthActivity intent, and the result
        // returns to oauthLauncher.
        lifecycleScope.launch {
            Log.d("AddFileFragment", "onFileEntryClick: ENTRY_ID_DOCUSIGN. connecting...")
            val token = DocuSignClient.generateMoxoAccessToken()
            oauthLauncher.launch(
                OAuthActivity.createIntent(
                    requireActivity(), OAuthViewModel.SERVICE_DOCUSIGN, token, DocuSignClient.authId
                )
            )
        }
    }


    /**
     * Forwards PhotoPicker's result unchanged; a null message is ignored in handleHandlerMessage.
     */
    override fun onPhotoRequestComplete(msg: Message?) {
        handleHandlerMessage(msg)
    }
}
