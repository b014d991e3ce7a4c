/*
 * Loads workflow templates through WorkflowLibraryInteractor and publishes them in the templates
 * LiveData. fetchTemplates turns each UserBoard into a UserBinder, keeps one entry per boardId and
 * sorts the result. The sort goes by last used time, then by last modified time (or created time),
 * then by created time, newest first in each case. When canShowBlankTemplate allows it, the fixed
 * blank and workspace-template entries are put ahead of the list. The optional callback gets null
 * on success, or the error code and message.
 */
package app.flow

import android.text.TextUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import app.meet3.ResultListener
import app.meet3.WorkflowLibraryInteractor
import app.model.UserBoard
import app.model.UserBinder
import app.res.MepClientInternal
import com.belrazo.util.Log

class FlowTemplateViewModel : ViewModel() {

    val templates = MutableLiveData<List<UserBinder>>()
    private val repository = WorkflowLibraryInteractor()
    /**
     * Holds only the fetched templates. It is cleared and refilled on each success.
     */
    val templateList = mutableListOf<UserBinder>()
    var workspaceId: String? = null

    fun canShowBlankTemplate(): Boolean {
        // Both conditions must hold: the client may invite users, and no workspace is set.
        return MepClientInternal.canInviteUsers() && workspaceId == null
    }

    fun fetchTemplates(callback: ResultListener<Void>? = null) {
        repository.retrieveTemplates(object : ResultListener<List<UserBoard>> {
            override fun onSuccess(result: List<UserBoard>?) {
                // The library lists its templates as UserBoard; the screen keeps them as user binders.
                val list = result?.map { it as? UserBinder ?: UserBinder(it.objectId, it.itemId) }
                Log.d("FlowTemplateViewModel", "retrieveTemplates: ")
                templateList.clear()

                list?.forEach {
                    // When boardIds repeat, the first occurrence wins. Example: [A1, B, A2] keeps
                    // [A1, B].
                    if (templateList.none { t -> TextUtils.equals(t.boardId, it.boardId) }) {
                        templateList.add(it)
                    }
                }
                templateList.sortWith(
                    CreatedTimeComparator(
                        FallbackTimeComparator(
                            PrimaryTimeComparator()
                        )
                    )
                )
                // Works on a copy, so the two fixed entries never enter templateList.
                val ordered = templateList.toMutableList()
                if (canShowBlankTemplate()) {
                    // put the blank workspace and workspace templates entries first
                    ordered.add(0, blankTemplate)
                    ordered.add(1, workspaceTemplates)
                }
                // LiveData.setValue has to run on the main thread.
                templates.setValue(ordered)
                if (callback != null) {
                    callback.onSuccess(null)
                }
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    "FlowTemplateViewModel",
                    "retrieveTemplates: errorCode=$errorCode, message=$message"
                )
                if (callback != null) {
                    callback.onError2(errorCode, message)
                }
            }
        })
    }

    companion object {
        /**
         * Each getter returns these same instances, so callers can recognize the fixed entries by
         * identity.
         */
        private val BLANK_TEMPLATE = UserBinder("blank_workspace", "")
        private val WORKSPACE_TEMPLATES = UserBinder("workspace_templates", "")

        val blankTemplate: UserBinder
            get() = BLANK_TEMPLATE

        val workspaceTemplates: UserBinder
            get() = WORKSPACE_TEMPLATES
    }
}
