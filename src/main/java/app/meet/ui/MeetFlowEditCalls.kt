/*
 * Suspending wrappers that MeetFlowEditPresenter uses to edit, schedule, invite to, tag and delete
 * meets: each turns one callback call on the presenter's disposables, or on a short-lived
 * ApiClient from loadInteractor, into a suspend point that the named callback class resumes.
 * callToMeetInfo copies a meet into the MeetingInfo the edit form works on, and
 * callBuildUpdateInfo later compares that form with the current values to produce the
 * MeetUpdateInfo that callUpdateMeetInfo sends. The functions read and write presenter state such
 * as mMeet, binder, meetUrl, membersService and meetSettings.
 */
package app.meet.ui

import android.text.TextUtils
import app.chat.item.ContactInfo
import app.chat.item.MeetingInfo
import app.kit.ApplicationDelegate
import app.meet3.ApiClient
import app.meet3.BinderActionsFactory
import app.meet3.ResultListener
import app.model.UserBoard
import app.model.GroupMembership
import app.model.UserBinder
import app.model.UserProfile
import app.util2.StringUtil
import app.util5.TimeZoneUtils
import com.belrazo.util.Log
import com.google.ical.values.DateTimeValueImpl
import kotlinx.coroutines.suspendCancellableCoroutine
import query.BinderQuery
import session.BinderDetails
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import kotlin.coroutines.resume

// The server calls of MeetFlowEditPresenter, each suspended until its callback answers.

private const val TAG = "MeetFlowEditPresenterImpl"

/** A member-list interactor loaded with the given meet; the caller disconnects it. */
private suspend fun loadInteractor(meet: UserBoard): ApiClient = suspendCancellableCoroutine { continuation ->
    val interactor: ApiClient = BinderActionsFactory()
    // fetchProfile takes a UserBinder, so a board of another kind is wrapped by its object id and
    // item id.
    val userBinder = meet as? UserBinder ?: UserBinder(meet.objectId, meet.itemId)
    interactor.fetchProfile(userBinder, object : ResultListener<BinderDetails> {
        override fun onSuccess(details: BinderDetails?) {
            continuation.resume(interactor)
        }

        // An error also resumes with the interactor, so the caller goes on with its request and
        // still reaches its disconnect; nothing tells it that the profile fetch failed.
        override fun onError2(errorCode: Int, message: String?) {
            continuation.resume(interactor)
        }
    })
}

/**
 * Splits the chosen members by isTeam into team ids and member ids and sends both in one
 * removeMembers request, e.g. two users and one team give memberIds of size 2 and teamIds of size
 * 1.
 */
internal suspend fun MeetFlowEditPresenter.callRemoveMembers(meet: UserBoard, members: List<GroupMembership>) {
    val interactor = loadInteractor(meet)
    val memberIds = ArrayList<String>()
    val teamIds = ArrayList<String>()
    for (member in members) {
        if (member.isTeam) {
            teamIds.add(member.id)
        } else {
            memberIds.add(member.id)
        }
    }
    try {
        suspendCancellableCoroutine<Void?> { continuation ->
            interactor.removeMembers(memberIds, teamIds, RemoveMemberCallback(continuation))
        }
    } finally {
        // Runs whether the removal answers, fails or is cancelled, so the interactor loaded above
        // is released in each case.
        interactor.disconnect()
    }
}

/**
 * Sorts each contact into one of four lists by its first match: a team membership gives its group
 * id, a profile with an email gives the email even when it also has a user id, a profile without
 * email gives its user id, and anything else gives its phone number; a contact matching none is
 * dropped. All four lists go out in one BinderQuery through updatePageContent.
 */
