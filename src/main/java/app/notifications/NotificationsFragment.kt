/*
 * Shows the notification list in a RecyclerView and connects it to a NotificationsPresenter in
 * both directions. The presenter is created with no model in onCreate and attached only in
 * onViewCreated, after the adapter exists. Adapter clicks become presenter calls, and the
 * presenter answers through the NotificationView methods, which update the adapter, show
 * confirmation or unavailable dialogs, or navigate. A guide flag kept in shared preferences, and
 * copied through the saved-state bundle, decides whether one adapter entry is left out of the
 * count that drives the empty view and the Clear button.
 */
package app.notifications

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.base.PresenterFragment
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.kit.ApplicationDelegate
import app.util5.MeetUtil
import app.model.BinderEntity
import app.model.BinderTransaction
import app.model.SignDocument
import app.model.NotificationEntity
import app.model.Task
import app.model.UserBinder
import app.model.UserRelation
import app.model.WorkflowTask
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.MepClient
import app.res.StringRes
import app.util4.SharedPrefsUtil
import kotlinx.coroutines.launch

class NotificationsFragment : PresenterFragment<NotificationPresenter>(), NotificationView, NotificationAdapter.Listener {
    lateinit var mToolbar: Toolbar
    private var actionButton: Button? = null
    lateinit var mRecyclerView: RecyclerView
    lateinit var mAdapter: NotificationAdapter
    lateinit var mEmpty: ConstraintLayout
    /**
     * Restored in onCreate from the IS_STATUS_CHANGED bundle entry, so it is false on a first
     * creation and true on a recreation.
     */
    private var statusChanged = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the saved guide flag is written back to shared preferences, defaulting to
        // true, so the count and the adapter see the same value as before.
        if (savedInstanceState != null) {
            SharedPrefsUtil.putValue(
                context,
                NotificationAdapter.GuideFlags.guideKey,
                savedInstanceState.getBoolean(NotificationAdapter.GuideFlags.guideKey, true)
            )
            // Set when the state was saved.
            statusChanged = savedInstanceState.getBoolean(IS_STATUS_CHANGED, false)
        }
        setHasOptionsMenu(true)
        // Only the presenter is built here; attaching the view waits for onViewCreated.
        presenter = NotificationsPresenter()
        presenter.bindModel(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mToolbar = view.findViewById(IdRes.toolbar)
        setupActionBar()
        mEmpty = view.findViewById(IdRes.action_item_empty)
        mRecyclerView = view.findViewById(IdRes.notifications_recyclerview)
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = NotificationAdapter(context)
        mAdapter.mListener = this
        mRecyclerView.adapter = mAdapter
        // Must stay after the adapter is set up, because the view callbacks read the lateinit
        // mAdapter and mRecyclerView and would throw if the presenter called them earlier.
        presenter.attachView(this)
    }

