/*
 * Holds the currently open project for a screen, builds its chat controller and meeting presenter,
 * and publishes load progress through projectState. openPrimaryProject is the entry point: it
 * posts REQUESTING, and then either reInit runs and COMPLETED is posted, or a null project posts
 * FAILED with 404. reInit swaps in the new project, a fresh Board carrying its id, a chat
 * controller reused from KeyValueCache or newly built, and a new ChatPresenter. The other methods
 * forward to the chat controller or presenter and do nothing until a project has been opened.
 * onCleared tears the presenter down and drops the cached search controller.
 */
package app.workspace

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import app.call3.CallManager
import app.chat3.Chat
import app.chat3.ChatController
import app.chatconfig.ChatConfig
import app.conversation.ChatPresenter
import app.conversation.ChatView
import app.core.KeyValueCache
import app.core.TermsManager
import app.meet3.ResultListener
import app.model.Board
import app.model.GroupMembership
import app.model.UserBinder
import app.res.MepClientInternal
import app.resource.LoadResult
import app.sync.SessionManager
import app.util4.BoardMeetUtil
import com.belrazo.binder.ui.conversation.BinderFragment
import com.belrazo.mepsdk.timeline.BinderEventRegistry
import java.net.HttpURLConnection

class ProjectViewModel : ViewModel() {

    /**
     * Each openPrimaryProject call emits REQUESTING first, then exactly one of COMPLETED (carrying
     * the project) or FAILED; setValue means callers must be on the main thread.
     */
    val projectState = MutableLiveData<LoadResult<UserBinder>>()

    var project: UserBinder? = null
        private set
    var board: Board? = null
        private set
    private var chatController: ChatController? = null

    private var meetingController: ChatPresenter? = null

    var selectedPosition = -1

    // --- flags
    val callEnabled = SessionManager.getInstance().messageCache.group.isCallEnabled()

    /**
     * True when the last reInit switched to a different board id; the first open counts as a
     * change because the old project is null, unless the new board id is null too.
     */
    var projectChanged = false
        private set

    fun openPrimaryProject(project: UserBinder?) {
        Log.d(TAG, "openPrimaryProject: ")
        projectState.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        project?.let {
            reInit(project)
            projectState.setValue(LoadResult(project, LoadResult.LoadState.COMPLETED))
        }
        if (project == null) {
            projectState.setValue(
                LoadResult(
                    LoadResult.LoadState.FAILED,
                    HttpURLConnection.HTTP_NOT_FOUND,
                    "project not found"
                )
            )
        }
    }

    private fun reInit(newProject: UserBinder?) {
        // Compared before project is overwritten, so clearChatModel below still sees the old
        // project's board id when it removes that board's cached search controller.
        projectChanged = project?.getBoardId() != newProject?.getBoardId()
        Log.d(TAG, "reInit: isProjectChanged=$projectChanged")
        if (projectChanged) {
            clearChatModel()
        }

        project = newProject
        // A new Board for each open, carrying only the board id set below; getBoardMembers,
        // getBoardDescription and getBoardTitle read this object.
        board = Board()

        newProject?.let { project ->
            board!!.setBoardId(project.getBoardId())

            val cachedChatController =
                KeyValueCache.getInstance().get(
                    project.getBoardId(),
                    "ChatController"
                )
            // A controller cached under this board id is reused; a cached value of any other type
            // fails the safe cast, and a new controller is built instead.
            chatController = cachedChatController as? ChatController

            if (chatController == null) {
                chatController = ChatController(Chat(project))
            }

            configureChat()

            // --- meeting controller
            if (!projectChanged) {
                meetingController?.detachView()
                meetingController?.destroy()
            }
            meetingController = ChatPresenter()
            meetingController!!.initialize(project)
        }
    }

    private fun configureChat() {
        val chatConfig = ChatConfig()
        chatConfig.setLocationEnabled(true)
        chatConfig.setReadReceiptEnabled(true)
        chatConfig.setForwardMessageEnabled(MepClientInternal.getFlagObservable().get() as Boolean)
        chatConfig.setTabsEnabled(false)

        chatController?.apply {
            setItems(
                MepClientInternal.getQuickLinksData(
                    if (project != null && project!!.isLocal()) {
                        ""
                    } else {
                        project?.getBoardId()
                    }
                )
            )
            setHandler(chatConfig)
        }
    }

