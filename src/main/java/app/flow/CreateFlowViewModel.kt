/*
 * Holds the inputs of a flow-conversation creation screen, turns them into a template request and
 * reports progress through three LiveData streams. Callers fill workflowId, binder, selectedItems,
 * members and the text fields before calling createFlowConversation. That method builds
 * CreateFlowData, may stop early when the target workspace already holds a non-empty workflow, and
 * otherwise hands the data to WorkflowLibraryInteractor. The result listener then sets state to
 * SWITCHING_TEMPLATE, COMMITTED or FAILED, in one branch after a notification-setting call whose
 * outcome never blocks the commit. loadAllUsers runs separately on a main-thread coroutine scope
 * tied to this ViewModel and merges members, picked users and fetched team members into one
 * de-duplicated list.
 */
package app.flow

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.chat.item.ContactInfo
import app.util5.FeedUtils
import app.util6.BoardUtils
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.model.BizGroupMember
import app.model.UserBoard
import app.model.Board
import app.model.Group
import app.model.UserBinder
import app.model.UserProfile
import app.meet3.BinderInteractorImpl
import app.meet3.CreateFlowData
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.meet3.TeamRepository
import app.meet3.WorkflowLibraryInteractor

class CreateFlowViewModel : ViewModel() {
    private val TAG = "CreateFlowViewModel"

    /**
     * Parent of every coroutine launched by loadAllUsers. Cancelling it in onCleared stops a run
     * that is waiting on a team lookup, and that run then never reaches its callback.
     */
    private val viewModelJob = Job()
    /**
     * Dispatchers.Main makes loadAllUsers call its callback on the main thread.
     */
    private val viewModelScope = CoroutineScope(viewModelJob + Dispatchers.Main)

    var workflowId: String? = null
    var binder: UserBinder? = null
    var selectedItems: List<ContactInfo<*>>? = null
    /**
     * hasMemberCountMismatch compares the size of this map. loadAllUsers re-keys its values by
     * userId and ignores these keys.
     */
    val members: MutableMap<String, UserProfile> = mutableMapOf()
    var conversationTopic: String = ""
    var conversationDescription: String = ""
    var flowTitle: String = ""

    val binderLiveData: MutableLiveData<UserBoard> = MutableLiveData()
    val errorLiveData: MutableLiveData<APIError> = MutableLiveData()
    val stateLiveData: MutableLiveData<CreateFlowState> = MutableLiveData()

    /**
     * This value is read from binder once, on first access, so assigning binder later does not
     * change it. It is empty when binder or its workflow is null. The same freeze applies to the
     * other lazy values below.
     */
    val workflowVariables by lazy {
        binder?.workflow?.roleLabels ?: emptyMap()
    }

    val workflowTitle by lazy {
        binder?.workflow?.welcomeMessage ?: ""
    }

    val workflowName by lazy {
        binder?.workflow?.name ?: ""
    }

    /**
     * True when workflowId is neither null nor empty, fixed at its first read.
     */
    val isConversationNameSet by lazy {
        workflowId.isNullOrEmpty().not()
    }

    /**
     * Unlike the lazy values, this custom getter reads the current binder on every access, and it
     * is false when there is no binder.
     */
    val isBinderLocked: Boolean
        get() = binder?.isDeleted ?: false

    /**
     * Null for a null or empty workflowId. Otherwise it is one Board built on first access and
     * reused by createFlowConversation, while binderName and binderDescription each build their
     * own Board.
     */
    val binderObject: Board? by lazy {
        if (workflowId.isNullOrEmpty()) {
            null
        } else {
            Board(workflowId!!)
        }
    }

    val binderName by lazy {
        if (workflowId.isNullOrEmpty()) {
            ""
        } else {
            Board(workflowId!!).name
        }
    }

    val binderDescription by lazy {
        if (workflowId.isNullOrEmpty()) {
            ""
        } else {
            Board(workflowId!!).description
        }
    }

    /**
     * Checks only steps whose type is 70 and returns true as soon as one lists an assignee whose
     * id equals roleName. It returns false when binder, workflow or steps are null, or when no
     * step matches.
     */
    fun hasRoleAssigned(roleName: String): Boolean {
        binder?.workflow?.steps?.forEach { step ->
            if (step.type == 70) {
                val assigned = step.assignees.map { assignee ->
                    return@map assignee.id
                }.contains(roleName)

                if (assigned) {
                    return true
                }
            }
        }

        return false
    }

