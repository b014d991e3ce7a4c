/*
 * Talks to the binder SDK about workflow templates: it lists the user's own templates and the
 * organisation's, and asks the server to create a board from a template. The two fetches are
 * suspend wrappers around callback requests. retrieveTemplates runs them in order inside a
 * coroutine and joins the results, with the failure field carrying a refused answer from either
 * fetch to the listener. useTemplate builds one request from CreateFlowData and hands the answer
 * to handleUseTemplateResponse, which turns a returned board id into a lookup through
 * BinderInteractorImpl.
 */
package app.meet3

import android.text.TextUtils
import api.json.ApiRequest
import api.json.JsonResponse
import app.model.UserBoard
import app.model.Board
import app.model.UserBinder
import app.sdk.BinderSdkApi
import com.belrazo.util.Log
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import session.ServiceLocator
import java.util.LinkedHashMap
import java.util.UUID

internal class WorkflowLibraryInteractor {
    /**
     * Both maps are keyed by template id and cleared on each successful fetch, so they hold only
     * the latest answer. LinkedHashMap keeps the server's order.
     */
    private val userTemplates: MutableMap<String, UserBoard> = LinkedHashMap()
    private val orgTemplates: MutableMap<String, UserBoard> = LinkedHashMap()
    /** The last refused answer of a template fetch. */
    private var failure: JsonResponse? = null

    private val mBinderSdk: BinderSdkApi by lazy { ServiceLocator.getBinderSdk() }

    /**
     * Completes with the list when the server reports SUCCESS (empty when the answer has no data
     * object), and with null (the answer kept in failure) when it refuses. Each template is paired
     * with the binder id taken from the profile title.
     */
    private suspend fun fetchOrgTemplates(): List<UserBoard>? = suspendCancellableCoroutine { continuation ->
        val req = ApiRequest("LIST_WORKFLOW_TEMPLATES")
        req.requestId = UUID.randomUUID().toString()
        val binderId = MyProfileInteractorImpl.getInstance().title
        req.objectId = binderId
        Log.d(TAG, "retrieveOrgTemplates, req={}", req)
        mBinderSdk.sendRequest(req, object : BinderSdkApi.ErrorListener {
            override fun onError(response: JsonResponse, requestId: String?) {
                if (response.status != JsonResponse.ResponseStatus.SUCCESS) {
                    failure = response
                    continuation.resume(null, null)
                    return
                }
                // Cleared only after a success, so a refused fetch leaves the previous entries in
                // place.
                orgTemplates.clear()
                val data = response.data
                if (data != null) {
                    for (obj in data.getObjectList("workflow_templates")) {
                        val id = obj.getString("id")
                        // A repeated id in the answer keeps its first entry and position, so the
                        // result has one UserBoard per id.
                        if (orgTemplates[id] == null) {
                            orgTemplates[id] = UserBoard(binderId, id)
                        }
                    }
                }
                continuation.resume(orgTemplates.values.toList(), null)
            }
        })
    }

    /**
     * Follows the same pattern as fetchOrgTemplates, but the templates come from a RETRIEVE_LIST
     * of the workflow_templates property on the user's own object, and each UserBoard is paired
     * with the user id. Completes with null, leaving the answer in failure, when the server
     * refuses.
     */
    private suspend fun fetchUserTemplates(): List<UserBoard>? = suspendCancellableCoroutine { continuation ->
        val req = ApiRequest("RETRIEVE_LIST")
        req.requestId = UUID.randomUUID().toString()
        val binderId = MyProfileInteractorImpl.getInstance().config.userId
        req.objectId = binderId
        req.putData("property", "workflow_templates")
        Log.d(TAG, "retrieveUserTemplates, req={}", req)
        mBinderSdk.sendRequest(req, object : BinderSdkApi.ErrorListener {
            override fun onError(response: JsonResponse, requestId: String?) {
                if (response.status != JsonResponse.ResponseStatus.SUCCESS) {
                    failure = response
                    continuation.resume(null, null)
                    return
                }
                userTemplates.clear()
                val data = response.data
                if (data != null) {
                    for (obj in data.getObjectList("workflow_templates")) {
                        val id = obj.getString("id")
                        if (userTemplates[id] == null) {
                            userTemplates[id] = UserBoard(binderId, id)
                        }
                    }
                }
                continuation.resume(userTemplates.values.toList(), null)
            }
        })
    }

    /**
     * Runs on the main dispatcher. The two fetches run one after the other, so the org request is
     * sent only after the user list arrives. The combined result puts user templates before org
     * templates; a refused fetch reaches the listener as its error.
     */
    fun retrieveTemplates(listener: ResultListener<List<UserBoard>>?) {
        Log.d(TAG, "retrieveTemplates: ")
        MainScope().launch {
            val userList = fetchUserTemplates()
            val orgList = fetchOrgTemplates()
            // Both fetches run even when the first is refused. If both are refused, the org
            // answer, stored last, is the one reported.
            if (userList == null || orgList == null) {
                listener?.onError2(failure?.errorCode ?: 0, failure?.errorDescription)
            } else {
                // Example: user [u1, u2] and org [o1] give [u1, u2, o1]. An id present in both
                // lists appears twice, since the lists are joined without merging.
                listener?.onSuccess(userList + orgList)
            }
        }
    }

