/*
 * Lets the user start an instant Zoom meeting from a Start button in the toolbar. onViewCreated
 * sets up the toolbar, takes the ZMViewModel shared by the activity, observes its scheduleResult
 * and creates a ZoomAuthDelegate with the client token from the arguments; onCreateOptionsMenu
 * then gives the delegate the inflated menu item. Tapping Start builds a one-hour MeetingInfo and
 * asks the view model to schedule it. onMeetResult shows progress while the request runs. On an OK
 * response it sends the meeting location to the original workspace when there is one, then opens
 * the sharing URL and closes the activity; other outcomes show a generic error.
 */
package app.zoom.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.chat.item.MeetingInfo
import app.meet3.MyProfileInteractorImpl
import app.model.UserBinder
import app.model.docs.OAuthClientTokens
import app.model.docs.ScheduledMeet
import org.parceler.Parcels
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import app.resource.LoadResult
import app.resource.LoadResult.LoadState as LoadingState
import app.ui.base.BaseViewFragment
import app.util4.ActorNameUtils
import app.util5.MeetUtil
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.util.Log
import java.util.Calendar

class InstantCallFragment : BaseViewFragment() {
    private lateinit var viewDelegate: ZoomAuthDelegate
    private lateinit var viewModel: ZMViewModel
    private lateinit var toolbar: Toolbar
    private lateinit var menuItem: MenuItem

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(LayoutRes.fragment_instant_call, container, false)
        return contentView
    }

    /**
     * Returns null when the fragment has no arguments bundle; otherwise reads the "client_token"
     * parcelable, which is also null when that key is absent.
     */
    private fun getClientToken(): OAuthClientTokens.Item? {
        return if (arguments == null) null else requireArguments().getParcelable("client_token")
    }

    /**
     * Unwraps a Parceler-wrapped UserBinderVO from the arguments and converts it to a UserBinder;
     * returns null when the key is missing, so callers treat the workspace as optional.
     */
    private fun getOriginalBinder(): UserBinder? {
        return if (arguments?.containsKey("UserBinderVO") == true) {
            val vo = Parcels.unwrap<Any>(requireArguments().getParcelable("UserBinderVO")) as UserBinderVO
            vo.toUserBinder()
        } else {
            null
        }
    }

    /**
     * Opens the sharing info as a Zoom URL, using an empty string when info or sharingInfo is
     * null, and then finishes the activity, so this screen is gone after a successful schedule.
     */
    private fun finishWithResult(result: ScheduledMeet) {
        hideProgress()
        val activity = requireContext()
        val zoomUrl = result.info?.sharingInfo ?: ""
        UiUtils.launchZoomUrl(activity, zoomUrl, false)

        requireActivity().finish()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        toolbar = view.findViewById(IdRes.tool_bar)
        activity?.let { ac ->
            (ac as AppCompatActivity).setSupportActionBar(toolbar)
            val actionBar = (activity as AppCompatActivity).supportActionBar as ActionBar
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        // Scoped to the activity rather than the fragment, so other fragments of the same activity
        // get the same ZMViewModel instance.
        viewModel = ViewModelProvider(requireActivity()).get(ZMViewModel::class.java)
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so
        // onMeetResult does not touch a destroyed view.
        viewModel.scheduleResult.observe(viewLifecycleOwner) { result -> onMeetResult(result) }

        // Must be created after viewModel is assigned, because the delegate receives it, and
        // before onCreateOptionsMenu, which calls bindViews on it.
        viewDelegate = ZoomAuthDelegate(this, viewModel, getClientToken())
    }

    private fun startMeeting() {
        // The title is instant_meeting_title formatted with the user's primary name; the meeting
        // starts now and ends one hour later. For example, a start at 14:05 gives an end of 15:05,
        // and a start at 23:30 rolls the end over into the next day.
        val meetingInfo = MeetingInfo()
        // start a instant meeting immediately.
        val primaryName = ActorNameUtils.getPrimaryName(MyProfileInteractorImpl.getInstance().config)
        meetingInfo.meetingName = getString(StringRes.instant_meeting_title, primaryName)
        val date = Calendar.getInstance()
        meetingInfo.startDate = date.time
        // Calendar.getTime returns a new Date on each call, so changing the same Calendar here
        // does not alter the startDate read earlier.
        date.add(Calendar.HOUR_OF_DAY, 1)
        meetingInfo.endDate = date.time
        meetingInfo.layout = 1

        Log.d("ZMCallNow", "performStartMeet: record type=${meetingInfo.joinPermission}")
        viewModel.scheduleMeet(meetingInfo, getClientToken())
    }

    private fun launchMeeting(binderId: String, url: String?) {
        val activity = requireContext()
        // A null URL is sent as an empty string.
        MeetUtil.sendZoomInvitationToWorkspace(activity, binderId, url ?: "", null)
    }

    /**
     * Click handler for the Start button, wired in onCreateOptionsMenu.
     */
    private fun onStartClicked(v: View) {
        startMeeting()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(MenuRes.menu_action_button, menu)
        val item = menu.findItem(IdRes.menu_item_btn).setVisible(true)
        // The Start button sits inside the item's custom action view, so its clicks go to
        // onStartClicked and not through onOptionsItemSelected.
        val actionView = item.actionView as View
        val startBtn = actionView.findViewById<Button>(IdRes.btn_menu_action)
        startBtn.setText(StringRes.start)
        startBtn.setOnClickListener(this::onStartClicked)
        // The toolbar's menu is filled only now (after onViewCreated), so the delegate gets the item here.
        menuItem = item
        viewDelegate.bindViews(requireView(), menuItem)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handles the Up arrow enabled in onViewCreated; the call still falls through to super, so
        // the default handling also runs.
        if (item.itemId == android.R.id.home) {
            requireActivity().finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onMeetResult(result: LoadResult<ScheduledMeet?>) {
        // With COMPLETED and a null data value, nothing in this method runs. The success path
        // needs a non-null data value whose code is "RESPONSE_OK".
        when (result.state) {
            LoadingState.REQUESTING -> {
                showProgress()
            }
            LoadingState.COMPLETED -> {
                result.data?.let {
                    if (it.code == "RESPONSE_OK") {
                        val originalBinder = getOriginalBinder()
                        if (originalBinder != null) {
                            // send the meeting to the workspace
                            launchMeeting(originalBinder.binderId, it.info?.location)
                            finishWithResult(it)
                        } else {
                            // Without a workspace the meeting is still opened; only the invitation
                            // step is skipped.
                            Log.w("ZMInstantCallFragment", "onViewCreated: workspace not existing!")
                            finishWithResult(it)
                        }
                    } else {
                        hideProgress()
                        AndroidUtils.showGenericErrorAlert(requireContext())
                    }
                }
            }
            else -> {
                // Covers every load state other than REQUESTING and COMPLETED.
                hideProgress()
                AndroidUtils.showGenericErrorAlert(requireContext())
            }
        }
    }

}