    override fun onCleared() {
        super.onCleared()

        viewModelJob.cancel()
    }

    // the member count is not equals to variable count
    fun hasMemberCountMismatch(): Boolean {
        // Only the counts are compared: three role labels with two members gives true, while two
        // members for two labels gives false whatever roles they fill.
        return workflowVariables.size != members.size
    }

    // check if the current user is one of the members
    fun isCurrentUserMember(): Boolean {
        // An empty members map gives false. Otherwise the signed-in user's id is compared with
        // each member's userId.
        val uid = MyProfileInteractorImpl.getInstance().config.userId
        return members.filter {
            TextUtils.equals(uid, it.value.userId)
        }.any()
    }

    fun createFlowConversation() {
        Log.d(TAG, "createFlowConversation: ")
        // COMMITTING is set before the binder id is read, and a missing binder id then ends the
        // call with no further state change.
        stateLiveData.value = CreateFlowState.COMMITTING

        val boardId = binder?.binderId ?: return
        val board = binderObject
        // copyBoardThumbnail becomes true only when the board has no cover, and copyBoardBanner
        // only when it has no banner. A null board makes both true.
        val isClosed = board?.hasCover() == true
        val isPrivate = board?.hasBanner() == true

        val flowItems = buildFlowItems(binder?.workflow, conversationTopic)

        val data = CreateFlowData(
            boardId,
            conversationTopic,
            conversationDescription,
            members,
            emptyMap(),
            FeedUtils.buildFeeds(selectedItems),
            variableList = flowItems,
            description = flowTitle,
            blankWorkspaceId = workflowId,
            copyBoardThumbnail = isClosed.not(),
            copyBoardBanner = isPrivate.not()
        )

        val boardInteractor = BinderInteractorImpl()

        // When a workspace id is set, its latest workflow decides the path. One with steps or
        // milestones ends the call in SWITCHING_TEMPLATE before any template request. An empty one
        // passes its sequence in existingFlowSequence. If there is none, the field stays
        // untouched.
        if (TextUtils.isEmpty(data.blankWorkspaceId).not()) {
            val workspace = Board(data.blankWorkspaceId)
            var existingFlow = workspace.lastWorkflow
            if (null != existingFlow) {
                if (existingFlow.steps.isNotEmpty()
                    || existingFlow.milestones.isNotEmpty()
                ) {
                    Log.w(TAG, "useTemplate: workflow is not empty!")
                    stateLiveData.value = CreateFlowState.SWITCHING_TEMPLATE
                    return
                } else {
                    data.existingFlowSequence = existingFlow.sequence
                }
            }
        }

        // create a binder with the template
        val interactor = WorkflowLibraryInteractor()
        // Each branch of this listener ends by setting stateLiveData, directly or through
        // DefaultNotificationCallback.
        interactor.useTemplate(data, object : ResultListener<UserBoard> {
            override fun onSuccess(binder2: UserBoard?) {
                if (null != binder2) {
                    // With a workflowId set, success reports SWITCHING_TEMPLATE and leaves
                    // binderLiveData unchanged.
                    if (!workflowId.isNullOrEmpty()) {
                        Log.d(TAG, "createFlowConversation: switch to template")
                        stateLiveData.value = CreateFlowState.SWITCHING_TEMPLATE
                    } else if (BoardUtils.canApplyDefaultNotificationSettings(binder2)) {
                        Log.d(TAG, "createFlowConversation: apply default notifications setting")
                        // The new binder is passed as a UserBinder and is built from its object
                        // and item ids when it is not one already. DefaultNotificationCallback
                        // commits whether this call succeeds or fails.
                        boardInteractor.leaveItem(
                            binder2 as? UserBinder ?: UserBinder(binder2.objectId, binder2.itemId), DefaultNotificationCallback(
                                binder2,
                                this@CreateFlowViewModel
                            )
                        )
                    } else {
                        reportCommitted(this@CreateFlowViewModel, binder2)
                    }
                } else {
                    // A successful call that returns a null binder is reported as error code 404
                    // with a fixed message.
                    reportFailure(
                        this@CreateFlowViewModel,
                        404,
                        "failed to create flow conversation"
                    )
                }
            }

            override fun onError2(errorCode: Int, message: String?) {
                reportFailure(this@CreateFlowViewModel, errorCode, message)
            }
        })
    }

