package flow.detail

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.chat3.ChatController
import app.core.KeyValueCache
import app.core.TermsManager
import app.meet3.BinderActionsFactory
import app.meet3.ResultListener
import app.overview.adapter.ConversationBinderLoader
import app.res.MepClient
import app.ui.listener.ResultCallback
import app.util4.AbstractNameSource
import app.util4.PendingActionQueue
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepwl.integration.LinkHandler.LinkCallback
import com.belrazo.util.Log
import app.model.BinderEntity
import app.model.BinderTransaction
import app.model.SignDocument
import app.model.Task
import app.model.UserBinder
import app.model.WorkflowTask

class FlowObjectDetailHandler(private val callback: LinkCallback) {
    /**
     * The in-flight object loader; it is non-null only from the moment loadBaseObject creates it
     * until its result arrives or cancelLoading runs.
     */
    private var loader: ConversationBinderLoader?= null

    /**
     * Cleans up and drops the held loader, and does nothing when none is held, so it can be called
     * both before a new load and from either result callback.
     */
    private fun cancelLoading() {
        loader?.cleanup()
        loader = null
    }

    private fun loadBaseObject(binderId: String, objectSequence: String, type: String) {
        Log.i(TAG, "loadBaseObject: ")
        // Drops any earlier load so that two loaders never report to the same callback.
        cancelLoading()
        // A sequence that is not a plain integer, for example "12a", is reported as an invalid
        // link.
        val sequence = objectSequence.toLongOrNull()
        if (sequence == null) {
            Log.w(TAG, "loadBaseObject: invalid object sequence!")
            // An unparsable sequence is reported as onConfirmed followed by onFailed, the same as
            // a null entity below.
            callback.onConfirmed()
            callback.onFailed()
            return
        }
        val conversationType = when(type) {
            "todo" -> "todo"
            "signature" -> "signature"
            "transaction" -> "transaction"
            else -> ""
        }
        loader = ConversationBinderLoader(binderId, conversationType, sequence, object : ResultListener<BinderEntity> {
            override fun onSuccess(entity: BinderEntity?) {
                // Releases the finished loader before dispatching, so the field is already cleared
                // when the open methods run.
                cancelLoading()
                entity.let {
                    if (it != null) {
                        // Each open method is given position 0.
                        when(it) {
                            is WorkflowTask -> openTodo(it, 0)
                            is SignDocument -> openSignature(it, 0)
                            is BinderTransaction -> openTransaction(it, 0)
                            else -> Log.w(TAG, "loadBaseObject: unknown base obj -> $it")
                        }
                        // Confirmation and onStarted are sent even when the entity's class was not
                        // recognised and only a warning was logged.
                        callback.onConfirmed()
                        callback.onStarted()
                    } else {
                        Log.w(TAG, "loadBaseObject: invalid base object!")
                        callback.onConfirmed()
                        callback.onFailed()
                    }
                }
            }

            // A loader error is reported as a cancellation, whereas a null entity is reported as a
            // failure.
            override fun onError2(i: Int, message: String) {
                cancelLoading()
                callback.onConfirmed()
                callback.onCancelled()
            }
        })
        // Starts the fetch; its result arrives in the listener above.
        loader?.load()
    }

    private fun loadBinder(binderId: String, objectSequence: String?, type: String?) {
        Log.i(TAG, "loadBinder: binderId=$binderId, objSequence=$objectSequence, type=$type")
        // onDismissed is sent before the query starts, so it comes ahead of every later callback
        // for this link.
        callback.onDismissed()
        TermsManager.getInstance().newFileService().queryBinder(binderId,
                object : ResultListener<UserBinder> {
                    override fun onSuccess(binder: UserBinder?) {
                        if (binder == null) {
                            Log.w(TAG, "queryBinder: invalid binder!")
                            callback.onConfirmed()
                            callback.onFailed()
                            return
                        }
                        // An object is targeted only when both values are non-empty; sequence "12"
                        // with a null type falls back to opening the chat. The non-null assertions
                        // hold because TextUtils.isEmpty is true for null.
                        if (!TextUtils.isEmpty(objectSequence) && !TextUtils.isEmpty(type)) {
                            loadBaseObject(binderId, objectSequence!!, type!!)
                        } else {
                            Log.i(TAG, "queryBinder: opening chat...")
                            // Opens the binder's chat at position 0; on success the callback is
                            // only confirmed, with no onStarted.
                            MepClient.openChat(binderId, 0, object : ResultCallback<Void> {
                                override fun onSuccess(v: Void?) {
                                    callback.onConfirmed()
                                }

                                override fun onError(i: Int, s: String?) {
                                    callback.onConfirmed()
                                    callback.onCancelled()
                                }
                            })
                        }
                    }

                    // A failed binder query is reported as a cancellation.
                    override fun onError2(i: Int, s: String?) {
                        callback.onConfirmed()
                        callback.onCancelled()
                    }
                })
    }

