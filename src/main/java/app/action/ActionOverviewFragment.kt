package app.action

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.kit.ApplicationDelegate
import app.meet3.ResultListener
import app.overview.adapter.ConversationBinderLoader
import org.parceler.Parcels
import com.talmelor.pestdaily.R
import app.sync.SessionManager
import app.util4.SharedPrefsUtil
import app.model.BinderEntity
import app.model.Board as BinderObject
import app.model.WorkflowTask
import app.model.BinderTransaction
import app.model.SignatureFile
import app.model.Task
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressDialogManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.mepsdk.actions.ActionsFragment
import com.belrazo.util.Log
import todo2.TodoDetailsFragment

class ActionOverviewFragment : ActionsFragment() {
    /**
     * Text view inside the filter menu item's action view, null until onCreateOptionsMenu runs;
     * before that, setFilterTitle has no visible effect because of the safe calls.
     */
    private var filterButton: Button? = null
    /**
     * Loader for the item currently being opened; null when nothing is loading or after
     * cancelPendingRequest.
     */
    private var pendingRequest: ConversationBinderLoader? = null

    companion object {
        /**
         * Request code for the filter picker, matched in onActivityResult.
         */
        private const val REQUEST_FILTER = 2021
    }

    /**
     * Adds a single "guide" entry when the preference (default true) is set and no filter is
     * active, and disables the filter button when no filter is active and both action lists are
     * empty.
     */
    override fun prepareEntityList(
        entities: MutableList<ActionEntity>,
        yourTurns: List<ActionEntity>,
        pendingActions: List<ActionEntity>,
        isFirstLoading: Boolean
    ) {
        var showGuide = SharedPrefsUtil.getValue(
            context,
            "show_action_overview_guide_message",
            true
        ) as Boolean
        val filterIds = mFilterIds
        // A null or empty filter counts as no filter, so the preference alone decides the guide;
        // with filter ids [1, 2] the guide is hidden.
        showGuide = showGuide && (filterIds?.isEmpty() ?: true)
        // The comparison with true treats both null and empty filter arrays as "no filter".
        if (filterIds?.isNotEmpty() != true) {
            if (yourTurns.isEmpty() && pendingActions.isEmpty()) {
                val filter = getString(R.string.Filters)
                setFilterTitle(filter, false)
            }
        }
        Log.d("ActionsFragment", "preloadData: showGuide=$showGuide")
        if (showGuide) {
            entities.add(ActionEntity(type = "guide"))
        }
    }

