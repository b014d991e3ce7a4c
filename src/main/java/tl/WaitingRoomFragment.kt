/*
 * Roster status reaches one decision point, checkMyRoster, from three sources: the one-off
 * listLists fetch and both the start and result callbacks of the query listener. The meet read
 * from the "meet" argument is kept in a field so that this decision can build the joiner. Each
 * exit path disconnects the API client before it finishes the activity, and onDestroy disconnects
 * again and cleans up the meet event subscription.
 */
package tl

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.core.TermsManager
import app.meet3.ApiClient
import app.meet3.MeetSessionSubscriber
import app.meet3.ResultListener
import app.model.SessionRoster
import app.model.UserBinder
import app.util5.MeetUtil
import com.belrazo.util.Log
import com.talmelor.pestdaily.R
import meet.join2.MeetJoiner
import session.RosterStatus
import session.ServiceLocator

/**
 * Where a user waits to be let into a meet. It joins the meet's binder, follows the waiting room
 * rosters and, by the user's own roster, joins the meet once approved or shows the error dialog
 * once blocked. Back, or the meet's end by its host, leaves the waiting room.
 */
class WaitingRoomFragment : Fragment() {
    private val apiClient: ApiClient = TermsManager.getInstance().newBinderService()
    private var meet: UserBinder? = null
    private var meetEvents: MeetSessionSubscriber? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_waiting_room, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a "meet" argument the fragment stays blank: no field is set and no listener or
        // subscription is registered, so onDestroy finds meetEvents null.
        val meet: UserBinder = arguments?.getParcelable("meet") ?: return
        this.meet = meet
        view.findViewById<TextView>(R.id.waiting_room_meet_name).text = meet.name

        apiClient.fetchDetails(meet.board.id, null)
        apiClient.setQueryListener(object : ApiClient.QueryListener {
            override fun onQueryStart(rosters: List<SessionRoster>?) {
                rosters?.let { checkMyRoster(it) }
            }

            override fun onQueryResult(rosters: List<SessionRoster>?) {
                rosters?.let { checkMyRoster(it) }
            }

            override fun onQueryError(rosters: List<SessionRoster>?) {
                // Rosters taken out of the waiting room; nothing to act on here.
            }
        })
        // The meet's end by its host (MEET_ENDED on its binder) leaves the waiting room.
        meetEvents = MeetSessionSubscriber(ServiceLocator.getBinderSdkApi(), meet.board.id).apply {
            setMeetingStateListener(object : MeetSessionSubscriber.MeetingStateListener {
                override fun onSessionEnded() = handleBackPress()
                override fun onConferenceStarted() {}
                override fun onSessionReady() {}
                override fun onSessionExpired() {}
                override fun onHostChanged() {}
                override fun onPresenterChanged() {}
                override fun onElapsedTime(elapsedTime: Long) {}
                override fun onLockStatusChanged() {}
            })
            subscribeEvents()
        }
        // This reads the rosters as they stand now, apart from the query listener's callbacks. A
        // failure is only logged, and the screen keeps waiting on the listener.
        apiClient.listLists(object : ResultListener<List<SessionRoster>> {
            override fun onSuccess(rosters: List<SessionRoster>) {
                checkMyRoster(rosters)
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.w(TAG, "listLists() onError, errorCode={}, message={}", errorCode, message)
            }
        })
    }

    private fun checkMyRoster(rosters: List<SessionRoster>) {
        // Only the user's own roster matters. If none is found, or the fragment is detached
        // (context is null), or it has no meet, the call does nothing. Any status other than
        // approved or blocked also leaves the user waiting.
        val myRoster = MeetUtil.findPrimaryItem(rosters) ?: return
        val context = context ?: return
        val meet = meet ?: return
        if (myRoster.waitingUserStatus == RosterStatus.approved) {
            apiClient.disconnect()
            MeetJoiner(context, meet).join()
            activity?.finish()
        } else if (myRoster.waitingUserStatus == RosterStatus.blocked) {
            apiClient.disconnect()
            // When the user is blocked, the activity is not finished right away; it closes only
            // from the dialog's button callback.
            MeetUtil.showErrorDialog(context) { _, _ -> activity?.finish() }
        }
    }

    fun handleBackPress() {
        apiClient.disconnect()
        activity?.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disconnect runs here even when an exit path already called it, so leaving by any other
        // route also closes the client.
        apiClient.disconnect()
        meetEvents?.cleanup()
    }

    companion object {
        private const val TAG = "WaitingRoomFragment"

        @JvmStatic
        fun newInstance(args: Bundle?): WaitingRoomFragment {
            val fragment = WaitingRoomFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
