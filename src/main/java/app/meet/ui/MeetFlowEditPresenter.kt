package app.meet.ui

import app.chat.item.ContactInfo
import app.chat.item.MeetingInfo
import app.meetings.model.BusEvent
import app.util5.MeetUtil
import app.model.UserBoard
import app.model.UserBinder
import app.model.GroupMembership
import app.util4.UserCapUtil
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * Here "this occurrence" edits schedule a new meeting for the selected date, while normal edits
 * update the meeting in place.
 */
class MeetFlowEditPresenter : BaseMembersPresenter() {

    internal val baseScope = MainScope()

    /** The meet being edited; for "all occurrences" the series' original meet once the series is fetched. */
    internal lateinit var mMeet: UserBoard

    /** The not yet ended meets of the series, fetched for "all occurrences" (save type 30). */
    internal var meets: ArrayList<UserBoard>? = null

    internal val meetComparator = Comparator<UserBoard> { meet1, meet2 ->
        meet1.scheduledStartTime.compareTo(meet2.scheduledStartTime)
    }

    /** The meet's current members and teams. */
    internal val mAttendeeList: List<GroupMembership>
        get() = meetList

    override fun bindModel(b: UserBinder) {
        super.bindModel(b)
        mMeet = b
    }

    override fun attachView(ui: MembersView) {
        baseScope.onViewCreate(ui, this)
    }

    internal fun attachBaseView(ui: MembersView?) {
        super.attachView(ui)
    }

    override fun deleteNormalMeet() {
        baseScope.launch { app.meet.ui.deleteNormalMeet(this@MeetFlowEditPresenter) }
    }

    /** 10 deletes this occurrence, 30 every occurrence. */
    override fun onActionSelected(i: Int) {
        baseScope.launch {
            if (i == 30) {
                deleteAllMeets(this@MeetFlowEditPresenter)
            } else {
                deleteRecurringMeet(this@MeetFlowEditPresenter)
            }
        }
    }

    /** Saves for every occurrence (save type 30) through the series' original meet. */
    override fun onMeetCreated(meetingInfo: MeetingInfo, list: List<ContactInfo<*>>, list2: List<GroupMembership>) {
        updateNormalMeetInfo(baseScope, meetingInfo, list, list2)
    }

    /** Save type 10 edits this occurrence only; other types update the meet in place. */
    override fun onMeetUpdate(meetingInfo: MeetingInfo, list: List<ContactInfo<*>>, list2: List<GroupMembership>, i: Int) {
        if (i == 10) {
            updateRecurringMeetInfoWithTypeThis(meetingInfo, list, list2)
        } else {
            updateNormalMeetInfo(baseScope, meetingInfo, list, list2)
        }
    }

    override fun onRepeatMeetUpdated(
        meetingInfo: MeetingInfo,
        list: List<ContactInfo<*>>,
        list2: List<ContactInfo<*>>,
        list3: List<GroupMembership>
    ) {
        updateNormalMeetInfo(baseScope, meetingInfo, list2, list3)
    }

    private fun updateNormalMeetInfo(
        scope: CoroutineScope?,
        meetInfo: MeetingInfo,
        invites: List<ContactInfo<*>>,
        removeMembers: List<GroupMembership>
    ) {
        scope!!.launch {
            // The work runs on the main thread because it touches the view; the outer launch only
            // hands off to the Main dispatcher.
            launch(Dispatchers.Main) {
                Log.d("MeetFlowEditPresenterImpl", "updateNormalMeetInfo(), meeting info = {}", meetInfo)
                view?.showProgress()
                // clone the parameters
                val _invites = ArrayList<ContactInfo<*>>()
                // Working copies keep the loops below independent of later changes to the caller's
                // lists.
                _invites.addAll(invites)
                val _removeMembers = ArrayList<GroupMembership>()
                _removeMembers.addAll(removeMembers)

                if (mMeet == null) return@launch
                // When not the owner, only member changes are sent; time, rule and reminder edits
                // are dropped.
                if (!mMeet.isOwner) {
                    if (_removeMembers.isNotEmpty()) {
                        callRemoveMembers(mMeet, _removeMembers)
                    }
                    if (_invites.isNotEmpty()) {
                        callPreInviteMember(mMeet, _invites, false, false)
                    }
                } else {
                    // check meeting duration limitation
                    if (UserCapUtil.checkMeetDurationLimit(meetInfo.endDate.time - meetInfo.startDate.time)) {
                        // When the duration check is true, the method returns before any change is
                        // sent, after hiding progress.
                        view?.hideProgress()
                        return@launch
                    }

                    // check remove members
                    if (_removeMembers.isNotEmpty()) {
                        callRemoveMembers(mMeet, _removeMembers)
                    }

                    //if recurring event is expired, clean repeat end.
                    MeetUtil.clearExpiredRepeatEnd(meetInfo.hostId, meetInfo)
                    val datetChanged = isMeetInfoTimeChanged(meetInfo, false)
                    val updateInfo = callBuildUpdateInfo(meetInfo)
                    callUpdateMeetInfo(mMeet, updateInfo, datetChanged, false)
                    if (_invites.isNotEmpty()) {
                        callPreInviteMember(mMeet, _invites, false, false)
                    }
                    // The reminder is sent only when the chosen interval differs from the stored
                    // one, which avoids a redundant call.
                    if (meetInfo.duration != mMeet.meetReminderInterval) {
                        callSetUserRemind(meetInfo.duration)
                    }
                }
                view?.hideProgress()
                view?.setEditMode(false)
                view?.close()
            }
        }
    }

