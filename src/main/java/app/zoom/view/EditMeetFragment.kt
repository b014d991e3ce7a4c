/*
 * Routes meeting edits, deletes and recording choices for the binder owner through the
 * activity-scoped ZMViewModel. onViewCreated creates the view model and a ZoomAuthDelegate only
 * when binder.isOwner is true and observes updateResult, deleteResult and userInfoResult. For
 * other users, viewModel stays null, and saveNormalMeetInfo and deleteNormalMeet fall back to the
 * base class. showBinderInfo requests user info whose recordSettings decide whether the
 * auto-record row shows and which choices it offers. collectMeetInfo turns the switch, radio group
 * and switch tag into joinPermission, which shouldSkipSave and updateAutoRecordTag compare with
 * meetOptions.vendorRecordingType.
 */
package app.zoom.view

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import app.meet.ui.MeetFlowEditFragment
import app.meet.ui.MeetListPresenter
import app.meet3.MyProfileInteractorImpl
import app.model.UserBinder
import app.model.docs.BaseObject as RecordingStatus
import app.model.docs.RespCode
import app.model.docs.ZMUserInfo as UserInfoResponse
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.resource.LoadResult
import com.google.android.material.materialswitch.MaterialSwitch
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log

class EditMeetFragment : MeetFlowEditFragment() {
    /**
     * Null when the editor is not the binder owner; that nullness selects the vendor path or the
     * base path in save, delete and showBinderInfo.
     */
    private var viewModel: ZMViewModel? = null

    private var viewDelegate: ZoomAuthDelegate? = null
    
    private lateinit var menuItem: MenuItem
    
    private lateinit var normalMeetInfo: View
    
    /**
     * Besides its checked state, the switch's tag holds the single allowed recording type, which
     * collectMeetInfo reads back when the radio group is hidden.
     */
    private lateinit var autoRecordSwitch: MaterialSwitch
    
    /**
     * Made visible when the switch turns on, but the switch listener that does this is installed
     * only when both local and cloud recording are enabled.
     */
    private lateinit var autoRecordGroup: RadioGroup
    
    private lateinit var recordLayout: View
    
    private lateinit var recordTv: TextView

    private fun handleMeetInfoResult(result: LoadResult<*>) {
        when (result.state) {
            LoadResult.LoadState.REQUESTING -> {
                showProgress()
            }
            LoadResult.LoadState.COMPLETED -> {
                // Null data gives a null code, which fails the equality check and shows the error
                // alert.
                val respCode = result.data as RespCode?
                if (TextUtils.equals(respCode?.code, "RESPONSE_OK")) {
                    // Calls the base save directly: the override would send the vendor update
                    // again, so the local save runs only after the update succeeded.
                    super.saveNormalMeetInfo()
                    // Runs only after a successful update, so the presenter hears of a changed
                    // recording type only once the vendor accepted it.
                    updateAutoRecordTag()
                } else {
                    AndroidUtils.showGenericErrorAlert(requireContext())
                }
                hideProgress()
            }
            else -> {
                hideProgress()
                AndroidUtils.showGenericErrorAlert(requireContext())
            }
        }
    }

    private fun handleDeleteResult(result: LoadResult<*>) {
        when (result.state) {
            LoadResult.LoadState.REQUESTING -> {
                showProgress()
            }
            LoadResult.LoadState.COMPLETED -> {
                val respCode = result.data as RespCode?
                if (TextUtils.equals(respCode?.code, "RESPONSE_OK") ||
                        TextUtils.equals(respCode?.code, "RESPONSE_ERROR_ZOOM_MEETING_NOT_FOUND")) {
                    // The base delete is called directly because the override would call
                    // deleteMeet again.
                    super.deleteNormalMeet()
                } else {
                    hideProgress()
                    AndroidUtils.showGenericErrorAlert(requireContext())
                }
            }
            else -> {
                hideProgress()
                AndroidUtils.showGenericErrorAlert(requireContext())
            }
        }
    }

    private fun handleRecordResult(result: LoadResult<*>) {
        when(result.state) {
            LoadResult.LoadState.REQUESTING -> {
                showProgress()
            }
            LoadResult.LoadState.COMPLETED -> {
                val responseInfo = result.data as UserInfoResponse
                // recordSettings may be null, and then updateAutoRecordView leaves the record
                // views unchanged.
                updateAutoRecordView(responseInfo.data?.recordSettings)
                hideProgress()
            }
            else -> {
                hideProgress()
                AndroidUtils.showGenericErrorAlert(requireContext())
            }
        }
    }