internal suspend fun MeetFlowEditPresenter.callPreInviteMember(
    meet: UserBoard,
    members: List<ContactInfo<*>>,
    firstTime: Boolean,
    closeAfterInvite: Boolean,
    parentId: String? = null
) {
    Log.d(TAG, "inviteMembers members = {}, firstTime = {}", members, firstTime)
    val emails = ArrayList<String>()
    val userIds = ArrayList<String>()
    val groupIds = ArrayList<String>()
    val phoneNumbers = ArrayList<String>()
    for (invite in members) {
        val value = invite.value
        if (value is GroupMembership && value.isTeam) {
            groupIds.add(value.id)
        } else if (value is UserProfile && !TextUtils.isEmpty(value.email)) {
            emails.add(value.email)
        } else if (value is UserProfile && !TextUtils.isEmpty(value.userId)) {
            userIds.add(value.userId)
        } else if (!TextUtils.isEmpty(invite.phoneNumber)) {
            phoneNumbers.add(invite.phoneNumber)
        }
    }
    // Nothing left to invite, e.g. only contacts without email, id or phone: returns without a
    // server call and without suspending.
    if (emails.isEmpty() && userIds.isEmpty() && groupIds.isEmpty() && phoneNumbers.isEmpty()) return
    val query = BinderQuery()
    query.setEmails(emails)
    query.setUserIds(userIds)
    query.setGroupIds(groupIds)
    query.setPhoneNumbers(phoneNumbers)
    suspendCancellableCoroutine<Void?> { continuation ->
        disposables.updatePageContent(meet, null, query, firstTime, closeAfterInvite, parentId,
            InviteToMeetCallback(continuation))
    }
}

/**
 * Builds the update by comparing the form field by field with mMeet, meetSettings and
 * membersService, reading each value under the name callToMeetInfo stores it in; only differing
 * fields are set.
 */
internal fun MeetFlowEditPresenter.callBuildUpdateInfo(meetInfo: MeetingInfo): MeetUpdateInfo {
    val meet = mMeet
    var rrule = ""
    val converterProvider = ApplicationDelegate.getInstance().serverHelper
    if (converterProvider != null) {
        // The current rule is passed through the converter's deserialize and serialize so the
        // comparison uses the converter's output form; with no serverHelper it stays empty, so any
        // non-empty hostId counts as a change.
        rrule = converterProvider.converter.serialize(converterProvider.converter.deserialize(meet.rrule))
    }
    // Only what differs from the current meet is set; the rest stays null, meaning unchanged.
    val info = MeetUpdateInfo()
    if (meet.displayName != meetInfo.meetingName) info.title = meetInfo.meetingName
    // Times are compared in epoch milliseconds; a start moved by one minute differs by 60000 and
    // sets startTime to the form's Date.
    if (meet.scheduledStartTime != meetInfo.startDate.time) info.startTime = meetInfo.startDate
    if (meet.scheduledEndTime != meetInfo.endDate.time) info.endTime = meetInfo.endDate
    if (meet.meetTimezone != meetInfo.topic) info.timeZone = meetInfo.topic
    if (meet.meetAgenda != meetInfo.joinUrl) info.description = meetInfo.joinUrl
    // Compared with membersService.isConnected, the same value callToMeetInfo put in isConnected,
    // so an untouched switch adds nothing.
    if (membersService.isConnected != meetInfo.isConnected) info.videoEnabled = meetInfo.isConnected
    if (rrule != meetInfo.hostId) info.setrRule(meetInfo.hostId)
    if (meet.exdate != meetInfo.recordingUrl) info.recurringTag = meetInfo.recordingUrl
    if (meetSettings.isApiHostVideoOn != meetInfo.isMuteOnEntry) info.hostVideoOn = meetInfo.isMuteOnEntry
    if (meetSettings.isApiParticipantVideoOn != meetInfo.isHostVideo) info.participantVideoOn = meetInfo.isHostVideo
    if (meet.meetReminderInterval != meetInfo.duration) info.remindInterval = meetInfo.duration
    if (meetSettings.isApiMuteParticipantsUponEntry != meetInfo.isAutoRecord) info.muteParticipants = meetInfo.isAutoRecord
    if (meet.isPrivate != meetInfo.isPrivateMeeting) info.allowJoinEarly = meetInfo.isPrivateMeeting
    if (meet.isPasswordProtected != meetInfo.isPasswordProtected) info.autoRecord = meetInfo.isPasswordProtected
    if (meet.isWaitingRoomEnabled != meetInfo.isWaitingRoomEnabled) info.recordEnabled = meetInfo.isWaitingRoomEnabled
    return info
}

internal suspend fun MeetFlowEditPresenter.callUpdateMeetInfo(
    meet: UserBoard,
    info: MeetUpdateInfo,
    resetAcceptState: Boolean,
    skipNotification: Boolean
) = suspendCancellableCoroutine<Void?> { continuation ->
    Log.d(TAG, "updateMeetInfoNew start $meet")
    // A time left unchanged is passed as 0.
    val startTime = info.startTime?.time ?: 0L
    val endTime = info.endTime?.time ?: 0L
    // Sends every field of the update in one updatePageDetails call together with the meet's
    // original board id; fields left null in info are passed as null, and the coroutine resumes
    // when UpdateMeetInfoCallback answers.
    disposables.updatePageDetails(meet, meet.meetOriginalBoardId, info.title, startTime, endTime,
        info.timeZone, info.description, info.videoEnabled, info.getrRule(), info.recurringTag,
        resetAcceptState, skipNotification, info.hostVideoOn, info.participantVideoOn, info.remindInterval,
        info.muteParticipants, info.allowJoinEarly, info.autoRecord, info.recordEnabled,
        UpdateMeetInfoCallback(continuation))
}