    private fun updateRecurringMeetInfoWithTypeThis(
        meetInfo: MeetingInfo?,
        invitees: List<ContactInfo<*>>,
        attendees: List<GroupMembership>
    ) {
        baseScope.launch {
            launch(Dispatchers.Main) {
                if (mMeet == null || disposables == null) return@launch
                if (meetInfo == null) return@launch

                Log.d(
                    "MeetFlowEditPresenterImpl",
                    "updateRecurringMeetInfoWithTypeThis(), meeting info = {}",
                    meetInfo
                )

                // check meeting duration limitation
                if (UserCapUtil.checkMeetDurationLimit(meetInfo.endDate.time - meetInfo.startDate.time)) {
                    return@launch
                }
                val invites: MutableList<ContactInfo<*>> = ArrayList()
                invites.addAll(invitees)
                val removeMemberships: MutableList<GroupMembership> = ArrayList()
                removeMemberships.addAll(attendees)

                // This flag is set before scheduling and is reset if scheduling gives no binder.
                restarting = true
                view?.showProgress()

                // creating new recurring meet series.
                val meetingInfo: MeetingInfo = callToMeetInfo(mMeet)
                // The unique id is cleared and the recording URL emptied so the copied info
                // schedules a separate meeting instead of pointing at the current one.
                meetingInfo.hostId = null
                meetingInfo.recordingUrl = ""
                val meetBinder: UserBoard? = callScheduleMeet(meetingInfo)
                // If scheduling gives no binder, the method hides progress and returns with the
                // view left open.
                if (meetBinder == null) {
                    restarting = false
                    view?.hideProgress()
                    return@launch
                }
                val postInvite: MutableList<ContactInfo<*>> =
                    java.util.ArrayList()
                val preInvite: MutableList<ContactInfo<*>> =
                    java.util.ArrayList()
                // split the current attendees into two invite groups for the new meeting
                for (member in mAttendeeList) {
                    if (member.isDisabled) continue
                    if (member.isHost) continue
                    // Other users with status 0 or access level 10 go to the first invite call
                    // with both flags true. Self and every other member go to the second with the
                    // first flag false. Disabled members and the host are never re-invited.
                    if (!member.isSelf && (member.status == 0 || member.accessLevel == 10)) {
                        preInvite.add(
                            ContactInfo(member)
                        )
                    } else {
                        postInvite.add(
                            ContactInfo(member)
                        )
                    }
                }

                // invite the current members to the new meeting
                callPreInviteMember(meetBinder, preInvite, true, true, mMeet.boardId)
                callPreInviteMember(meetBinder, postInvite, false, true, mMeet.boardId)

                // remove attendees
                if (removeMemberships.isNotEmpty()) {
                    callRemoveMembers(meetBinder, removeMemberships)
                }

                // if rrule is changed, update the new meeting
                if (isRepeatChanged(meetInfo)) {
                    val datetChanged = isMeetInfoTimeChanged(meetInfo, false)
                    val updateInfo = callBuildUpdateInfo(meetInfo)
                    // The rule and recurring tag are cleared so the new meeting takes the edited
                    // time without carrying the series repeat.
                    updateInfo.setrRule(null)
                    updateInfo.setRecurringTag("")
                    callUpdateMeetInfo(meetBinder, updateInfo, datetChanged, false)
                }

                // invite the newly added contacts
                if (invites.isNotEmpty()) {
                    callPreInviteMember(
                        meetBinder,
                        invites,
                        false,
                        false
                    )
                }

                // This runs only after the new meeting is scheduled, invited and updated.
                callTagThisDate(true)

                // post an event for the new meeting binder
                EventBus.getDefault().post(
                    BusEvent(
                        meetBinder,
                        211
                    )
                )
                view?.hideProgress()
                view?.setEditMode(false)
                view?.close()
            }
        }
    }
}