    private fun setRecordTag(newValue: String?) {
        Log.d("ZMEditMeetFragment", "setRecordOnViewTag: newValue=$newValue")
        // Null or empty becomes "none", which collectMeetInfo copies into joinPermission if the
        // switch is on while the group is hidden.
        if (TextUtils.isEmpty(newValue)) {
            autoRecordSwitch.tag = "none"
        } else {
            autoRecordSwitch.tag = newValue
        }
    }

    private fun addRecordView(view: View?) {
        // Runs only for a ViewGroup root when config.isZoomEnabled is false; it moves remindLayout
        // out of the root into a newly inflated group.
        if (view is ViewGroup &&
            !MyProfileInteractorImpl.getInstance().config.isZoomEnabled) {
                view.removeView(remindLayout)
                //init the group
                val groupView = LayoutInflater.from(requireContext()).inflate(LayoutRes.layout_remind_group, null)
                groupView.findViewById<RelativeLayout>(IdRes.layout_remind).setOnClickListener(this)
                // remindText is rebound to the inflated group's TextView so showRemindText fills
                // the new copy.
                remindText = groupView.findViewById(IdRes.tv_remind)
                showRemindText(meetInfo)
                val zoomLinearLayout = view.findViewById<LinearLayout>(IdRes.layout_zoom_options)
                val zoomGroupLayout = view.findViewById<RelativeLayout>(IdRes.layout_zoom_group)
                // Example: if layout_zoom_group is child 2 of layout_zoom_options, the new group
                // is inserted at index 3, right after it.
                zoomLinearLayout.addView(groupView, zoomLinearLayout.indexOfChild(zoomGroupLayout) + 1)
        }
    }

    private fun updateAutoRecordTag() {
        // Only a changed type is sent; e.g. options "local" with joinPermission "cloud" sends
        // {"vendor_recording_type": "cloud"}.
        if (!TextUtils.equals(meetOptions.vendorRecordingType, meetInfo.joinPermission)) {
            Log.d("ZMEditMeetFragment", "updateAutoRecordingTag: record type changed.")
            val options = HashMap<String, String>()
            options["vendor_recording_type"] = meetInfo.joinPermission!!
            (presenter as MeetListPresenter).showExtraInfo(options)
        }
    }

