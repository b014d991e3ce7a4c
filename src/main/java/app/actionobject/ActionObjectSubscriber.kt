/*
 * Watches one binder entity (a transaction, task, signature document or workflow) and posts
 * BusEvent codes on the default EventBus when it is deleted or its status changes. subscribe or
 * subscribeWorkflow sets mBinderObject and mBaseObject, then loadBinder fetches the board's
 * details. Once onOnlineChanged fires, subscribeByObjectType attaches workflow and step listeners
 * for user-type boards, or a listener matching the entity's class otherwise. Each listener keeps
 * the last status it saw in a field and posts only when a new status differs from it and meets a
 * condition. cleanup releases the interactors and clears the flags, and it needs a prior subscribe
 * because mBinderInteractor is lateinit.
 */
package app.actionobject

import app.meet3.ApiClient
import app.meet3.BinderActionsFactory
import app.meet3.BinderService
import app.meet3.BinderWorkflowInteractor
import app.meet3.FileManager
import app.meet3.TodoDetailInteractor
import app.meet3.StepController
import app.meet3.StepListener
import app.meet3.TodoProfileInteractor
import app.model.ReferenceEntry
import app.model.BinderEntity
import app.model.BinderTransaction
import app.model.Board
import app.model.SignDocument
import app.model.Feed
import app.model.Workflow
import app.model.WorkflowStep
import app.model.WorkflowTask
import com.belrazo.util.Log
import app.meetings.model.BusEvent
import org.greenrobot.eventbus.EventBus

class ActionObjectSubscriber {

    /**
     * Rebuilt from the binder id on every subscribe call; its isUserType decides which listeners
     * attach and whether the delete and status-change helpers post at all.
     */
    lateinit var mBinderObject: Board
    /**
     * Listeners find the entity in incoming lists with contains, so matching follows the entity's
     * equals.
     */
    lateinit var mBaseObject: BinderEntity
    /**
     * Keeps subscribeWorkflowEvents to one status listener and one reconnect per loaded binder;
     * cleanup resets it.
     */
    private var workflowSubscribed: Boolean = false
    /**
     * Set in subscribe from the entity's own step; subscribeWorkflow leaves whatever value an
     * earlier subscribe stored.
     */
    private var workflowStep: WorkflowStep? = null
    lateinit var mBinderInteractor: ApiClient
    private var workflowInteractor: StepController? = null

    /**
     * Baselines for change detection: each is set when the listener attaches and overwritten after
     * every update that names the entity.
     */
    private var workflowStatus: Int = 0
    private var transactionStatus: Int = 0

    private var todoSubscription: TodoDetailInteractor? = null
    private var todoCompleted: Boolean = false

    private var signatureSubscription: BinderService? = null

    private var binderLoaded: Boolean = false

    private fun subscribeTransaction() {
        Log.d(TAG, "subscribeTransaction")

        // Snapshot taken before the callback is registered, so the first update is compared with
        // the status at subscribe time.
        transactionStatus = (mBaseObject as BinderTransaction).getStatus()

        mBinderInteractor.setListsCallback(object : ApiClient.ListsCallback {
            override fun onListsAdded(paramList: MutableList<out BinderTransaction>?) {
                Log.d(TAG, "onBinderTransactionsUpdated")
                if (paramList == null) return

                if (paramList.contains(mBaseObject)) {
                    val status = (mBaseObject as BinderTransaction).getStatus()
                    if (status != transactionStatus) {
                        if ((mBaseObject as BinderTransaction).isPastDraft) {
                            postActionObjectStatusChangeEvent()
                        }
                    }
                    transactionStatus = status
                }
            }

            override fun onListsRemoved(paramList: MutableList<out BinderTransaction>?) {
                Log.d(TAG, "onBinderTransactionsDeleted")
                if (paramList == null) return
                if (paramList.contains(mBaseObject)) {
                    // Posts code 223 when the watched transaction is among the removed ones.
                    postActionObjectDeleteEvent()
                }
            }

            override fun onListsChanged(paramList: MutableList<out BinderTransaction>?) {
                Log.d(TAG, "onBinderTransactionsCreated")
            }
        })
        // The lists are fetched only after the callback is set, so the first results reach it.
        mBinderInteractor.fetchLists(null)
    }