    fun createChatFragment(): BinderFragment? {
        Log.d(TAG, "createChatFragment: ")
        return chatController?.createFragment() as? BinderFragment
    }

    fun attachView(view: ChatView) {
        meetingController?.attachView(view)
    }

    fun replaceChatFragment(newInstance: Fragment) {
        Log.d(TAG, "replaceChatFragment: ")
        chatController?.replaceChatFragment(newInstance)
    }

    fun switchTab(toTabId: Int) {
        Log.d(TAG, "switchTab: toTabId=$toTabId")
        chatController?.switchTab(toTabId)
    }

    fun startAudioCall(videoCall: Boolean) {
        Log.d(TAG, "startAudioCall: video=$videoCall")
        this.meetingController?.startAudioCall(videoCall)
    }

    fun navigateToCallNow() {
        Log.d(TAG, "navigateToCallNow: ")
        this.meetingController?.navigateToCall()
    }

    private fun clearChatModel() {
        Log.d(TAG, "clearChatModel: ")

        KeyValueCache.getInstance().remove(project?.boardId, "ChatSearchController")
        // detach and destroy controllers
        meetingController?.detachView()
        meetingController?.destroy()
    }

    /** The user chose to go on from the ringing-call dialog: the call state is cleared. */
    fun handleContinue() {
        Log.d(TAG, "handleContinue: ")
        CallManager.getInstance().setCallState(0)
    }

    fun preScheduleMeet() {
        Log.d(TAG, "preScheduleMeet: ")
        meetingController?.refreshMembers()
    }

    fun hasOngoingCall(): Boolean {
        // False when no presenter exists or its member list is null; otherwise true if any
        // member's requesting status equals 10.
        val pcInfoList = meetingController?.members ?: return false
        // check if there are some members were on Call
        return pcInfoList.any { it.getRequestingUserStatus() == 10 }
    }

    fun getBoardMembers(): List<GroupMembership> {
        return board?.getMembers() ?: emptyList()
    }

    fun isMemberEditable(): Boolean = project?.let { BoardMeetUtil.canEditMembers(it) } ?: false

    fun isInviteEnabled(): Boolean = SessionManager.getInstance().messageManager.isInviteEnabled()

    fun getBoardDescription(): String {
        return if (board != null) board!!.getDescription() else ""
    }

    fun getBoardTitle(): String {
        return if (board != null) BoardMeetUtil.getBoardTitle(board) else ""
    }

    /**
     * Returns the project's feed unread count, or 0 before a project is opened.
     */
    fun getProjectType(): Int {
        return project?.getFeedUnreadCount() ?: 0
    }

    fun setFeedId(mFeedId: String) {
        chatController?.scrollToFeed(mFeedId)
    }

    override fun onCleared() {
        clearChatModel()
        super.onCleared()
    }

    /**
     * Only a project whose status is 10 is passed to the file service's deleteItem; the outcome is
     * dropped because ProjectCallback ignores both success and error.
     */
    fun refreshProject() {
        project?.let {
            if (it.getStatus() == 10) {
                val fileService = TermsManager.getInstance().newFileService()
                fileService.deleteItem(it, ProjectCallback())
            }
        }
    }

    /**
     * Opens the first chat in the registry whose session is of board type 100; if none matches,
     * projectState is left unchanged.
     */
    fun chooseProject() {
        Log.d(TAG, "chooseProject: ")
        BinderEventRegistry.getChatList().find {
            it.session.isBoardType100()
        }?.let { project ->
            openPrimaryProject(project.session)
        }
    }

    fun hasProjects(): Boolean = BinderEventRegistry.getChatList()
        .isEmpty() == false

    class ProjectCallback : ResultListener<Void> {
        override fun onSuccess(v: Void?) {
        }

        override fun onError2(i: Int, s: String) {
        }
    }

    companion object {
        private const val TAG = "ProjectViewModel"
    }
}
