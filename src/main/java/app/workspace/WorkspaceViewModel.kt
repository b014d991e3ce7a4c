/*
 * Holds the board being edited and runs its create and save requests, reporting each through a
 * LiveData of LoadResult. createBlankWorkspace goes through a file service and posts to
 * createState. saveWorkspace goes through the controller that initBoard builds from the board, so
 * initBoard must run first, and it posts to saveState. Both post REQUESTING first, then COMPLETED
 * or FAILED with the error code and message from the callback.
 */
package app.workspace

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import app.conversation.ConversationSettingsPresenter
import app.core.TermsManager
import app.meet3.ApiClient
import app.meet3.BinderActionsFactory
import app.meet3.ResultListener
import app.model.Board
import app.model.UserBinder
import app.resource.LoadResult
import app.util4.BoardMeetUtil

class WorkspaceViewModel: ViewModel() {

    private val service = TermsManager.getInstance().newFileService()

    var project: UserBinder? = null

    var board: Board? = null
        private set

    val saveState = MutableLiveData<LoadResult<Boolean>>()

    val createState = MutableLiveData<LoadResult<UserBinder>>()

    private var workspaceController: ApiClient? = null

    val statusHolder = ConversationSettingsPresenter()

    fun createBlankWorkspace(title: String, description: String?) {
        Log.d(TAG, "createBlankWorkspace: title=$title, description=$description")
        createState.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        service.getItemByName(title, description, object: ResultListener<UserBinder> {
            override fun onSuccess(t: UserBinder?) {
                createState.setValue(LoadResult(t, LoadResult.LoadState.COMPLETED))
            }

            override fun onError2(errCode: Int, errMsg: String?) {
                createState.setValue(LoadResult(LoadResult.LoadState.FAILED, errCode, errMsg))
            }
        })
    }

    /**
     * Each call replaces the controller with one built for the given board, which may be null; no
     * event listener is installed on it.
     */
    fun initBoard(board: Board?) {
        this.board = board
        workspaceController = BinderActionsFactory(board)
        workspaceController!!.setEventListener(null)
    }

    fun saveWorkspace(newName: String, newDescription: String?) {
        Log.d(TAG, "save: newName=$newName, newDescription=$newDescription")

        // Posted before the request starts, so an observer can show progress until the callback
        // delivers COMPLETED or FAILED.
        saveState.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        workspaceController?.saveBoard(newName, newDescription, object : ResultListener<Void> {
            override fun onSuccess(t: Void?) {
                saveState.setValue(LoadResult(true, LoadResult.LoadState.COMPLETED))
            }

            override fun onError2(errCode: Int, errMsg: String?) {
                saveState.setValue(LoadResult(LoadResult.LoadState.FAILED, errCode, errMsg))
            }
        })
    }

    /**
     * The board's chat rule applies only once statusHolder is loaded and a board is set; otherwise
     * editability falls back to whether the project can accept a meet, and is false with no
     * project.
     */
    fun isEditable(): Boolean {
        if (statusHolder.isLoaded()) {
            board?.let { return BoardMeetUtil.isEditableChat(it) }
        }
        return project?.let { BoardMeetUtil.canAcceptMeet(it) } ?: false
    }

    fun getDisplayTitle2(): String {
       return BoardMeetUtil.getBoardTitle(board)
    }

    /**
     * Empty string when no board is set or its description is null, so a comparison against an
     * empty text field matches.
     */
    fun getBoardDescription(): String {
        return board?.getDescription() ?: ""
    }

    companion object {
        private const val TAG = "WorkspaceViewModel"
    }
}