    /**
     * Opens the selected action; every failure path offers a Retry that calls this method again
     * with the same entity.
     */
    override fun onActionSelected(actionEntity: ActionEntity) {
        mShouldLoad = true
        // Offline, no loader is created; the no-network dialog's Retry re-enters this method.
        if (!AndroidUtils.isNetworkConnected(context)) {
            val retryListener =
                DialogInterface.OnClickListener { _, _ -> onActionSelected(actionEntity) }
            showPrimaryDialog(retryListener)
            return
        }
        val entity = actionEntity.entity
        // Cancelling the progress dialog cleans up whatever loader is pending at that moment.
        ProgressDialogManager.showCancelableWithListener(context, true) {
            cancelPendingRequest()
        }
        // Drops any earlier loader before building a new one, so at most one is ever held.
        cancelPendingRequest()
        var entityId: Long = 0
        var type = "signature"
        if (entity is SignatureFile) {
            entityId = entity.sequence
        } else if (entity is WorkflowTask) {
            entityId = entity.sequence
            type = "todo"
        } else if (entity is BinderTransaction) {
            entityId = entity.sequence
            type = "transaction"
        }
        // With no binderId nothing is created and pendingRequest stays null, so the progress
        // dialog shown above is dismissed and the "conversation not found" dialog is shown.
        pendingRequest = actionEntity.binderId?.let {
            ConversationBinderLoader(it, type, entityId, object : ResultListener<BinderEntity?> {
                override fun onSuccess(binderEntity: BinderEntity?) {
                    // Each result first releases the loader and the progress dialog, whatever is
                    // shown next.
                    cancelPendingRequest()
                    ProgressDialogManager.dismissDialog()
                    if (binderEntity == null) {
                        showInfoDialog()
                    } else {
                        // Even when the loader returns an entity, the binder must also be known to
                        // the sync manager, otherwise the "unavailable" dialog is shown.
                        val binder = SessionManager.getInstance().syncManager.getBinder(actionEntity.binderId!!)
                        if (binder == null) {
                            showInfoDialog()
                        } else {
                            BinderObject(actionEntity.binderId)
                            if (binderEntity is SignatureFile) {
                                val seq = actionEntity.feedSequence
                                // Without a feed sequence no navigation happens, and the progress
                                // dialog is already dismissed.
                                if (seq != null) {
                                    Navigator.navigateToFileDetailsWithFeed(
                                        context,
                                        actionEntity.binderId,
                                        binderEntity,
                                        6,
                                        seq.toLong()
                                    )
                                }
                            } else if (binderEntity is WorkflowTask) {
                                val bundle = Bundle().apply {
                                    val todoVo =
                                        BinderTodoVO()
                                    // The VO is filled from the selected action's entity rather
                                    // than from the loaded binderEntity, so the cast relies on the
                                    // selected entity being a WorkflowTask too.
                                    todoVo.copyFrom(actionEntity.entity as WorkflowTask)
                                    putParcelable(
                                        "BinderTodoVO",
                                        Parcels.wrap(todoVo)
                                    )
                                    putInt(
                                        "arg_start_from_tag",
                                        4
                                    )
                                    val seq = actionEntity.feedSequence
                                    if (seq != null)
                                        putLong("feed_sequence", seq.toLong())
                                    putBoolean("extra_need_clear_focus_for_edittext", true)
                                }
                                UiUtils.startStackActivityWithName(
                                    activity,
                                    MXStackActivity::class.java,
                                    TodoDetailsFragment::class.java.name,
                                    bundle,
                                    "TodoDetailsFragment"
                                )
                            } else if (binderEntity is BinderTransaction) {
                                (presenter as OverviewActionsView).loadTransactionDetails(
                                    binderEntity,
                                    object : ResultListener<Task> {
                                        override fun onSuccess(task: Task?) {
                                            // Transaction details arrive asynchronously; if the
                                            // fragment is detached by then, navigation is skipped.
                                            if (activity == null)
                                                return

                                            val bundle = Bundle().apply {
                                                putInt(
                                                    "arg_start_from_tag",
                                                    5
                                                )
                                                val seq = actionEntity.feedSequence
                                                if (seq != null)
                                                    putLong(
                                                        "feed_sequence",
                                                        seq.toLong()
                                                    )
                                            }
                                            Navigator.navigateToFlowWithBundle(
                                                context,
                                                task,
                                                bundle
                                            )
                                        }

                                        // A failure to load transaction details offers a retry of
                                        // the whole selection; the progress dialog is already gone.
                                        override fun onError2(error: Int, message: String) {
                                            showSecondaryDialog(DialogInterface.OnClickListener { _, _ ->
                                                onActionSelected(actionEntity)
                                            })
                                        }
                                    })
                            }
                        }
                    }
                }

                // Error 3000 re-checks connectivity to choose between the no-network dialog and
                // the generic failure dialog; any other code goes straight to the generic dialog.
                override fun onError2(error: Int, message: String) {
                    cancelPendingRequest()
                    ProgressDialogManager.dismissDialog()
                    if (error == 3000) {
                        // Uses the application context, since this callback may run after the
                        // fragment's own context is gone.
                        if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                            val listener =
                                DialogInterface.OnClickListener { _, _ ->
                                    onActionSelected(actionEntity)
                                }
                            showSecondaryDialog(listener)
                        } else {
                            val listener =
                                DialogInterface.OnClickListener { _, _ ->
                                    onActionSelected(actionEntity)
                                }
                            showPrimaryDialog(listener)
                        }
                    } else {
                        val listener =
                            DialogInterface.OnClickListener { _, _ ->
                                // retry open clicked
                                onActionSelected(actionEntity)
                            }
                        showSecondaryDialog(listener)
                    }
                }
            })
        }
        if (pendingRequest == null) {
            ProgressDialogManager.dismissDialog()
            showInfoDialog()
            return
        }
        // Loading starts only after pendingRequest is assigned, so cancelPendingRequest in a
        // callback finds and cleans up this loader.
        pendingRequest?.load()
    }

    /**
     * Opens ActionOpenFragment in a stack activity and passes on this fragment's own arguments.
     */
    override fun onBottomClicked() {
        mShouldLoad = true
        UiUtils.startStackActivityWithFragmentClass(activity,
            MXStackActivity::class.java,
            ActionOpenFragment::class.java,
            arguments)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * Resets the filter button to the plain, disabled title and restyles the empty view: xxxlarge
     * side margins, xxlarge top margin, no bottom margin, with the "nothing to do" texts.
     */
    override fun hideSortControls() {
        val filter = getString(R.string.Filters)
        setFilterTitle(filter, false)
        val lp = mEmptyView.layoutParams as ConstraintLayout.LayoutParams
        val horizontalMargin = ApplicationDelegate.getDimensionPixelSize2(R.dimen.margin_space_xxxlarge)
        lp.setMargins(horizontalMargin,
            ApplicationDelegate.getDimensionPixelSize2(R.dimen.margint_space_xxlarge),
            horizontalMargin,
            0)
        mEmptyView.layoutParams = lp
        mEmptyTitle.text = getString(R.string.Nothing_to_do_right_now)
        mEmptySubtitle.text = getString(R.string.When_approvals_tasks_forms_assignments_and)
    }

    /**
     * The menu item must have an action view containing text_view, or the non-null assertion
     * throws; the button starts enabled with the plain title.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_actions_overview, menu)
        val filter = menu.findItem(R.id.action_sort_and_order)
        filterButton = filter.actionView!!.findViewById(R.id.text_view)
        filterButton?.setOnClickListener { openFilterPicker() }
        val filterTitle = getString(R.string.Filters)
        setFilterTitle(filterTitle, true)
    }

    /**
     * Passes the current filter ids, possibly null, under "mSelectedItems" so the picker can show
     * them as selected.
     */
    private fun openFilterPicker() {
        val bundle = Bundle()
        bundle.putIntArray("mSelectedItems", mFilterIds)
        UiUtils.startStackActivityForResultFromFragmentSimple(
            context,
            this,
            REQUEST_FILTER,
            MXStackActivity::class.java,
            ActionsFilterFragment::class.java.name,
            bundle)
    }

    /**
     * Only a RESULT_OK reply to REQUEST_FILTER is handled, and the "result" int array must be
     * present or the assertion throws.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Activity.RESULT_OK == resultCode && requestCode == REQUEST_FILTER) {
            val intArrayExtra = data?.getIntArrayExtra("result")!!
            mFilterIds = intArrayExtra
            // A non-empty result shows the count in the title (three ids give Filters_x with 3)
            // and filters through the presenter; an empty one restores the plain title and
            // refreshes the full list.
            if (mFilterIds!!.isNotEmpty()) {
                val filter = getString(R.string.Filters_x, mFilterIds!!.size)
                setFilterTitle(filter, true)
                presenter!!.setFilter(mFilterIds)
            } else {
                val filter = getString(R.string.Filters)
                setFilterTitle(filter, true)
                presenter!!.refreshActions()
            }
        }
    }

    /**
     * Sets the filter button text and enabled state; the log line records only the enabled flag.
     */
    private fun setFilterTitle(title: String, enable: Boolean) {
        Log.d("ActionsFragment", "setFilterTitle: enable=$enable")
        filterButton?.text = title
        filterButton?.isEnabled = enable
    }

    /**
     * No-network dialog with Cancel and Retry; it does nothing if the fragment has no context.
     */
    private fun showPrimaryDialog(listener: DialogInterface.OnClickListener) {
        val context = context ?: return
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.No_network_connection)
            .setMessage(R.string.Failed_to_open_item_without_network_connection)
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Retry, listener)
            .show()
    }

    /**
     * Generic failure dialog with Cancel and Retry, used for load errors and transaction-detail
     * errors.
     */
    private fun showSecondaryDialog(listener: DialogInterface.OnClickListener) {
        val context = context ?: return
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.Sorry)
            .setMessage(R.string.Failed_to_open_item)
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Retry, listener)
            .show()
    }

    /**
     * Dead-end dialog for a missing conversation: its only button is labelled Cancel and there is
     * no retry.
     */
    private fun showInfoDialog() {
        val context = context ?: return
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.Unavailable)
            .setMessage(R.string.Unable_to_find_this_conversation)
            .setPositiveButton(R.string.Cancel, null)
            .show()
    }

    /**
     * Cleans up the loader and clears the field; calling it again with nothing pending does
     * nothing.
     */
    private fun cancelPendingRequest() {
        pendingRequest?.let {
            it.cleanup()
            pendingRequest = null
        }
    }

    /**
     * Cleans up any loader still pending when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelPendingRequest()
    }

    /**
     * Sets the action bar title only when the host is an AppCompatActivity; otherwise the title is
     * left as it was.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        (requireActivity() as? AppCompatActivity)?.supportActionBar?.setTitle(R.string.Actions)
    }
}
