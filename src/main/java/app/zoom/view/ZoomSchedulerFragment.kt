/*
 * Adapts AbsSchedulerFragment to Zoom meetings. onViewCreated may swap the remind row, builds a
 * RecordViewHelper, creates a ZoomAuthDelegate with the ZMViewModel shared by the activity, and
 * observes two results. User-info results fill the record UI from their recording settings.
 * Scheduling takes two steps: performSchedule asks the view model to create the Zoom meeting, and
 * on an OK response onScheduleResult copies the sharing, location and dial info into mMeetInfo and
 * calls scheduleMeet to carry on. collectMeetInfo adds the record type, a layout value and the
 * auth id to mMeetInfo.
 */
package app.zoom.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelProvider
import app.meet3.MyProfileInteractorImpl
import app.model.docs.ScheduledMeet
import app.model.docs.ZMUserInfo as UserInfoResponse
import app.res.IdRes
import app.res.LayoutRes
import app.resource.LoadResult
import app.resource.LoadResult.LoadState as LoadingState
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.calendar.AbsSchedulerFragment
import com.belrazo.util.Log

class ZoomSchedulerFragment : AbsSchedulerFragment() {
    private lateinit var viewModel: ZMViewModel
    private lateinit var normalMeetInfo: View
    private lateinit var viewDelegate: ZoomAuthDelegate
    private lateinit var recordViewHelper: RecordViewHelper
    private lateinit var menuItem: MenuItem

    override fun isSessionLimitEnabled(): Boolean {
        return false
    }

    /**
     * The error alert shows for any code other than "RESPONSE_OK" and also for null data.
     */
    private fun onScheduleResult(result: LoadResult<ScheduledMeet?>) {
        when (result.state) {
            LoadingState.REQUESTING -> {
                showProgress()
            }
            LoadingState.COMPLETED -> {
                val data = result.data
                if (data?.code == "RESPONSE_OK") {
                    // The Zoom details have to be in mMeetInfo before scheduleMeet runs, because
                    // that call goes on scheduling with this same object.
                    mMeetInfo.serviceType = "SERVICE_ZOOM"
                    // collect meet info
                    mMeetInfo.sharingInfo = data.info?.sharingInfo
                    mMeetInfo.location = data.info?.location
                    mMeetInfo.dialInfo = data.info?.dialInfo

                    // continue to schedule the meeting.
                    scheduleMeet()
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

    override fun performSchedule() {
        // If the conditions fail, the method only logs and returns, so no request is sent and no
        // progress is shown.
        if (!checkConditions()) {
            Log.w("ZoomScheduler", "performSchedule: conditions not satisfied!")
            return
        }

        // Uses the token held by the delegate, which was built in onViewCreated from the base
        // class's getClientToken.
        viewModel.scheduleMeet(mMeetInfo, viewDelegate.clientToken)
    }

    private fun onRecordResult(result: LoadResult<UserInfoResponse>) {
        when (result.state) {
            LoadingState.REQUESTING -> {
                showProgress()
            }
            LoadingState.COMPLETED -> {
                hideProgress()
                // Either data level can be null; updateRecordUI then gets null and leaves the
                // record views unchanged.
                val recording = result.data?.data?.recordSettings
                recordViewHelper.updateRecordUI(recording)
            }
            else -> {
                hideProgress()
                AndroidUtils.showGenericErrorAlert(requireContext())
            }
        }
    }

    /**
     * Replaces the remind row with an inflated option row when recording is not allowed.
     */
    private fun insertRecordOption(view: View) {
        // Acts only when the root view is a ViewGroup and the profile config disallows recording.
        // The new row's click goes to this fragment, and remindText is pointed at the new row so
        // updateRemindText writes into it.
        if (view is ViewGroup && !MyProfileInteractorImpl.getInstance().config.isRecordAllowed) {
            view.removeView(remindLayout)
            val recordOption =
                LayoutInflater.from(requireContext())
                    .inflate(LayoutRes.layout_remind_option, null)
            recordOption.findViewById<RelativeLayout>(IdRes.layout_remind).setOnClickListener(this)
            remindText = recordOption.findViewById(IdRes.tv_remind)
            updateRemindText(mMeetInfo)
            // insert the option row right after the anchor row.
            val parent = view.findViewById<LinearLayout>(IdRes.layout_options)
            val pos = view.findViewById<RelativeLayout>(IdRes.layout_option_anchor)
            // indexOfChild returns -1 when the anchor is not a direct child of parent, which puts
            // the row at position 0. For example, an anchor at index 2 places the row at index 3.
            parent.addView(recordOption, parent.indexOfChild(pos) + 1)
        }
    }

    override fun collectMeetInfo() {
        // The base collection runs first; the lines after it then overwrite joinPermission, layout
        // and webUrl.
        super.collectMeetInfo()

        // add record info.
        mMeetInfo.joinPermission = recordViewHelper.getRecordType()
        Log.d("ZoomScheduler", "setMeetInfo: record type=${mMeetInfo.joinPermission}")

        // InstantCallFragment sets layout to 1 for the meetings it creates; this screen sets 2.
        mMeetInfo.layout = 2
        // webUrl receives the auth id, or an empty string when there is no client token.
        val authUserId = viewDelegate.clientToken?.authId ?: ""
        mMeetInfo.webUrl = authUserId
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        insertRecordOption(view)

        // Must exist before any user-info result arrives, since onRecordResult calls it; the
        // observers are registered after this line.
        recordViewHelper = RecordViewHelper(requireContext(), view)

        viewModel = ViewModelProvider(requireActivity()).get(ZMViewModel::class.java)

        viewDelegate = ZoomAuthDelegate(this, viewModel, super.getClientToken())

        viewModel.scheduleResult.observe(viewLifecycleOwner, { result -> onScheduleResult(result) })
        viewModel.userInfoResult.observe(viewLifecycleOwner, { result -> onRecordResult(result) })

        // Relies on the base class having filled the toolbar menu by now; a missing item would
        // fail when assigned to the non-null field.
        menuItem = toolbar.menu.findItem(IdRes.menu_item_save)

        normalMeetInfo = view.findViewById(IdRes.layout_normal_meet_info)
        // hide normal meet info UI.
        normalMeetInfo.visibility = View.GONE

        // Runs last, once the menu item and views are ready; InstantCallFragment has to wait for
        // onCreateOptionsMenu to make the same call.
        viewDelegate.bindViews(view, menuItem)
    }

    companion object
}