    private fun subscribeTodo() {
        Log.d(TAG, "subscribeTodo")

        todoCompleted = (mBaseObject as WorkflowTask).isCompleted()
        // Releases the previous task interactor before replacing it, so a repeated subscribe does
        // not leave an old listener attached.
        todoSubscription?.release()
        todoSubscription = TodoProfileInteractor()
        // Only onReset2 (delete) and onDisconnected2 (update) act; every other callback is empty.
        todoSubscription!!.bindSessionListener(mBaseObject as WorkflowTask, object : TodoDetailInteractor.SessionListener {

            override fun onMessagesLoaded(paramList: MutableList<ReferenceEntry>?) {}

            override fun onConnected2() {}

            override fun onSearchResults(paramList: MutableList<out Feed>?) {}

            override fun onReset2() {
                Log.d(TAG, "onTodoDeleted")
                postActionObjectDeleteEvent()
            }

            override fun onContactsLoaded(paramList: MutableList<ReferenceEntry>?) {}

            override fun onMembersLoaded(paramList: MutableList<ReferenceEntry>?) {}

            override fun onSessionsLoaded(paramList: MutableList<out Feed>?) {}

            override fun onDisconnected2() {
                Log.d(TAG, "onTodoUpdated")

                val completed = (mBaseObject as WorkflowTask).isCompleted()
                // Posts only on the transition to completed; a task going from completed back to
                // open just updates the baseline.
                if (todoCompleted != completed) {
                    if (completed) {
                        postActionObjectStatusChangeEvent()
                    }
                }
                todoCompleted = completed
            }

            override fun onSessionsUpdated(paramList: MutableList<out Feed>?) {}
        })
    }

    private var signatureFileStatus: Int = 0
    private fun subscribeSignatureFile() {
        Log.d(TAG, "subscribeSignatureFile")
        signatureFileStatus = (mBaseObject as SignDocument).getStatus2()
        signatureSubscription?.release()
        // The field is assigned before initWithListeners, so cleanup can release this service even
        // if no callback ever arrives.
        val bs = FileManager().also {
            signatureSubscription = it
        }
        bs.initWithListeners(mBinderObject, null, object : BinderService.BinderCallback {
            override fun onSignaturesUpdated(files: MutableList<SignDocument>?) {
                Log.d(TAG, "onSignatureFilesUpdated files = " + files)
                if (files == null) return

                if (files.contains(mBaseObject)) {
                    val status = (mBaseObject as SignDocument).getStatus2()
                    // A status change posts code 226 only when the document is finalized; the
                    // baseline is updated either way.
                    if (status != signatureFileStatus) {
                        if ((mBaseObject as SignDocument).isFinalized) {
                            postActionObjectStatusChangeEvent()
                        }
                    }
                    signatureFileStatus = status
                }
            }

            override fun onSignaturesDeleted(files: MutableList<SignDocument>?) {
                Log.d(TAG, "onSignatureFilesDeleted files = " + files)
                if (files == null) return
                if (files.contains(mBaseObject)) {
                    postActionObjectDeleteEvent()
                }
            }

            override fun onSignaturesAdded(files: MutableList<SignDocument>?) {
                Log.d(TAG, "onSignatureFilesCreated files = " + files)
            }
        })
        // Signature files are requested after the callback is registered.
        bs.subscribeSignatureFiles2(null)
    }