internal suspend fun MeetFlowEditPresenter.callSetUserRemind(interval: Long) = suspendCancellableCoroutine<Void?> { continuation ->
    Log.d(TAG, "setUserRemindNew $interval")
    // Applies to mMeet rather than to a meet passed in; the call resumes through
    // ResultVoidCallback.
    disposables.movePage(mMeet, interval, ResultVoidCallback(continuation))
}

/**
 * Fills the edit form from a meet; several values travel under other names: time zone in topic,
 * agenda in joinUrl, rule in hostId, exclusions in recordingUrl, host video in isMuteOnEntry,
 * participant video in isHostVideo, mute upon entry in isAutoRecord and reminder in duration.
 */
internal fun MeetFlowEditPresenter.callToMeetInfo(meet: UserBoard): MeetingInfo {
    val meetingInfo = MeetingInfo()
    meetingInfo.meetingName = meet.displayName
    meetingInfo.joinUrl = meet.meetAgenda
    meetingInfo.startDate = Date(meet.scheduledStartTime)
    meetingInfo.endDate = Date(meet.scheduledEndTime)
    meetingInfo.hostId = meet.rrule
    meetingInfo.topic = meet.meetTimezone
    meetingInfo.recordingUrl = meet.exdate
    // Marks the form as editing an existing meet.
    meetingInfo.setEditMode(true)
    meetingInfo.isMuteOnEntry = meet.isHostVideoOn
    meetingInfo.isHostVideo = meet.isParticipantVideoOn
    meetingInfo.isConnected = membersService.isConnected
    meetingInfo.duration = meet.meetReminderInterval
    meetingInfo.isAutoRecord = meet.isMuteParticipantsUponEntry
    meetingInfo.isWaitingRoomEnabled = meet.isWaitingRoomEnabled
    meetingInfo.isPasswordProtected = meet.isPasswordProtected
    meetingInfo.isPrivateMeeting = meet.isPrivate
    return meetingInfo
}

internal suspend fun MeetFlowEditPresenter.callScheduleMeet(meetInfo: MeetingInfo) = suspendCancellableCoroutine<UserBoard?> { continuation ->
    Log.d(TAG, "scheduleMeetNew")
    // The three video and mute flags go as attributes set to "1" only when true, so a false flag
    // is left out rather than sent as "0".
    val attrs: MutableMap<String, String> = HashMap()
    if (meetInfo.isMuteOnEntry) {
        attrs["API_host_video_on"] = "1"
    }
    if (meetInfo.isHostVideo) {
        attrs["API_participant_video_on"] = "1"
    }
    if (meetInfo.isAutoRecord) {
        attrs["API_mute_participants_upon_entry"] = "1"
    }
    // Links the new meeting to the series through the original session key.
    attrs["API_originalSessionKey"] = meetUrl ?: ""
    // ScheduleMeetCallback gets the presenter as well and resumes the coroutine with a UserBoard?
    // value.
    disposables.createPage(meetInfo.meetingName, meetInfo.startDate.time, meetInfo.endDate.time,
        meetInfo.topic, null, meetInfo.joinUrl, meetInfo.isConnected, meetInfo.hostId,
        meetInfo.duration, meetInfo.isPrivateMeeting, meetInfo.isPasswordProtected,
        meetInfo.isWaitingRoomEnabled, attrs, null, ScheduleMeetCallback(continuation, this))
}

/**
 * Excludes the current occurrence's date from the recurring meet, appending it to the exclusions
 * already there.
 */
