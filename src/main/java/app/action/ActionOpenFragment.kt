package app.action

import android.content.DialogInterface
import android.os.Bundle
import app.kit.ApplicationDelegate
import app.meet3.ResultListener
import app.model.BinderEntity
import app.model.WorkflowTask
import app.model.BinderTransaction
import app.model.SignatureFile
import app.model.Task
import app.overview.adapter.ConversationBinderLoader
import app.res.StringRes
import app.sync.SessionManager
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressDialogManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.parceler.Parcels
import todo2.TodoDetailsFragment

/**
 * Replaces only the base class's direct navigation in onActionSelected; the presenter, the list
 * and firstResume all come from ActionsListFragment.
 */
class ActionOpenFragment : ActionsListFragment() {

    /**
     * The single loader in flight; there is never more than one, because every new choice clears
     * the previous loader before making its own.
     */
    private var pendingRequest: ConversationBinderLoader? = null

    /**
     * Calls cleanup on the loader and drops the reference; calling it again with nothing pending
     * does nothing.
     */
    private fun clearRequest() {
        pendingRequest?.let {
            it.cleanup()
            pendingRequest = null
        }
    }

    /**
     * Each builder chain yields null when the fragment has no context, so after detach no dialog
     * appears; the listener sits on the retry button.
     */
    private fun showErrorDialog(listener: DialogInterface.OnClickListener) {
        val dialog = context?.let { MaterialAlertDialogBuilder(it) }
            ?.setTitle(StringRes.error_dialog_title)
            ?.setMessage(StringRes.error_dialog_message)
            ?.setNegativeButton(StringRes.dialog_close, null)
            ?.setPositiveButton(StringRes.retry, listener)
        dialog?.show()
    }

    /**
     * Used when the load succeeds but the sync manager holds no local binder for the id; it offers
     * no retry.
     */
    private fun showInfoDialog() {
        val dialog = context?.let { MaterialAlertDialogBuilder(it) }
            ?.setTitle(StringRes.info_dialog_title)
            ?.setMessage(StringRes.info_dialog_message)
            ?.setPositiveButton(StringRes.dialog_close, null)
        dialog?.show()
    }

    /**
     * Same shape as the error dialog with different title and message; its positive button is also
     * retry and carries the listener.
     */
    private fun showConfirmDialog(listener: DialogInterface.OnClickListener) {
        val dialog = context?.let { MaterialAlertDialogBuilder(it) }
            ?.setTitle(StringRes.confirm_dialog_title)
            ?.setMessage(StringRes.confirm_dialog_message)
            ?.setNegativeButton(StringRes.dialog_close, null)
            ?.setPositiveButton(StringRes.retry, listener)
        dialog?.show()
    }