    private fun subscribeWorkflowEvents() {
        Log.d(TAG, "subscribeWorkflow: ")
        if (!workflowSubscribed) {
            // Baseline taken from the board's last workflow at the moment of subscribing.
            workflowStatus = mBinderObject.getLastWorkflow().getStatus()

            mBinderInteractor.setStatusListener(object : ApiClient.StatusListener {
                override fun onWorkflowDeleted() {

                }

                override fun onWorkflowUpdated() {
                    val status = mBinderObject.getLastWorkflow().getStatus()
                    if (workflowStatus != status) {
                        // Example: the workflow moves from 10 to 30 with steps at [20, 20], which
                        // posts 227 and then 232; with a step at 30 only 232 is posted; a move to
                        // 20 posts just 232.
                        if (status == 20 || status == 30) {
                            if (status == 30) {
                                // post the cancel event only if no step has status 30
                                var allStepsFinished = true
                                for (step in mBinderObject.getLastWorkflow().getSteps()) {
                                    if (step.status == 30) {
                                        allStepsFinished = false
                                        break
                                    }
                                }

                                if (allStepsFinished) {
                                    Log.d(TAG, "Post event ActionEvent.ACTION_WORKFLOW_IS_CANCELED")
                                    val event = BusEvent(mBaseObject, 227)
                                    EventBus.getDefault().post(event)
                                }
                            }

                            val event = BusEvent(mBaseObject, 232)
                            EventBus.getDefault().post(event)
                        }

                    }
                    // Stored even when nothing was posted, so a repeated status never posts twice.
                    workflowStatus = status
                }

                override fun onWorkflowCreated() {}
            })

            // Reconnects after the listener is set so that workflow updates reach it; the flag
            // then blocks repeating this.
            mBinderInteractor.reconnect()
            workflowSubscribed = true
        }
    }

    private var workflowStepStatus: Int = 0
    private fun subscribeWorkflowStep() {
        // With no linked step, no step interactor is created.
        if (workflowStep != null) {

            // The listener reads status from this captured step object, not from the list entries,
            // and uses the list only to test membership.
            val step = workflowStep!!
            workflowStepStatus = step.status
            workflowInteractor?.close()
            workflowInteractor = BinderWorkflowInteractor()
            workflowInteractor!!.configure(mBinderObject.getLastWorkflow(), object : StepListener {

                override fun onStepsChanged(paramList: List<WorkflowStep>) {
                    Log.d(TAG, "onWorkflowStepsUpdated steps = " + paramList)

                    if (paramList.contains(step)) {
                        val status = step.status
                        if (status != workflowStepStatus) {
                            // Same rule as the workflow: a change to 20 or 30 posts code 225,
                            // other changes only move the baseline.
                            if (status == 30 || status == 20) {
                                Log.d(TAG, "onWorkflowStepsUpdated workflowStepStatus = {}", status)
                                Log.d(TAG, "Post event ActionEvent.ACTION_WORKFLOW_STEP_FINISHED")
                                val event = BusEvent(mBaseObject, 225)
                                EventBus.getDefault().post(event)
                            }

                        }
                        workflowStepStatus = status
                    }
                }

                override fun onStepsRemoved(paramList: List<WorkflowStep>) {
                    Log.d(TAG, "onWorkflowStepsDeleted steps = " + paramList)
                    if (paramList.contains(step)) {
                        Log.d(TAG, "Post event ActionEvent.ACTION_WORKFLOW_STEP_DELETED")
                        // Unlike the other events, this one carries the step rather than
                        // mBaseObject, with code 224.
                        val event = BusEvent(step, 224)
                        EventBus.getDefault().post(event)
                    }
                }

                override fun onStepsAdded(paramList: List<WorkflowStep>) {

                }
            })

            // Steps are loaded after the listener is configured.
            workflowInteractor!!.loadSteps(null)
        }
    }

    private fun subscribeByObjectType() {
        // User-type boards take the workflow path whatever the entity's class; other boards attach
        // nothing for an entity outside the three checked classes, such as a Workflow passed to
        // subscribeWorkflow.
        if (mBinderObject.isUserType) {
            subscribeWorkflowEvents()
            subscribeWorkflowStep()
        } else {
            if (mBaseObject is BinderTransaction) {
                subscribeTransaction()
            } else if (mBaseObject is WorkflowTask) {
                subscribeTodo()
            } else if (mBaseObject is SignDocument) {
                subscribeSignatureFile()
            }
        }
    }