    // collects the members and the users of the selected items, teams are expanded into their members
    fun loadAllUsers(callback: ResultListener<List<UserProfile>>) {
        // Results are keyed by userId, so a user is listed once and the last source seen wins. For
        // example, members {A} and picks [A, team{A, B}] yield A, taken from the team, and B.
        viewModelScope.launch {
            val userProfiles: MutableMap<String, UserProfile> = mutableMapOf()
            for (entry in this@CreateFlowViewModel.members) {
                userProfiles[entry.value.userId] = entry.value
            }

            val items = this@CreateFlowViewModel.selectedItems
            if (items != null) {
                // Teams are fetched one after another, each suspending the coroutine. A failed
                // fetch yields null and that team adds nothing. Items that are neither UserProfile
                // nor Group are ignored.
                for (item in items) {
                    if (item.value is UserProfile) {
                        val userProfile = item.value as UserProfile
                        userProfiles[userProfile.userId] = userProfile
                    } else if (item.value is Group) {
                        val team = item.value as Group
                        val memberList = loadTeamMembers(team)
                        if (null != memberList) {
                            for (member in memberList) {
                                userProfiles[member.userId] = member
                            }
                        }
                    }
                }
            } else {
                // With no selection, only the members are returned.
                callback.onSuccess(userProfiles.values.toList())
                return@launch
            }

            callback.onSuccess(userProfiles.values.toList())
        }
    }

    /**
     * Bridges the callback-based TeamRepository into a suspend call. MemberListCallback resumes it
     * with the list, or with null on error.
     */
    private suspend fun loadTeamMembers(userTeam: Group): List<BizGroupMember>? =
        suspendCancellableCoroutine {
            val teamInteractor = TeamRepository()
            val resultListener: ResultListener<List<BizGroupMember>> = MemberListCallback(
                teamInteractor,
                it
            )
            teamInteractor.retrieveGroupMembers(userTeam, resultListener)
        }

    private fun reportFailure(
        viewModel: CreateFlowViewModel,
        errorCode: Int,
        message: String?
    ) {
        // The state is set before the error, and setValue notifies synchronously, so a state
        // observer reacting to FAILED still reads the previous error.
        viewModel.stateLiveData.value = CreateFlowState.FAILED
        viewModel.errorLiveData.value = APIError(errorCode, message)
    }

    private fun reportCommitted(
        viewModel: CreateFlowViewModel,
        binder2: UserBoard
    ) {
        // The binder is published before COMMITTED, so a state observer can already read it from
        // binderLiveData.
        viewModel.binderLiveData.value = binder2
        viewModel.stateLiveData.value = CreateFlowState.COMMITTED
    }

    /**
     * Finishes the leaveItem call by committing the new binder on both success and error, so a
     * failed notification-settings change never produces FAILED.
     */
    class DefaultNotificationCallback(
        private val binder: UserBoard,
        private val viewModel: CreateFlowViewModel
    ) : ResultListener<Void?> {
        override fun onSuccess(result: Void?) {
            viewModel.reportCommitted(viewModel, binder)
        }

        override fun onError2(errorCode: Int, message: String?) {
            viewModel.reportCommitted(viewModel, binder)
        }
    }

    // the listener of the loading all group members
    class MemberListCallback(
        private val teamRepo: TeamRepository,
        private val cont: CancellableContinuation<List<BizGroupMember>?>
    ) : ResultListener<List<BizGroupMember>> {

        /**
         * In both paths the repository is released before the suspended loadTeamMembers continues.
         * The null cancellation handler means no extra cleanup runs if the coroutine was already
         * cancelled.
         */
        override fun onSuccess(response: List<BizGroupMember>) {
            teamRepo.release()
            cont.resume(response, null)
        }

        override fun onError2(statusCode: Int, message: String) {
            teamRepo.release()
            // loadAllUsers treats this null as a team that contributes no users.
            cont.resume(null, null)
        }
    }
}
