/*
 * Starts an immediate one-hour meeting. A call-button click builds a MeetingInfo from the topic
 * input, or from defaultTopic when the input is empty, and asks the activity-scoped ZMViewModel to
 * schedule it with the delegate's client token. The scheduleResult observer set up in
 * onViewCreated passes each result to handleCreateResult. There, a "RESPONSE_OK" code sends an
 * invitation to the matched binder's board, opens the returned start URL and finishes the
 * activity; other states and codes show a generic error alert. onViewCreated must run before a
 * click, since it initializes viewModel and viewDelegate.
 */
package app.zoom.view

import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.chat.item.MeetingInfo
import app.model.docs.ScheduledMeet
import app.res.IdRes
import app.resource.LoadResult
import app.util5.MeetUtil
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.util.Log
import java.util.Calendar

class CallNowFragment : com.belrazo.mepsdk.calendar.CallNowFragment() {
    /**
     * Obtained from ViewModelProvider(requireActivity()), so it is shared with the hosting
     * activity rather than tied to this fragment.
     */
    private lateinit var viewModel: ZMViewModel

    private lateinit var viewDelegate: ZoomAuthDelegate

    private lateinit var menuItem: MenuItem

    private fun handleCreateResult(result: LoadResult<ScheduledMeet?>) {
        when(result.state) {
            LoadResult.LoadState.REQUESTING -> {
                showProgress()
            }
            LoadResult.LoadState.COMPLETED -> {
                hideProgress()
                // A COMPLETED result with null data only hides progress: no alert and no
                // navigation.
                result.data?.let {
                    val scheduleMeet = it
                    if (TextUtils.equals("RESPONSE_OK", scheduleMeet.code)) {
                        val members = memberListController.members
                        // A binder passed in wins; otherwise the binder is looked up from the
                        // first member only when hasEntities returns true, so members must be
                        // non-empty in that case.
                        val existingBinder = userBinder ?: if (presenter.hasEntities(members))
                            presenter.getMeetForEntity(members[0].user)
                        else null
                        Log.d("ZMCallNow", "onViewCreated: existingBinder={}", existingBinder)
                        // The invitation goes out only when a binder with a non-empty boardId was
                        // found; a missing email is sent as an empty string.
                        if (existingBinder != null && !existingBinder.boardId.isNullOrEmpty()) {
                            MeetUtil.sendZoomInvitationToWorkspace(requireContext(), existingBinder.boardId,
                                scheduleMeet.meetData?.email ?: "", null)
                        }
                        // A missing url becomes an empty string, which is still passed to
                        // launchZoomUrl before the activity finishes.
                        val startUrl = scheduleMeet.meetData?.url ?: ""
                        UiUtils.launchZoomUrl(requireContext(), startUrl, false)
                        requireActivity().finish()
                    } else {
                        AndroidUtils.showGenericErrorAlert(requireContext())
                    }
                }
            }
            else -> {
                hideProgress()
                AndroidUtils.showGenericErrorAlert(requireContext())
            }
        }
    }

    override fun onCallButtonClicked() {
        val meetingInfo = MeetingInfo()
        var topic = topicInput.text.toString()
        // TextUtils.isEmpty is true only for null or zero length, so a whitespace-only topic is
        // kept as typed.
        if (TextUtils.isEmpty(topic)) {
            topic = defaultTopic
        }
        UiUtils.hideKeyboardForView(getActivity(), topicInput)
        meetingInfo.meetingName = topic
        val calendar = Calendar.getInstance()
        meetingInfo.startDate = calendar.time
        // Example: a click at 14:20 gives start 14:20 and end 15:20; adding to HOUR_OF_DAY rolls
        // the date, so a 23:30 start ends at 00:30 the next day.
        calendar.add(Calendar.HOUR_OF_DAY, 1)
        meetingInfo.endDate = calendar.time
        meetingInfo.layout = 1
        Log.d("ZMCallNow", "performStartMeet: record type=${meetingInfo.joinPermission}")
        // The outcome arrives later through scheduleResult and is handled by handleCreateResult.
        viewModel.scheduleMeet(meetingInfo, viewDelegate.clientToken)
    }

    /**
     * Constant overrides of base-class flags; each getter returns the same value on every call.
     */
    override val isTopicHidden: Boolean
        get() {
            return true
        }

    override val isRecordEnabled: Boolean
        get() {
            return false
        }

    override val isSessionLimitEnabled: Boolean
        get() {
            return false
        }

    override val isMemberListVisible: Boolean
        get() {
            return false
        }

    /**
     * Left empty so member count updates from the base class do nothing here.
     */
    override fun updateMemberCount() {
        //no - op
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(ZMViewModel::class.java)
        // Must be looked up before bindViews below, which receives this item.
        menuItem = toolbar.menu.findItem(IdRes.menu_item_btn)
        viewDelegate = ZoomAuthDelegate(this, viewModel, clientToken, true)
        // Observing with viewLifecycleOwner ties result delivery to this fragment's view
        // lifecycle.
        viewModel.scheduleResult.observe(viewLifecycleOwner, { handleCreateResult(it) })
        viewDelegate.bindViews(view, menuItem)
    }
}