internal suspend fun MeetFlowEditPresenter.callTagThisDate(sendPush: Boolean) {
    val meet = mMeet
    // The calendar uses the meet's time zone so the fields read below are local to the meet, not
    // to the device.
    val cal = GregorianCalendar(TimeZoneUtils.createZoneInfo(meet.meetTimezone).timeZone)
    // The occurrence time comes from the presenter's binder, while the time zone and the existing
    // exclusions come from mMeet.
    cal.timeInMillis = binder.scheduledStartTime
    // Calendar months run from 0 while DateTimeValueImpl takes months 1 to 12, hence the +1: March
    // is 2 in the calendar and is passed as 3.
    val date = DateTimeValueImpl(cal[Calendar.YEAR], cal[Calendar.MONTH] + 1, cal[Calendar.DAY_OF_MONTH],
        cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE], cal[Calendar.SECOND])
    // With no exclusions the tag is just this date; otherwise it is appended after a comma, so "A"
    // becomes "A," followed by this date.
    val tag = if (TextUtils.isEmpty(meet.exdate)) date.toString() else meet.exdate + "," + date
    val info = MeetUpdateInfo()
    info.recurringTag = tag
    // Only recurringTag is set, so nothing else changes; acceptances are not reset, and the
    // notification is skipped unless sendPush is true.
    callUpdateMeetInfo(meet, info, false, !sendPush)
}

internal suspend fun callDeleteSingleMeet(presenter: MeetFlowEditPresenter, meet: UserBoard) {
    Log.d(TAG, "deleteNormalMeetNew $meet")
    // A meet that has started or ended cannot be deleted.
    if (meet.isMeetStarted || meet.isMeetEnded) return
    // The deletion request goes out through refreshPage and the function waits for
    // DeleteNormalMeetCallback.
    suspendCancellableCoroutine<Void?> { continuation ->
        presenter.disposables.refreshPage(meet, DeleteNormalMeetCallback(continuation))
    }
}

/**
 * These top-level forms take the presenter as a plain parameter; each needs its own JVM name
 * because it compiles to the same static signature as the extension it calls.
 */
@JvmName("callToMeetInfoOf")
internal fun callToMeetInfo(presenter: MeetFlowEditPresenter, meet: UserBoard): MeetingInfo =
    presenter.callToMeetInfo(meet)

@JvmName("callScheduleMeetOf")
internal suspend fun callScheduleMeet(presenter: MeetFlowEditPresenter, meetInfo: MeetingInfo): UserBoard? =
    presenter.callScheduleMeet(meetInfo)

@JvmName("callPreInviteMemberOf")
internal suspend fun callPreInviteMember(
    presenter: MeetFlowEditPresenter,
    binder: UserBoard,
    members: List<ContactInfo<*>>,
    firstTime: Boolean,
    closeAfterInvite: Boolean,
    parentId: String?
) = presenter.callPreInviteMember(binder, members, firstTime, closeAfterInvite, parentId)

@JvmName("callTagThisDateOf")
internal suspend fun callTagThisDate(presenter: MeetFlowEditPresenter, sendPush: Boolean) =
    presenter.callTagThisDate(sendPush)

/** Stores the session key as the meet's original session key, then reads the key back. */
internal suspend fun callUpdateOriginalSessionKeyPre(presenter: MeetFlowEditPresenter, meet: UserBoard, sessionKey: String?) {
    val interactor = loadInteractor(meet)
    val attrs: MutableMap<String, String?> = HashMap()
    attrs["API_originalSessionKey"] = sessionKey
    try {
        suspendCancellableCoroutine<Void?> { continuation ->
            interactor.saveMap(attrs, object : ResultListener<Void> {
                override fun onSuccess(result: Void?) {
                    // meetUrl is taken from the binder's meetSessionKey rather than from
                    // sessionKey; on error meetUrl keeps its old value and the function still
                    // returns normally.
                    presenter.meetUrl = presenter.binder.meetSessionKey
                    continuation.resume(null)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    continuation.resume(null)
                }
            })
        }
    } finally {
        // Disconnects even when saveMap fails or the coroutine is cancelled.
        interactor.disconnect()
    }
}

internal fun callSuperOnMeetEvent(presenter: MeetFlowEditPresenter, view: MembersView?) {
    // Only passes the view, which may be null, to attachBaseView.
    presenter.attachBaseView(view)
}

/** The meets sharing this meet's original session key; null when there is none or the fetch fails. */
internal suspend fun callFetchAllMeets(presenter: MeetFlowEditPresenter): Collection<UserBoard>? {
    if (StringUtil.isEmpty(presenter.meetUrl)) return null
    // The fetch is keyed by meetUrl, which callUpdateOriginalSessionKeyPre refreshes after storing
    // a key.
    return suspendCancellableCoroutine { continuation ->
        presenter.disposables.fetchPagesByOwner(presenter.meetUrl, FetchSameTagMeetsCallback(continuation))
    }
}