    /**
     * Installs the toolbar as the action bar and shows the up arrow; pressing it is handled in
     * onOptionsItemSelected, which finishes the activity. Nothing happens without a host activity.
     */
    private fun setupActionBar() {
        if (getActivity() != null) {
            val activity = getActivity() as AppCompatActivity?
            activity!!.setSupportActionBar(mToolbar)
            val actionBar = activity!!.supportActionBar
            actionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(MenuRes.menu_notifications, menu)
        // The Clear button sits inside the menu item's action view, so its clicks go straight to
        // showClearDialog rather than through onOptionsItemSelected.
        actionButton = menu.findItem(IdRes.clear_menu_item).actionView!!.findViewById(IdRes.action_button)
        actionButton?.setText(getText(StringRes.clear))
        actionButton?.setOnClickListener {
            showClearDialog()
        }
        val itemCount = notificationCount
        // With one adapter entry and the guide flag true, the count is 0 and the button starts
        // disabled.
        actionButton?.setEnabled(itemCount > 0)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            if (getActivity() != null) {
                getActivity()!!.finish()
            }
            return true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Copies the current guide flag, default true, into the bundle so onCreate can put it back
        // after recreation.
        val status = SharedPrefsUtil.getValue(
            context,
            NotificationAdapter.GuideFlags.guideKey,
            true
        ) as Boolean
        outState.putBoolean(NotificationAdapter.GuideFlags.guideKey, status)
        // Always true, marking a recreated fragment as restored from saved state.
        outState.putBoolean(IS_STATUS_CHANGED, true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter's view teardown runs for every instance, restored or not.
        presenter.onViewDestroyed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // If the list was showing when the fragment is destroyed, the guide flag is set to false,
        // so later counts no longer subtract a guide entry.
        if (mEmpty.getVisibility() != View.VISIBLE) {
            SharedPrefsUtil.putValue(
                context,
                NotificationAdapter.GuideFlags.guideKey,
                false
            )
        }
    }

    private fun showClearDialog() {
        // With no context the builder is null and the safe-call chain shows nothing. Confirming
        // calls presenter.clearAll.
        val dialogBuilder = context?.let { MaterialAlertDialogBuilder(it) }
        dialogBuilder?.setTitle(StringRes.clear_all_title)?.setMessage(StringRes.clear_all_message)?.setNegativeButton(StringRes.cancel, null)
            ?.setPositiveButton(StringRes.clear) { dialog, which -> presenter.clearAll() }?.show()
    }

    private fun showConfirmDialog(listener: DialogInterface.OnClickListener, pending: Boolean) {
        // pending picks the pending title and message, otherwise the plain ones. Close only
        // dismisses the dialog, and Confirm runs the given listener.
        val title = if (pending) ApplicationDelegate.getStringResource(StringRes.pending_confirm_title) else ApplicationDelegate.getStringResource(
            StringRes.confirm_title
        )
        val message = if (pending) ApplicationDelegate.getStringResource(StringRes.pending_confirm_message) else ApplicationDelegate.getStringResource(
            StringRes.confirm_message
        )
        val dialogBuilder = context?.let { MaterialAlertDialogBuilder(it) }
        dialogBuilder!!.setTitle(title)
            .setMessage(message)
            .setNegativeButton(StringRes.close, null)
            .setPositiveButton(StringRes.confirm, listener)
        dialogBuilder.show()
    }

    private fun showDismissDialog(userNotification: NotificationEntity) {
        val dialogBuilder = context?.let { MaterialAlertDialogBuilder(it) }
        // Not cancelable, so the dialog can only be left through Close, and Close always calls
        // dismissNotification for this notification.
        dialogBuilder?.setTitle(StringRes.unavailable_title)?.setMessage(StringRes.unavailable_message)?.setCancelable(false)?.setNegativeButton(StringRes.close) { dialog, which -> presenter.dismissNotification(userNotification) }
            ?.show()
    }

    /**
     * Uses notificationCount rather than the raw adapter size. With the guide flag true and only
     * one adapter entry, the count is 0: the list is hidden, the empty view is shown and Clear is
     * disabled.
     */
    private fun updateEmptyState() {
        if (notificationCount <= 0) {
            mRecyclerView.setVisibility(View.GONE)
            mEmpty.setVisibility(View.VISIBLE)
            actionButton?.setEnabled(false)
        } else {
            mRecyclerView.setVisibility(View.VISIBLE)
            mEmpty.setVisibility(View.GONE)
            actionButton?.setEnabled(true)
        }
    }

    private val notificationCount: Int
        /**
         * One adapter entry is subtracted while the guide flag is true; the flag defaults to true
         * when nothing is stored. With 5 entries and the flag true the count is 4, and with the
         * flag false it is 5.
         */
        private get() {
            val itemCount = mAdapter.notifications.size
            val guideShown = SharedPrefsUtil.getValue(
                context,
                NotificationAdapter.GuideFlags.guideKey,
                true
            ) as Boolean
            return if (guideShown) itemCount - 1 else itemCount
        }

    override fun onTodoClick(todo: WorkflowTask, userNotification: NotificationEntity) {
        presenter.removeNotification(todo, userNotification)
    }

    override fun onTransactionClick(transaction: BinderTransaction, userNotification: NotificationEntity) {
        presenter.removeNotification(transaction, userNotification)
    }

    /**
     * The adapter's dismiss callback is handled by presenter.openNotification, and the delete
     * callback below by dismissNotification.
     */
    override fun onDismissNotification(userNotification: NotificationEntity) {
        presenter.openNotification(userNotification)
    }

    override fun onDeleteNotification(userNotification: NotificationEntity) {
        presenter.dismissNotification(userNotification)
    }

    override fun onOpenNotification(userNotification: NotificationEntity) {
        // Opening a notification that has no binder object still goes through removeNotification,
        // with a null binder.
        presenter.removeNotification(null, userNotification)
    }

    override fun onRelationClick(relation: UserRelation, userNotification: NotificationEntity) {
        // If no contact matches the user id, the unavailable dialog is shown. Otherwise an
        // existing meet opens its chat by boardId, and with no meet the contact's profile screen
        // opens.
        val contact = presenter.getRelationByUserId(relation.userId)
        if (contact == null) {
            showDismissDialog(userNotification)
        } else {
            val meet = presenter.getMeetForRelation(relation)
            if (meet != null) {
                MepClient.openChat(meet.boardId, 0L, null)
            } else {
                val intent = ProfileDetailsActivity.newIntent(getActivity(), relation)
                startActivity(intent)
            }
        }
    }

    override fun onTeamClick(teamId: String, userNotification: NotificationEntity) {
        // The lookup runs in the fragment's lifecycle scope, so it ends with the fragment.
        lifecycleScope.launch {
            // getTeam suspends, which is why it runs inside the launch. A null result shows the
            // unavailable dialog; otherwise the team profile activity is started.
            val team = presenter.getTeam(userNotification)
            if (team == null) {
                showDismissDialog(userNotification)
            } else {
                val intent = TeamProfileDetailsActivity.createIntent(getActivity(), team, true)
                startActivity(intent)
            }
        }
    }

    override fun onSignatureClick(signature: SignDocument, userNotification: NotificationEntity) {
        presenter.removeNotification(signature, userNotification)
    }

    override fun confirmDelete(userNotification: NotificationEntity, shouldDelete: Boolean) {
        // When the user confirms, this calls dismissNotification for the same notification.
        showConfirmDialog(
            { _, _ -> presenter.dismissNotification(userNotification) },
            shouldDelete
        )
    }

    override fun confirmRemove(
        binder: BinderEntity?,
        userNotification: NotificationEntity,
        shouldDelete: Boolean
    ) {
        // When the user confirms, this repeats removeNotification with the same binder, which may
        // be null, and the same notification.
        showConfirmDialog(
            { _, _ -> presenter.removeNotification(binder, userNotification) },
            shouldDelete
        )
    }

    override fun confirmClearAll(shouldDelete: Boolean) {
        // Confirming calls clearAll again. shouldDelete only chooses the dialog wording.
        showConfirmDialog({ _, _ -> presenter.clearAll() }, shouldDelete)
    }

    override fun showMeet(meet: UserBinder) {
        MeetUtil.openMeetDetailsWithHandler(requireContext(), meet)
    }

    override fun showContactProfile(contact: Task) {
        Navigator.navigateTo(context, contact, false)
    }

    override fun requestDismiss(userNotification: NotificationEntity) {
        showDismissDialog(userNotification)
    }

    override fun addNotifications(userNotifications: List<NotificationEntity>) {
        // Each list update changes the adapter first and then recomputes the empty state, because
        // notificationCount reads the adapter's size.
        mAdapter.addNotifications(userNotifications)
        updateEmptyState()
    }

    override fun removeNotifications(userNotifications: List<NotificationEntity>) {
        mAdapter.removeNotifications(userNotifications)
        updateEmptyState()
    }

    override fun clearNotifications(userNotifications: List<NotificationEntity>) {
        // Only asks the adapter to re-sort; the empty state and the Clear button are left as they
        // were.
        mAdapter.resort()
    }

    override fun replaceNotifications(userNotifications: List<NotificationEntity>) {
        mAdapter.setNotifications(userNotifications)
        updateEmptyState()
    }

    companion object {
        /**
         * Bundle key for the restored-state marker written in onSaveInstanceState.
         */
        private const val IS_STATUS_CHANGED = "is_status_changed"
    }
}
