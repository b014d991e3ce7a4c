/*
 * Loads the member boards for one board and then listens to the binder controller's events.
 * bindModel must run first, because it stores the board and builds a draft Board that carries only
 * the board's object id. loadData shows progress, fills the inherited binders list, and attaches
 * the event listener whether the load succeeds or fails. After that, a disconnect or coming back
 * online reloads the draft's default files, a reset or failure hands the stored board back to the
 * view, and warnings and error codes are reported as errors.
 */
package app.binder.content

import app.meet3.ApiClient
import app.meet3.ResultListener
import app.model.Board
import app.model.GroupMembership
import app.res.MepClientInternal

class ContentListPresenter : ContentLibraryPresenter() {
    private var binderObject: Board? = null

    /**
     * Copy of the bound board that holds only its object id. The event callbacks use its board id
     * to fetch details and reload files.
     */
    private var draftBinderObject: Board? = null

    /**
     * Null when no view is attached, and every listener?. call is skipped in that case.
     */
    private val listener: ContentListListener? get() = view

    private fun attachListeners() {
        binderController?.setEventListener(object : ApiClient.EventListener2 {
            override fun onLogin() {}

            override fun onProgress(
                membership: GroupMembership?,
                progress: Long
            ) {
            }

            override fun onStatus(status: Int) {
            }

            override fun onLogout() {
            }

            override fun onItemsLoaded(items: MutableList<GroupMembership?>?) {
            }

            override fun onConnected() {
            }

            override fun onDisconnected() {
                // Before the reload, the draft's object id is overwritten with its board id.
                draftBinderObject!!.setObjectId(draftBinderObject!!.getBoardId())
                loadDefaultBinderFiles(draftBinderObject!!)
            }

            override fun onSyncStarted() {
            }

            override fun onReset() {
                // onReset and onFailure both return the originally bound board. They rely on
                // bindModel having been called with a non-null board.
                listener?.onBinderSelected(binderObject!!)
            }

            override fun onFailure(code: Int, message: String?) {
                listener?.onBinderSelected(binderObject!!)
            }

            override fun onSyncFinished() {
            }

            override fun onErrorCode(
                code: Int,
                message: String?
            ) {
                // onErrorCode and onWarning are reported to the view through the same onError
                // call.
                listener?.onError(code, message)
            }

            override fun onWarning(
                code: Int,
                message: String?
            ) {
                listener?.onError(code, message)
            }

            override fun onItemsUpdated(items: MutableList<GroupMembership?>?) {
            }

            override fun onItemChanged(item: ApiClient.ItemRecord?) {
            }

            override fun onItemsRemoved(items: MutableList<GroupMembership?>?) {
            }

            override fun onOnlineChanged(online: Boolean) {
                if (online) {
                    draftBinderObject!!.setObjectId(draftBinderObject!!.getBoardId())
                    loadDefaultBinderFiles(draftBinderObject!!)
                }
            }
        })
        // Details are fetched only when a draft exists, which means only after bindModel has run.
        if (draftBinderObject != null) {
            binderController?.fetchDetails(draftBinderObject!!.getBoardId(), null)
        }
    }

    override fun bindModel(binderObject: Board?) {
        super.bindModel(binderObject)
        this.binderObject = binderObject
        // A draft is created even when binderObject is null, and in that case its object id is
        // null.
        draftBinderObject = Board().apply { setObjectId(binderObject?.getObjectId()) }
    }

    override fun loadData() {
        listener?.showProgress()
        // When binderLoader is null, no request is made.
        if (binderLoader != null) {
            binderLoader!!.listMembers(
                orgId,
                if (draftBinderObject != null) draftBinderObject!!.getBoardId() else null,
                isFileEnabled(),
                shouldLoadFilteredBinders(),
                MepClientInternal.canInviteUsers(),
                object : ResultListener<List<Board>> {
                    override fun onSuccess(response: List<Board>) {
                        // The list is cleared before adding, so repeated loads replace the results
                        // instead of appending to them.
                        binders.clear()
                        binders.addAll(response)
                        attachListeners()
                    }

                    override fun onError2(
                        code: Int,
                        message: String?
                    ) {
                        // The listener is attached on failure too, so controller events still
                        // reach the view.
                        attachListeners()
                    }
                })
        }
    }
}
