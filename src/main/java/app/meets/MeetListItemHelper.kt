/*
 * Turns a tapped calendar event action into a meeting operation. performAction branches on the
 * tag's actionType: three values start or join a meet, and the rest accept, decline or exit the
 * floating window. For the start and join values, a joinMeetListener registered on the client
 * delegate takes priority and receives the event in place of local handling. startMeet and
 * joinMeet then choose between a vendor URL path and the view model's own meet calls based on
 * vendorServiceType. joinMeet can fall through to startOrJoinCall, which refuses while a phone
 * call is active.
 */
package app.meets

import android.content.Context
import app.kit.ApplicationDelegate
import app.meet.impl.MeetSessionInfo
import app.util4.BinderOpener
import app.util5.MeetUtil
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.calendar.CalendarEventViewHolder
import app.chat.live.MepClientDelegate
import com.belrazo.util.Log
import app.model.UserBinder
import app.res.MepClient
import app.res.StringRes

class MeetListItemHelper(
    private val context: Context,
    private val viewModel: MeetListViewModel
) {

    fun performAction(action: CalendarEventViewHolder.EventTag?) {
        Log.d("MeetListItemHelper", "performAction: action=$action")
        // A null action makes actionType null, which matches no branch, and unlisted values are
        // ignored too.
        when (action?.actionType) {
            0 -> {
                run {
                    // The as cast throws unless the client delegate is a MepClientDelegate.
                    val callback = (MepClient.getClientDelegate() as MepClientDelegate).joinMeetListener
                    if (callback != null) {
                        Log.i("MeetListItemHelper", "Click start button: notify callback")
                        callback.onEvent(null, MeetSessionInfo(action.event))
                        // run is inline, so this return leaves performAction entirely.
                        return
                    }
                    val meet = action.event
                    // When confirmEarlyStart returns true, it has taken over and startMeet runs
                    // later from its callback; when false, the meet starts at once with directJoin
                    // false.
                    if (!MeetUtil.confirmEarlyStart(meet, context) { _, _ ->
                            startMeet(meet, false)
                        }) {
                        startMeet(meet, false)
                    }
                }
            }

            4 -> {
                run {
                    val callback = (MepClient.getClientDelegate() as MepClientDelegate).joinMeetListener
                    if (callback != null) {
                        Log.i("MeetListItemHelper", "Click start button: notify callback")
                        callback.onEvent(null, MeetSessionInfo(action.event))
                        return
                    }
                    val meet = action.event
                    // Unlike value 0, this path skips the early-start confirmation and passes
                    // directJoin true.
                    startMeet(meet, true)
                }
            }

            1 -> {
                run {
                    val callback = (MepClient.getClientDelegate() as MepClientDelegate).joinMeetListener
                    if (callback != null) {
                        Log.i("MeetListItemHelper", "Click join button: notify callback")
                        callback.onEvent(null, MeetSessionInfo(action.event))
                        return
                    }
                    val meet = action.event
                    // The join path opens vendorJoinMeetUrl with flag true, while startMeet opens
                    // vendorStartMeetUrl with flag false.
                    if (meet.vendorServiceType == 1) {
                        Log.d("MeetListItemHelper", "joinMeet: join zoom meeting")
                        UiUtils.launchZoomUrl(context, meet.vendorJoinMeetUrl, true)
                    } else {
                        joinMeet(meet)
                    }
                }
            }

            // Accept and decline are delegated to the view model with the event as given.
            3 -> viewModel.acceptMeet(action.event)
            5 -> viewModel.declineMeet(action.event)
            2 -> UiUtils.exitFloating()
        }
    }

    private fun startMeet(meet: UserBinder, directJoin: Boolean) {
        if (meet.vendorServiceType == 1) {
            // zoom会议
            Log.d("MeetListItemHelper", "handleStartMeet: start zoom meeting")
            // The invitation goes to the meet's original board before the start URL is launched.
            MeetUtil.sendZoomInvitationToWorkspace(context, meet.meetOriginalBoardId, meet.vendorJoinMeetUrl, null)
            UiUtils.launchZoomUrl(context, meet.vendorStartMeetUrl, false)
        } else {
            // Every other vendor type goes to the view model, carrying directJoin through.
            viewModel.startMoxoMeet(meet, directJoin)
        }
    }

    private fun joinMeet(meet: UserBinder?) {
        if (meet == null)
            return
        // Only one meet at a time: if one is already in progress, a status toast is shown and
        // nothing is joined.
        if (MeetManager.isMeetInProgress()) {
            MeetUtil.showMeetStatusToast(true)
            return
        }
        MeetUtil.showBinderPicker(meet)
        // join meet
        if (BinderOpener.openUserBinder(meet, context)) {
            // nothing
        } else {
            // Reached only when openUserBinder returns false; isMxCallFlagOn picks an audio call
            // over viewModel.joinMeet.
            if (meet.isMxCallFlagOn) {
                startOrJoinCall(meet)
            } else {
                viewModel.joinMeet(meet)
            }
        }
    }

    private fun startOrJoinCall(userBinder: UserBinder) {
        // During a system phone call, a message dialog on the application context is shown and the
        // call is not joined.
        if (AndroidUtils.isPhoneInUse(context)) {
            Log.w("MeetListItemHelper", "startOrJoinCall: in system phone call, cannot start/join call")
            MXAlertDialog.showMessage(
                ApplicationDelegate.getContext(),
                ApplicationDelegate.getStringResource(StringRes.calls_are_not_allowed),
                null
            )
            return
        }
        viewModel.joinAudioCall(userBinder)
    }
}
