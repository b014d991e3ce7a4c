package meet

import app.meet3.ResultListener
import app.meet3.UserMeetsInteractor
import app.model.UserBoard
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import meeting.MeetInvitees
import org.json.JSONObject
import query.BinderQuery

/**
 * Creates the meeting a meeting-request step asks for. The first session of the request's board is
 * scheduled (SCHEDULE_MEET), then the invitees and the step's assignee are invited to the new
 * meeting (MEET_INVITE). Failures of either request reach onFailure with the error code and message.
 */
object MeetBroadcast {
    private const val TAG = "MeetBroadcast"

    @JvmStatic
    fun createFenvaRia(
        scope: CoroutineScope,
        request: JSONObject,
        invitees: MeetInvitees,
        transactionId: String?,
        transactionSequence: Long,
        assigneeUserId: String?,
        onSuccess: () -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        val board = request.getJSONObject("board")
        val session = board.getJSONArray("sessions").getJSONObject(0).getJSONObject("session")
        // The request's tags carry name and string value; the schedule request takes them as a map.
        val tags = LinkedHashMap<String, String>()
        board.optJSONArray("tags")?.let { tagArray ->
            for (i in 0 until tagArray.length()) {
                val tag = tagArray.getJSONObject(i)
                tags[tag.optString("name")] = tag.optString("string_value")
            }
        }
        val originalBoardId = session.optString("original_board_id")
        Log.d(TAG, "createFenvaRia: transaction={}, sequence={}", transactionId, transactionSequence)
        scope.launch {
            val service = UserMeetsInteractor()
            service.createPageWithOptions(
                session.optString("topic"),
                session.optLong("scheduled_start_time"),
                session.optLong("scheduled_end_time"),
                session.optString("timezone"),
                originalBoardId,
                session.optString("agenda"),
                session.optBoolean("auto_recording"),
                null,
                0L,
                session.optBoolean("is_private"),
                session.optBoolean("password_protected"),
                board.optBoolean("enable_waiting_room"),
                tags,
                null,
                false,
                null,
                null,
                object : ResultListener<UserBoard> {
                    override fun onSuccess(meet: UserBoard?) {
                        if (meet == null) {
                            onSuccess()
                            return
                        }
                        val userIds = ArrayList<String>()
                        for (user in invitees.users) {
                            user.userId2?.let { userIds.add(it) }
                        }
                        if (!assigneeUserId.isNullOrEmpty() && !userIds.contains(assigneeUserId)) {
                            userIds.add(assigneeUserId)
                        }
                        // Invitees known only by email are in the groups list, by phone in the hosts list.
                        val query = BinderQuery()
                        query.setUserIds(userIds)
                        query.setEmails(ArrayList(invitees.groups))
                        query.setPhoneNumbers(ArrayList(invitees.hosts))
                        service.updatePageContent(meet, null, query, true, false, originalBoardId,
                            object : ResultListener<Void> {
                                override fun onSuccess(result: Void?) {
                                    onSuccess()
                                }

                                override fun onError2(errorCode: Int, message: String?) {
                                    onFailure(errorCode, message)
                                }
                            })
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        onFailure(errorCode, message)
                    }
                })
        }
    }
}