    /**
     * Setting firstResume makes the base class's next onResume apply the sort order and reload the
     * list, unless filters are active.
     */
    override fun onActionSelected(actionEntity: ActionEntity) {
        firstResume = true
        // The cancel listener drops the pending loader when the user dismisses the progress dialog
        // before a result.
        ProgressDialogManager.showCancelableWithListener(
            context, true
        ) { dialog -> clearRequest() }
        // Clears a loader left from an earlier tap or retry before the new one is built.
        clearRequest()
        // Defaults: an entity of none of the three types is requested with id 0 and type
        // "signature".
        var entityId = 0L
        var entityType = "signature"
        if (actionEntity.entity is SignatureFile) {
            val signatureFile = actionEntity.entity
            entityId = signatureFile.sequence
        } else if (actionEntity.entity is WorkflowTask) {
            val binderTodo = actionEntity.entity
            entityId = binderTodo.sequence
            entityType = "todo"
        } else if (actionEntity.entity is BinderTransaction) {
            val binderTransaction = actionEntity.entity
            entityId = binderTransaction.sequence
            entityType = "transaction"
        }
        // With no binder id no request is made, so the progress dialog opened above is dismissed.
        if (actionEntity.binderId == null) {
            ProgressDialogManager.dismissDialog()
            return
        }
        // The let body always runs here, since a null id has already returned above.
        actionEntity.binderId?.let { binderId ->
            pendingRequest =
                ConversationBinderLoader(
                    binderId,
                    entityType,
                    entityId,
                    object : ResultListener<BinderEntity?> {
                        override fun onSuccess(entity: BinderEntity?) {
                            // The loader is released and the dialog dismissed before anything
                            // else, so a null entity ends the action with no message.
                            clearRequest()
                            ProgressDialogManager.dismissDialog()
                            if (entity == null) {
                                return
                            }
                            // The id is read again with !!; it was non-null when the request was
                            // made.
                            var binder =
                                SessionManager.getInstance().syncManager.getBinder(actionEntity.binderId!!)
                            if (binder == null) {
                                showInfoDialog()
                                return
                            }
                            // The screen depends on the type of the entity returned by the loader,
                            // not on the type string that was requested.
                            if (entity is SignatureFile) {
                                val doc = entity
                                val feedSequence = actionEntity.feedSequence
                                // A signature file with no feed sequence opens nothing.
                                if (feedSequence != null) {
                                    Navigator.navigateToFileDetailsWithFeed(
                                        context,
                                        actionEntity.binderId,
                                        doc,
                                        6,
                                        feedSequence
                                    )
                                }
                            } else if (entity is WorkflowTask) {
                                val bundle = Bundle()
                                val vo = BinderTodoVO()
                                vo.copyFrom(entity as WorkflowTask?)
                                bundle.putParcelable("BinderTodoVO", Parcels.wrap(vo))
                                bundle.putInt("arg_start_from_tag", 4)
                                val feedSequence = actionEntity.feedSequence
                                if (feedSequence != null) {
                                    bundle.putLong("feed_sequence", feedSequence)
                                }
                                bundle.putBoolean("extra_need_clear_focus_for_edittext", true)
                                UiUtils.startStackActivityWithName(
                                    activity,
                                    MXStackActivity::class.java,
                                    TodoDetailsFragment::class.java.name,
                                    bundle,
                                    "TodoDetailsFragment"
                                )
                            } else if (entity is BinderTransaction) {
                                // Transactions take one more round trip: the presenter turns the
                                // transaction into a Task, then the flow screen opens with start
                                // tag 5 and the optional feed sequence.
                                presenter.loadEntity(
                                    entity, object : ResultListener<Task> {
                                        override fun onSuccess(flow: Task?) {
                                            // The result can arrive after the fragment has left
                                            // its activity; navigation is skipped in that case.
                                            if (activity == null) {
                                                return
                                            }
                                            val bundle = Bundle()
                                            bundle.putInt("arg_start_from_tag", 5)
                                            val feedSequence = actionEntity.feedSequence
                                            if (feedSequence != null) {
                                                bundle.putLong("feed_sequence", feedSequence)
                                            }
                                            Navigator.navigateToFlowWithBundle(
                                                context, flow, bundle
                                            )
                                        }

                                        // A failed flow load shows the error dialog, whose retry
                                        // runs the whole action again.
                                        override fun onError(
                                            errorCode: Int,
                                            errorMessage: String?
                                        ) {
                                            showErrorDialog { dialog, which ->
                                                onActionSelected(
                                                    actionEntity
                                                )
                                            }
                                        }
                                    })
                            }
                        }

                        // Error 3000 splits on connectivity: with a network the confirm dialog is
                        // shown, without one the error dialog; any other code gets the confirm
                        // dialog. Every retry reruns onActionSelected, which starts a new loader.
                        override fun onError(errorCode: Int, message: String) {
                            clearRequest()
                            ProgressDialogManager.dismissDialog()
                            if (errorCode == 3000) {
                                if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                                    showConfirmDialog { dialog, which ->
                                        onActionSelected(
                                            actionEntity
                                        )
                                    }
                                } else {
                                    showErrorDialog { dialog, which ->
                                        onActionSelected(
                                            actionEntity
                                        )
                                    }
                                }
                            } else {
                                showConfirmDialog { dialog, which ->
                                    onActionSelected(
                                        actionEntity
                                    )
                                }
                            }
                        }
                    });
            // The load starts only after the field is assigned, so clearRequest in either callback
            // finds this loader.
            pendingRequest!!.load()
        }
    }

    /**
     * Cleans up any loader still pending when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        clearRequest()
    }
}