    /**
     * Opens the transaction's chat at position l, then, once a ChatActivity is present, fetches
     * the page for the transaction and hands the resulting Task to onBoardReady.
     */
    private fun openTransaction(transaction: BinderTransaction, l: Long) {
        MepClient.openChat(transaction.binderId, l, object: ResultCallback<Void> {
            override fun onSuccess(v: Void?) {
                // The queued action waits until shouldRun accepts an activity, which happens only
                // for OpenChat.ChatActivity.
                PendingActionQueue.getInstance().enqueue(object: AbstractNameSource() {
                    override fun shouldRun(activity: Activity): Boolean {
                        return activity is OpenChat.ChatActivity
                    }

                    override fun run(activity: Activity) {
                        if (activity is OpenChat.ChatActivity) {
                            val interactor = BinderActionsFactory()
                            interactor.setEventListener(null)
                            transaction.binderId?.let {
                                // Details are fetched only when the transaction has a binder id.
                                interactor.fetchDetails(it, null)
                            }
                            interactor.fetchPage(transaction, object: ResultListener<Task> {
                                override fun onSuccess(task: Task?) {
                                    // The Task is forwarded exactly as the listener receives it,
                                    // including null.
                                    callback.onBoardReady(task)
                                }

                                override fun onError2(i: Int, s: String?) {

                                }
                            })
                        }
                    }
                })
            }

            override fun onError(i: Int, s: String?) {
            }
        })
    }

    fun openTodo(todo: WorkflowTask, l: Long) {
        MepClient.openChat(todo.binderId, l, object : ResultCallback<Void> {
            override fun onSuccess(v: Void?) {
                PendingActionQueue.getInstance().enqueue(object : AbstractNameSource() {
                    override fun shouldRun(activity: Activity): Boolean {
                        return activity is OpenChat.ChatActivity
                    }

                    override fun run(activity: Activity) {
                        if (activity is OpenChat.ChatActivity) {
                            // Posts the controller lookup to the main looper with a 500 ms delay
                            // instead of running it inside run.
                            Handler(Looper.getMainLooper()).postDelayed({ openTodoChat(todo) }, 500)
                        }
                    }

                    private fun openTodoChat(todo: WorkflowTask) {
                        // The controller is read from KeyValueCache under the binder id and the
                        // key "ChatController"; the safe cast yields null both when the entry is
                        // absent and when it has another type.
                        val controller = KeyValueCache.getInstance()[todo.binderId, "ChatController"] as? ChatController
                        if (controller == null) {
                            Log.w(TAG, "openTodo: invalid chat controller!")
                        }
                        controller?.openTodo(todo.id.toString())
                    }
                })
            }

            override fun onError(i: Int, s: String?) {}
        })
    }

    /**
     * Works the same way as openTodo: it opens the chat, waits for a ChatActivity, delays 500 ms,
     * then asks the cached ChatController to open the signature.
     */
    fun openSignature(signature: SignDocument, l: Long) {
        MepClient.openChat(signature.binderId, l, object : ResultCallback<Void> {
            override fun onSuccess(v: Void?) {
                PendingActionQueue.getInstance().enqueue(object : AbstractNameSource() {
                    override fun shouldRun(activity: Activity): Boolean {
                        return activity is OpenChat.ChatActivity
                    }

                    override fun run(activity: Activity) {
                        if (activity is OpenChat.ChatActivity) {
                            Handler(Looper.getMainLooper()).postDelayed({ openSignatureChat(signature) }, 500)
                        }
                    }

                    private fun openSignatureChat(signature: SignDocument) {
                        val controller = KeyValueCache.getInstance()[signature.binderId, "ChatController"] as? ChatController
                        if (controller == null) {
                            Log.w(TAG, "openSignature: invalid chat controller!")
                        }
                        controller?.openSignature(signature.id)
                    }
                })
            }

            override fun onError(i: Int, s: String?) {}
        })
    }

    /**
     * An empty binder id does nothing, and no LinkCallback method is called.
     */
    fun openBinder(binderId: String, objectSequence: String?, type: String?) {
        if (!TextUtils.isEmpty(binderId)) {
            loadBinder(binderId, objectSequence, type)
        }
    }

    companion object {
        private const val TAG: String = "FlowObjectDetailHandler"
    }
}
