package pribetra

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.call3.CallManager
import app.chat.live.MEPChat
import app.chat.live.MepClientDelegate
import app.chat3.Chat
import app.core.UserItem
import app.meet3.PresenceInteractor
import app.meet3.ResultListener
import app.model.GroupMembership
import app.model.UserBinder
import app.repository.Fetcher
import app.res.MepClient
import app.resource.LoadResult
import app.sync.PagedChangeListener
import app.sync.SessionManager
import app.sync.UnreadBinderIndex
import app.ui.listener.ResultCallback
import call.CallSession
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.util.Log
import java.util.Collections

/**
 * Splits archived conversations into three sorted lists (flow, group, team) and reports changes
 * through presenceState; call registerListener before any list is read.
 */
class PribeTraViewModel : ViewModel() {
    val teamList: MutableList<UserBinder> = ArrayList()
    val flowList: MutableList<UserBinder> = ArrayList()
    val groupList: MutableList<UserBinder> = ArrayList()

    var teamTotal: Int = 0
        private set
    var flowTotal: Int = 0
        private set
    var groupTotal: Int = 0
        private set

    private lateinit var manager: UnreadBinderIndex
    private val comparator: Comparator<UserBinder> = ArchivedComparator()

    val presenceState = MutableLiveData<LoadResult<Boolean>>()
    val audioCallState = MutableLiveData<LoadResult<UserBinder>>()

    private val listener = object : PagedChangeListener<UserBinder> {
        override fun onItemsAdded(list: MutableCollection<UserBinder>?) {
            sortList(teamList)
            sortList(flowList)
            sortList(groupList)
            presenceState.value = LoadResult(LoadResult.LoadState.COMPLETED)
        }

        override fun onItemsLoaded(conversations: MutableCollection<UserBinder>?) {
            if (conversations == null) {
                return
            }
            teamList.clear()
            flowList.clear()
            groupList.clear()
            val tempList = ArrayList<UserBinder>()
            conversations.forEach {
                if (it.isBoardType100) {
                    tempList.add(it)
                }
            }
            flowList.addAll(tempList)

            tempList.clear()
            conversations.forEach {
                if (it.isRegularBoard) {
                    tempList.add(it)
                }
            }
            groupList.addAll(tempList)

            // Removing the flow and group members leaves only the team conversations, so each
            // conversation lands in exactly one list; this mutates the caller's collection.
            conversations.removeAll(flowList.toSet())
            conversations.removeAll(groupList.toSet())
            teamList.addAll(conversations)
            sortList(teamList)
            sortList(flowList)
            sortList(groupList)
            // Totals are computed only on a full load, not on add, update or remove, so they can
            // go stale between loads.
            computeTotals()
            Log.d(
                TAG, "team size=" + teamList.size +
                        ", flow size =" + flowList.size +
                        ", groups size=" + groupList.size
            )
            presenceState.value = LoadResult(LoadResult.LoadState.COMPLETED)

            // Presence is queried only for team conversations, using each binder's owner.
            queryPresence()
        }

        override fun onItemsUpdated(conversations: MutableCollection<UserBinder>?) {
            // Updated items are appended without removing an earlier copy, so an item already
            // present can appear twice.
            conversations?.forEach {
                if (it.isBoardType100) {
                    flowList.add(it)
                } else if (it.isRegularBoard) {
                    groupList.add(it)
                } else {
                    teamList.add(it)
                }
            }

            sortList(teamList)
            sortList(flowList)
            sortList(groupList)
            presenceState.value = LoadResult(LoadResult.LoadState.COMPLETED)

            queryPresence()
        }

        override fun onItemsRemoved(conversations: MutableCollection<UserBinder>?) {
            conversations?.forEach {
                if (it.isBoardType100) {
                    flowList.remove(it)
                } else if (it.isRegularBoard) {
                    groupList.remove(it)
                } else {
                    teamList.remove(it)
                }
            }

            sortList(teamList)
            sortList(flowList)
            sortList(groupList)
            presenceState.value = LoadResult(LoadResult.LoadState.COMPLETED)
        }
    }

    /**
     * Each total sums the unread counts of items past the first UNREAD_NUM. For example, with five
     * team items whose counts are 1,2,3,4,5, teamTotal is 4+5 = 9.
     */
    private fun computeTotals() {
        // When a list has UNREAD_NUM items or fewer, its total keeps its previous value instead of
        // being reset to zero.
        if (teamList.size > UNREAD_NUM) {
            teamTotal = 0
            for ((index, bt) in teamList.withIndex()) {
                if (index >= UNREAD_NUM) {
                    teamTotal += bt.feedUnreadCount
                }
            }
        }

        if (flowList.size > UNREAD_NUM) {
            flowTotal = 0
            for ((index, bt) in flowList.withIndex()) {
                if (index >= UNREAD_NUM) {
                    flowTotal += bt.feedUnreadCount
                }
            }
        }

        if (groupList.size > UNREAD_NUM) {
            groupTotal = 0
            for ((index, bt) in groupList.withIndex()) {
                if (index >= UNREAD_NUM) {
                    groupTotal += bt.feedUnreadCount
                }
            }
        }
    }