    private fun loadBinder() {
        Log.d(TAG, "loadBinder: ")
        // The first call creates the interactor and waits for its callback; a later call without
        // cleanup subscribes at once on the existing interactor.
        if (!binderLoaded) {
            mBinderInteractor = BinderActionsFactory()
            mBinderInteractor.setEventListener(object : ApiClient.FullListenerAdapter() {
                // Runs subscribeByObjectType on every call, whatever the boolean value;
                // subscribeWorkflowEvents is kept to once by workflowSubscribed, while the other
                // subscribe methods re-snapshot and reattach.
                override fun onOnlineChanged(paramBoolean: Boolean) {
                    Log.d(TAG, "onBinderLoadSuccess")
                    subscribeByObjectType()
                }
            })
            mBinderInteractor.fetchDetails(mBinderObject.getBoardId(), null)
            // Set as soon as the request is sent, not when the callback arrives.
            binderLoaded = true
        } else {
            subscribeByObjectType()
        }
    }

    private fun postActionObjectDeleteEvent() {
        // Returns early on user-type boards, so delete events come only from the object listeners.
        if (mBinderObject.isUserType) {
            return
        }
        Log.d(TAG, "postActionObjectDeleteEvent mBaseObject = {}", mBaseObject)
        val event = BusEvent(mBaseObject, 223)
        EventBus.getDefault().post(event)
    }

    private fun postActionObjectStatusChangeEvent() {
        // Same guard as the delete helper: status-change events come only from non-user boards.
        if (mBinderObject.isUserType) {
            return
        }
        Log.d(TAG, "postActionObjectStatusChangeEvent mBaseObject = {}", mBaseObject)
        val event = BusEvent(mBaseObject, 226)
        EventBus.getDefault().post(event)
    }

    fun subscribe(baseObject: BinderEntity) {
        Log.d(TAG, "subscribe: ")
        // create the binder object from the board id
        mBinderObject = Board(baseObject.getBinderId())

        this.mBaseObject = baseObject

        // Each of the three types supplies its own step; any other type leaves workflowStep
        // unchanged.
        if (baseObject is BinderTransaction) {
            this.workflowStep = baseObject.getWorkflowStep()
        } else if (baseObject is WorkflowTask) {
            this.workflowStep = baseObject.getWorkflowStep()
        } else if (baseObject is SignDocument) {
            this.workflowStep = baseObject.getWorkflowStep()
        }
        loadBinder()
    }

    fun cleanup() {
        Log.d(TAG, "cleanup: ")
        // Each interactor is closed or released and then dropped, so a repeated cleanup skips them
        // safely.
        workflowInteractor?.close()
        workflowInteractor = null

        todoSubscription?.release()
        todoSubscription = null

        signatureSubscription?.release()
        signatureSubscription = null

        mBinderInteractor.disconnect()

        // Clearing both flags makes the next loadBinder create a new interactor and lets the
        // workflow listener be registered again.
        workflowSubscribed = false
        binderLoaded = false
    }

    fun hasWorkflowItems(): Boolean {
        // Builds a new Board from the stored id instead of reading mBinderObject, and looks only
        // at its last workflow.
        val binder = Board(mBinderObject.getBoardId())
        val workflow = binder.getLastWorkflow()
        // true if the workflow has steps or milestones
        return !workflow.getSteps().isEmpty() || !workflow.getMilestones().isEmpty()
    }

    companion object {
        private const val TAG = "ActionObjectSubscriber"
    }

    /**
     * Workflow variant of subscribe: the workflow itself becomes mBaseObject, and workflowStep is
     * not touched.
     */
    fun subscribeWorkflow(workflow: Workflow) {
        Log.d(TAG, "subscribe: ")
        // create the binder object from the board id
        mBinderObject = Board(workflow.getBoardId())
        // Set before loadBinder: subscribeByObjectType reads it, and the workflow events carry it.
        this.mBaseObject = workflow

        loadBinder()
    }
}