    /**
     * Optional text fields go into the request only when non-empty, while the flags and the
     * trimmed welcome message are always sent. Variables come from assignedRoles if it has
     * entries, else from the variables map. variableList entries are appended in either case, and
     * the array is sent only when it ends up non-empty.
     */
    fun useTemplate(data: CreateFlowData, listener: ResultListener<UserBoard>?) {
        Log.d(TAG, "useTemplate: data=$data")
        val req = ApiRequest("USE_WORKFLOW_TEMPLATE")
        req.requestId = UUID.randomUUID().toString()
        req.objectId = MyProfileInteractorImpl.getInstance().config.userId
        if (!TextUtils.isEmpty(data.templateId)) {
            req.putData("template_board_id", data.templateId)
        }
        if (!TextUtils.isEmpty(data.topic)) {
            req.putData("name", data.topic)
        }
        if (!TextUtils.isEmpty(data.templateViewToken)){
            req.putData("viewtoken", data.templateViewToken)
        }
        if (!TextUtils.isEmpty(data.description)){
            req.putData("description", data.description)
        }
        // Set only when a blank workspace id is given. It is the board whose members are checked
        // for assigned-role users below.
        var targetBoard : Board? = null
        if (!TextUtils.isEmpty(data.blankWorkspaceId)){
            targetBoard = Board(data.blankWorkspaceId)
            req.putData("target_board_id", data.blankWorkspaceId)
        }
        // Zero means no existing flow, so the sequence is left out.
        if (data.existingFlowSequence != 0L){
            req.putData("target_workflow_sequence", data.existingFlowSequence)
        }
        req.putData("no_owner", data.noOwner)
        req.putData("welcome_msg", data.welcomeMessage.trim())
        req.putData("copy_board_thumbnail", data.copyBoardThumbnail)
        req.putData("copy_board_banner", data.copyBoardBanner)
        val variables = JSONArray()
        if (data.assignedRoles.isNotEmpty()) {
            val currentMembers = targetBoard?.members
            for ((key, value) in data.assignedRoles) {
                val variable = JSONObject()
                variable.put("variable_name", key)
                variable.put("variable_value", value.userId)
                // no_auto_invite_role_user is true when the assigned user is already a member of
                // the target board. With no target board, currentMembers is null and the flag is
                // false.
                val user = currentMembers?.find { value.userId == it.userId }
                variable.put("no_auto_invite_role_user", user != null)
                variables.put(variable)
            }
        } else if (data.variables.isNotEmpty()) {
            for ((key, value) in data.variables) {
                val variable = JSONObject()
                variable.put("variable_name", key)
                variable.put("variable_value", value)
                variables.put(variable)
            }
        }
        if (!data.variableList.isNullOrEmpty()) {
            for (it in data.variableList) {
                val variable = JSONObject()
                variable.put("variable_name", it.name)
                variable.put("variable_type", it.type)
                variable.put("variable_value", it.string_value)
                variables.put(variable)
            }
        }
        if (variables.length() > 0) {
            req.putData("variables", variables)
        }
        // Viewer user ids and team ids are each sent only when the list is non-null and non-empty.
        val query = data.addedViewers
        if (query != null) {
            if (query.userIds?.isNotEmpty() == true) {
                req.putData("viewers", query.userIds)
            }
            if (query.teamIds?.isNotEmpty() == true) {
                req.putData("viewer_teams", query.teamIds)
            }
        }
        Log.d(TAG, "useTemplate: req=$req")
        mBinderSdk.sendRequest(req) { response, requestId ->
            handleUseTemplateResponse(listener, response, requestId)
        }
    }

    /**
     * On success, a non-empty board_id is handed to BinderInteractorImpl.getItemByToken, which
     * then answers the listener. An empty board_id is reported as error 404 "empty board id". On
     * ERROR the listener gets the server's code and description. Any other status produces no
     * callback.
     */
    private fun handleUseTemplateResponse(listener: ResultListener<UserBoard>?, response: JsonResponse, requestId: String?) {
        when (response.status) {
            JsonResponse.ResponseStatus.SUCCESS -> {
                Log.d(TAG, "useTemplate: success")
                val data = response.data
                val boardId = data.getString("board_id")
                if (!TextUtils.isEmpty(boardId)) {
                    val interactor = BinderInteractorImpl()
                    interactor.getItemByToken(boardId, listener as ResultListener<UserBinder>?)
                    return
                }
                if (listener != null) {
                    listener.onError2(404, "empty board id")
                }
            }
            JsonResponse.ResponseStatus.ERROR -> {
                Log.e(TAG, "useTemplate: errorCode=" + response.errorCode +
                    ", message=" + response.errorDescription)
                if (listener != null) {
                    listener.onError2(response.errorCode, response.errorDescription)
                }
                // For code 413 the error object may carry a board_id. A Board with that id gets
                // syncAll, whose outcome is only logged, after the listener has already received
                // the error.
                if (response.errorCode == 413) {
                    val error = response.error
                    if (error != null) {
                        val boardId = error.getString("board_id")
                        Log.d(TAG, "useTemplate: boardId=$boardId")
                        if (!TextUtils.isEmpty(boardId)) {
                            val binder = Board()
                            binder.setBoardId(boardId)
                            val card = BinderActionsFactory(binder)
                            card.syncAll(object : ResultListener<Void?> {
                                override fun onSuccess(result: Void?) {
                                    Log.d(TAG, "deleteBinder: success")
                                }

                                override fun onError2(errorCode: Int, message: String?) {
                                    Log.d(TAG,
                                        "deleteBinder: errorCode=$errorCode, message=$message")
                                }
                            })
                        }
                    }
                }
            }
            else -> {}
        }
    }

    companion object {
        private const val TAG = "WorkflowLibraryInteractor"
    }
}