    /**
     * An empty team list skips the query entirely; on failure presenceState is left unchanged.
     */
    private fun queryPresence() {
        if (teamList.isEmpty()) {
            return
        }
        val uids: MutableList<GroupMembership> = ArrayList()
        for (binder in teamList) {
            val comp = binder.owner
            uids.add(comp)
        }
        SessionManager.getInstance()
            .presenceManager
            .queryPresenceList(uids, object : ResultListener<List<PresenceInteractor.PresenceData>> {
                override fun onSuccess(result: List<PresenceInteractor.PresenceData>?) {
                    Log.d(TAG, "query presence status successfully.")
                    presenceState.value = LoadResult(LoadResult.LoadState.COMPLETED)
                }

                override fun onError2(errorCode: Int, message: String) {
                    Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, message)
                }
            })
    }

    /**
     * The list is sorted in place even though it is typed as List, so only the mutable lists above
     * may be passed in.
     */
    private fun sortList(list: List<UserBinder>) {
        // Enable caching during the sort
        list.forEach { it.setCacheEnabled(true) }
        Collections.sort(list, comparator)
        // Disable caching again
        list.forEach { it.setCacheEnabled(false) }
    }

    override fun onCleared() {
        super.onCleared()
        // Throws if registerListener was never called, because manager is lateinit.
        manager.removeListener(listener)
    }

    fun registerListener() {
        presenceState.value = LoadResult(LoadResult.LoadState.REQUESTING)

        // Assigning manager here initialises it for onCleared; calling this twice adds the same
        // listener again.
        manager = SessionManager.getInstance().binderManager
        manager.addListener(listener)
    }

    /**
     * 拨打音频电话
     */
    fun startAudioCall4(userBinder: UserBinder) {
        Log.d(TAG, "startAudioCall()")
        // A registered contact handler takes the call first, then a call-button handler; only when
        // neither is registered does the built-in call flow run.
        val contactHandler = (MepClient.getClientDelegate() as MepClientDelegate).contactHandler
        contactHandler?.let {
            Log.i(TAG, "startAudioCall: didTapCall")
            it.onEntityUpdate(MEPChat(Chat(userBinder)), null)
            return
        }

        val callButtonHandler = (MepClient.getClientDelegate() as MepClientDelegate).callButtonHandler
        callButtonHandler?.let {
            Log.i(TAG, "startAudioCall: didTapMeetNow")
            it.onEntityEvent(MEPChat(Chat(userBinder)), null)
            return
        }

        audioCallState.value = LoadResult(LoadResult.LoadState.REQUESTING)
        val peer = userBinder.owner
        peer?.let {
            val meetServiceType = SessionManager.getInstance()
                    .messageCache
                    .settings
                    .sessionServiceType
            Log.d(TAG, "doStartAudioCall: meetServiceType={}", meetServiceType)
            // Only the default meet service places the call here. Other service types report
            // COMPLETED straight away with the binder, leaving the observer to handle the call.
            if (SESSION_DEFAULT == meetServiceType) {
                val options = Fetcher.RequestOptions()
                options.forceNetwork = true
                options.useCache = false
                options.persist = SessionManager.getInstance().messageManager.canAutoRecordMeet()
                options.user = userBinder
                options.paused = false
                MeetManager.getInstance()
                        .startCall(null, UserItem(it), options, object : ResultCallback<CallSession> {
                            override fun onSuccess(session: CallSession?) {
                                CallManager.getInstance().setCall(session)
                                audioCallState.value = LoadResult(userBinder, LoadResult.LoadState.COMPLETED)
                            }

                            override fun onError2(errorCode: Int, errorMsg: String) {
                                Log.w(TAG, "startAudioCall() onError, errorCode={}, message={}", errorCode, errorMsg)
                                audioCallState.value = LoadResult(LoadResult.LoadState.FAILED, errorCode)
                            }

                        })
            } else {
                audioCallState.value = LoadResult(userBinder, LoadResult.LoadState.COMPLETED)
            }
        } ?: let {
            Log.w(TAG, "Peer is null.")
            audioCallState.value = LoadResult(LoadResult.LoadState.FAILED)
        }
    }

    companion object {
        private const val TAG = "PribeTraViewModel"
        private const val UNREAD_NUM = 3
        private const val SESSION_DEFAULT = "SERVICE_DEFAULT"
    }
}