    private fun updateAutoRecordView(recording: RecordingStatus?) {
        recording?.let {
            Log.d("ZMEditMeetFragment", "updateAutoRecordView: isLocalRecording=${recording.isLocalEnabled}, " +
                    "isCloudRecording=${recording.isCloudEnabled}")
            // With both types allowed, the user chooses in the radio group. Setting isChecked
            // after the switch listener is installed runs updateRecordUi whenever the state
            // changes, which shows the group and preselects the saved type.
            if (recording.isLocalEnabled && recording.isCloudEnabled) {
                recordLayout.isVisible = true
                recordTv.setText(getString(StringRes.auto_record_local_or_cloud))
                autoRecordGroup.setOnCheckedChangeListener { group: RadioGroup, checkedId: Int -> onRecordChecked(group, checkedId) }
                autoRecordSwitch.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean -> updateRecordUi(buttonView, isChecked) }
                autoRecordSwitch.isChecked = meetOptions.vendorRecordingType != "none"
            } else if (recording.isLocalEnabled) {
                recordLayout.isVisible = true
                recordTv.setText(getString(StringRes.auto_record_local))
                autoRecordSwitch.isChecked = meetOptions.vendorRecordingType == "local"
                autoRecordGroup.isVisible = false
                setRecordTag("local")
            } else if (recording.isCloudEnabled) {
                recordLayout.isVisible = true
                recordTv.setText(getString(StringRes.auto_record_cloud))
                autoRecordSwitch.isChecked = meetOptions.vendorRecordingType == "cloud"
                autoRecordGroup.isVisible = false
                setRecordTag("cloud")
            } else {
                // Neither type is allowed, so the whole recording row is hidden.
                recordLayout.isVisible = false
            }
        }
    }

    private fun onRecordChecked(group: RadioGroup, checkedId: Int) {
        Log.d("ZMEditMeetFragment", "updateRecordUI: checkedId=$checkedId")
    }

    private fun updateRecordUi(buttonView: CompoundButton, isChecked: Boolean) {
        Log.d("ZMEditMeetFragment", "updateRecordUI: isChecked=$isChecked, " +
                "record type: ${meetOptions.vendorRecordingType}")
        if (isChecked) {
            autoRecordGroup.isVisible = true
            // Other values, such as "none", leave the radio selection as it was.
            when (meetOptions.vendorRecordingType) {
                "local" -> autoRecordGroup.check(IdRes.automatic_local_recording)
                "cloud" -> autoRecordGroup.check(IdRes.automatic_cloud_recording)
            }
        } else {
            autoRecordGroup.isGone = true
        }
    }

    override fun collectMeetInfo() {
        super.collectMeetInfo()
        // dialInfo carries the vendor meeting id read from the binder.
        meetInfo.dialInfo = vendorMeetId
        if (autoRecordSwitch.isChecked) {
            // A visible group means both types are allowed; with no radio button checked, the type
            // defaults to "local".
            if (autoRecordGroup.visibility == View.VISIBLE) {
                when {
                    autoRecordGroup.checkedRadioButtonId == IdRes.automatic_local_recording -> {
                        meetInfo.joinPermission = "local"
                    }
                    autoRecordGroup.checkedRadioButtonId == IdRes.automatic_cloud_recording -> {
                        meetInfo.joinPermission = "cloud"
                    }
                    else -> {
                        meetInfo.joinPermission = "local"
                    }
                }
            } else {
                // A hidden group means a single type, taken from the tag that setRecordTag set to
                // "local" or "cloud".
                val tag = autoRecordSwitch.tag
                meetInfo.joinPermission = tag as String
            }
        } else {
            // A switch that is off yields "none", whatever the group or tag holds.
            meetInfo.joinPermission = "none"
        }
        Log.d("ZMEditMeetFragment", "setMeetInfo: new value will be ${meetInfo.joinPermission}")
    }

    override fun saveNormalMeetInfo() {
        Log.d("ZMEditMeetFragment", "updateNormalMeetInfo: ")
        // Owner path: the vendor update goes first, and handleMeetInfoResult then performs the
        // base save.
        if (viewModel != null) {
            viewModel?.updateMeet(meetInfo, viewDelegate?.clientToken)
        } else {
            super.saveNormalMeetInfo()
        }
    }

    override fun showBinderInfo(userBinder: UserBinder?, refresh: Boolean) {
        super.showBinderInfo(userBinder, refresh)
        Log.d("ZMEditMeetFragment", "updateUI: get current user info")
        // Only owners request user info; the response reaches handleRecordResult and sets up the
        // recording row.
        if (viewModel != null) {
            viewModel?.getUserInfo(clientToken)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The vendor meet view model is only wired up when the binder owner edits.
        if (binder?.isOwner == true) {
            Log.d("ZMEditMeetFragment", "onViewCreated: editing by owner...")
            viewModel = ViewModelProvider(requireActivity()).get(ZMViewModel::class.java)
            // viewModel was assigned on the line above, so the non-null assertion holds here.
            viewDelegate = ZoomAuthDelegate(this, viewModel!!, clientToken)
            viewModel?.updateResult?.observe(viewLifecycleOwner, { result -> handleMeetInfoResult(result) })
            viewModel?.deleteResult?.observe(viewLifecycleOwner, { result -> handleDeleteResult(result) })
            viewModel?.userInfoResult?.observe(viewLifecycleOwner, { result -> handleRecordResult(result) })
        }
        // Runs after the base view setup and before the record views below are looked up.
        addRecordView(view)
        menuItem = toolbar.menu.findItem(IdRes.fm)
        normalMeetInfo = view.findViewById(IdRes.layout_normal_meet_info)
        // The normal meeting info section is always hidden on this screen.
        normalMeetInfo.isVisible = false
        autoRecordSwitch = view.findViewById(IdRes.switch_auto_record_vendor)
        autoRecordGroup = view.findViewById(IdRes.auto_record_group)
        recordLayout = view.findViewById(IdRes.layout_record_vendor)
        recordTv = view.findViewById(IdRes.tv_auto_record_vendor)
        // Does nothing for non-owners, because viewDelegate is null for them.
        viewDelegate?.bindViews(view, menuItem)
    }

    override fun deleteNormalMeet() {
        Log.d("ZMEditMeetFragment", "deleteNormalMeet: deleting zoom meet...")
        // viewModel is null for non-owners, so they use the base class delete.
        if (viewModel != null) {
            // The response is handled by handleDeleteResult, which then runs the base delete on
            // success or when the vendor reports the meeting as not found.
            viewModel?.deleteMeet(vendorMeetId, viewDelegate?.clientToken)
        } else {
            super.deleteNormalMeet()
        }
    }

    /**
     * Always false here, whatever the base class returns.
     */
    override fun isSessionUsersLimitationEnabled(): Boolean = false

    override fun shouldSkipSave(): Boolean {
        // Example: vendorRecordingType "none" and joinPermission "local" give changed = true, so
        // this returns true whatever the base class answers.
        val changed = !TextUtils.equals(meetOptions.vendorRecordingType,
                meetInfo.joinPermission)
        Log.d("ZMEditMeetFragment", "isMeetInfoChanged: changed=$changed")
        return super.shouldSkipSave() || changed
    }

    private val vendorMeetId: String
        get() = binder.vendorMeetId
}
