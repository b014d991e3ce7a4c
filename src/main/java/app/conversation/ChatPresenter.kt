package app.conversation

import app.call3.CallManager
import app.core.UserItem
import app.kit.ApplicationDelegate
import app.meet.config.MeetFeatureConfig
import app.meet3.MyProfileInteractorImpl
import app.model.GroupMembership
import app.model.UserBinder
import app.repository.Fetcher
import app.res.StringRes
import app.ui.listener.ResultCallback
import call.CallSession
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.util.Log

/**
 * The call and meet actions of a workspace's conversation: a direct call to the one other member,
 * a meet with everyone otherwise, and the member list for scheduling a meet. Results go to the
 * attached ChatView.
 */
class ChatPresenter {

    private var binder: UserBinder? = null
    private var view: ChatView? = null

    val members: List<GroupMembership>
        get() = binder?.getMembers() ?: emptyList()

    fun initialize(binder: UserBinder?) {
        this.binder = binder
    }

    /** The view shows the workspace it is attached for (its title, header, members and menu). */
    fun attachView(view: ChatView) {
        this.view = view
        view.updateUI()
    }

    fun detachView() {
        view = null
    }

    fun destroy() {
        binder = null
    }

    fun refreshMembers() {
        view?.navigatorToScheduleMeet(members)
    }

    /**
     * With exactly one other member a direct call is placed; with more, a meet with audio is
     * started in the binder. videoCall only shows in the log here.
     */
    fun startAudioCall(videoCall: Boolean) {
        Log.d(TAG, "startAudioCall: video={}", videoCall)
        val binder = this.binder ?: return
        if (!MeetFeatureConfig.isVoipAllowed()) {
            view?.showCallNotAvailableMessage()
            return
        }
        val others = members.filter { !it.isMyself() }
        if (others.isEmpty()) {
            view?.showNoMembersMessage()
            return
        }
        if (others.size > 1) {
            navigateToCall()
            return
        }
        view?.showAudioCallProgress()
        val options = Fetcher.RequestOptions()
        options.user = binder
        MeetManager.getInstance().startDirectCall(null, UserItem(others[0]), options, object : ResultCallback<CallSession> {
            override fun onCompleted(result: CallSession?) {
                CallManager.getInstance().setCall(result)
                view?.hideProgress()
                view?.updateUI()
            }

            override fun onError(code: Int, message: String?) {
                Log.w(TAG, "startAudioCall: code={}, message={}", code, message)
                view?.hideProgress()
                view?.showCallFailedAlert()
            }
        })
    }

    /** Starts a meet with audio in the binder and opens it once it runs. */
    fun navigateToCall() {
        val binder = this.binder ?: return
        view?.showStartMeetProgress()
        val topic = ApplicationDelegate.getFormattedString(StringRes.meet_topic,
            MyProfileInteractorImpl.getInstance().getConfig().getDisplayName())
        MeetManager.getInstance().startMeetWithOptions(topic, binder, binder.boardId, true, false, false,
            object : MeetManager.StartListener {
                override fun onStarted(sessionKey: String?) {
                    view?.hideProgress()
                    view?.navigateToMeet(sessionKey)
                }

                override fun onFailed(errCode: Int, errMsg: String?) {
                    Log.w(TAG, "navigateToCall: code={}, message={}", errCode, errMsg)
                    view?.hideProgress()
                    view?.onJoinMeetFailed()
                }
            })
    }

    companion object {
        private const val TAG = "ChatPresenter"
    }
}
