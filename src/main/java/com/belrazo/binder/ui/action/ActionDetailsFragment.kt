/*
 * Shows the details page of one binder action or workflow step and serves as the callback target
 * for its header view holder, which receives this fragment for several of its roles. onCreate
 * reads the step position and preview type from the arguments and registers on the EventBus.
 * onViewCreated then sets the toolbar title and, for mocked step objects, loads the transaction
 * through the presenter with a temporary view token. The options menu is rebuilt from permission
 * checks on binderItem, and onOptionsItemSelected dispatches on the numeric item IDs. Signing,
 * integration-app and Ixrerex requests from the holder go to their clients on lifecycleScope, with
 * two OAuth flows returning through authLauncher. Meeting-request settings from
 * openTransactionEditor are kept in sessionSettings and later turned into a JSON session request
 * by onActionDeleted and createMeetingSession.
 */
package com.belrazo.binder.ui.action

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthLauncher
import com.talmelor.central.auth.OAuthViewModel
import com.talmelor.service.docusign.NewEnvelopeActivity
import app.model.BinderEntity
import app.model.Workflow as BinderFlow
import app.model.BinderTransaction
import app.model.BinderTransaction.Step
import app.model.BinderTransaction.StepAction
import app.model.UserBinder
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressDialogManager
import app.meet2.TransactionPresenter
import com.belrazo.binder.ui.flow.transaction.fetchContacts
import com.belrazo.binder.ui.flow.transaction.fetchStepGroupPermissions
import app.process.TransactionDetailFragment
import app.process.TransactionProgressHolder as TransactionV3ViewHolder
import com.belrazo.binder.ui.meetingrequest.FenvaRiaParticipantActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.util.Log
import app.chat.item.ContactInfo
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import docusign.DocuSignClient
import docusign.DocuSignUtil
import app.meetings.model.BusEvent
import api.oauth.IntegrationClient
import ixrerex.IxrerexClient
import kotlinx.coroutines.launch
import meet.MeetBroadcast
import meeting.MeetInvitees
import app.fenvaria.CreateFenvaRia
import app.fenvaria.MrAvailability
import app.model.docs.DocumentList
import app.model.docs.DSEnvelope as EnvelopeResponse
import app.model.docs.IxrerexLinkRequest
import app.model.docs.DSRecipientList as RecipientListResponse
import app.model.docs.DSRecipientViewRequestBody as RecipientViewRequest
import app.model.docs.DSRecipientView as RecipientViewResponse
import app.model.docs.UserCredentials
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject
import org.parceler.Parcels
import app.todo.ui.ReminderDialogs
import com.talmelor.pestdaily.R
import app.config.DomainConfig
import app.sync.SessionManager
import app.meet3.MyProfileInteractorImpl
import app.util5.TimeZoneUtils
import transactionfields.getIntegrationAccountId
import transactionfields.getIntegrationAppId
import transactionfields.getIntegrationServiceId
import app.util4.ActorNameUtils
import app.model.WorkflowStep
import app.res.MepClient
import feature.FeatureToggles
import app.res.FeatureFlags
import app.util4.DateTimeUtils
import app.util4.SnackbarUtils
import app.util4.BinderActionUtil
import app.util4.WorkflowUtil
import java.io.File

/**
 * binderItem, binder, binderId, presenter, pageView, recyclerView and feedAdapter are not declared
 * here; they are shared with TransactionDetailFragment, and every check below reads them at call
 * time.
 */
class ActionDetailsFragment : TransactionDetailFragment(), ActionRequestHandler, ActionRepository, ActionDataListener {
    /**
     * Preview type from the arguments, 102 when absent. Only 102 gets an options menu and the
     * workflow-step titles; other values get the preview titles, and 100 and 101 choose how
     * onItemsUpdated maps ids through role maps.
     */
    private var previewType = 0

    /**
     * A mocked base object stands for a workflow step that has no object of its own yet; it is
     * shown read from the step's temporary binder.
     */
    private val isDetailsView: Boolean
        get() = arguments?.getBoolean("workflow_step_object_mock", false) ?: false

    /** Sharing and editing are offered only to a user who may post in the object's binder. */
    private val isShareVisible: Boolean
        get() = canPostMessages()
    /**
     * Meeting-request settings last passed to openTransactionEditor. onItemsUpdated reads its
     * host, and onActionDeleted does nothing while it is null.
     */
    private var sessionSettings: CreateFenvaRia? = null
    /**
     * -1 means not known yet; onViewCreated then asks WorkflowUtil.getStepPosition, and a result
     * of -1 switches the toolbar to the creator's name and the creation time.
     */
    private var stepPosition = -1

    /**
     * Both outcomes of the OAuth activity come back here. A null success result is ignored; the
     * service field decides whether credentials are saved, the first feed item is redrawn, or a
     * service error is shown.
     */
    private val authLauncher: ActivityResultLauncher<Intent> = OAuthLauncher.registerAuthLauncher(this,
        { auth ->
            Log.d(TAG, "auth success: $auth")
            if (auth != null) {
                when (auth.service) {
                    OAuthViewModel.SERVICE_DOCUSIGN -> {
                        authenticateDocusign(auth)
                    }

                    OAuthViewModel.SERVICE_INTEGRATION_APPS -> {
                        feedAdapter.notifyItemChanged(0)
                    }

                    else -> {
                        AndroidUtils.showServiceErrorDialog(requireContext())
                    }
                }
            }
        },
        { errorCode, message ->
            Log.e(TAG, "auth failed: errorCode=$errorCode, message=$message")
            // Type 75 is the same type that opens NewEnvelopeActivity when edited; such items get
            // the service error dialog, and every other type the generic error dialog.
            if (binderItem.type == 75) {
                AndroidUtils.showServiceErrorDialog(requireContext())
            } else {
                AndroidUtils.showErrorDialog(requireContext(), null)
            }
        })

    /**
     * The holder is kept in pageView, and later methods cast pageView back to
     * ActionDetailsViewHolder, so this must stay the holder type returned here.
     */
    override fun createDetailsView(): TransactionV3ViewHolder {
        // The header is a view of its own: contentView stays the page, where the input bar is looked up.
        val headerView = LayoutInflater.from(activity)
            .inflate(R.layout.action_details, recyclerView, false)
        val holder = ActionDetailsViewHolder(
            context,
            headerView, this, this, isStartedFromTag, this, this, this, requireArguments()
        )
        pageView = holder
        holder.bindFragment(this)
        return pageView as TransactionV3ViewHolder
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the key the default -1 is used, which asks onViewCreated to work the position
        // out from the binder.
        stepPosition = arguments?.getInt("workflow_step_position", -1)!!
        // A missing preview type falls back to 102, the only value that gets an options menu.
        previewType = requireArguments().getInt("workflow_preview_type", 102)
        // Registration lasts until onDestroy, which outlives the view, so the bus handlers check
        // view and pageView for null before touching them.
        EventBus.getDefault().register(this)
    }

    /**
     * The menu IDs are plain numbers that onOptionsItemSelected matches. Started from a tag, only
     * edit and the two remind entries can appear; otherwise the full set is offered, each entry
     * behind its own check.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (previewType != 102) {
            // no menu is needed for review page.
            return
        }
        super.onCreateOptionsMenu(menu, inflater)
        if (isStartedFromTag) {
            if (WorkflowUtil.isEditable(binderItem) && isShareVisible) {
                menu.add(Menu.NONE, 1034, 1, R.string.edit)
            }
            if (canShowSingleStepAction()) {
                menu.add(Menu.NONE, 1032, 1, R.string.remind)
            }
            if (canRemind()) {
                menu.add(Menu.NONE, 1029, 1, R.string.remind)
            }
        } else {
            val objectOwner = binderItem.creator
            Log.d(
                TAG,
                "onCreateOptionsMenu: isOwner=" + (objectOwner?.isMyself ?: false)
            )
            if (WorkflowUtil.isEditable(binderItem)) {
                if (isShareVisible) {
                    menu.add(Menu.NONE, 1034, 1, R.string.edit)
                }
            }
            //show share workflow option
            if (WorkflowUtil.canShareWorkflow(binderItem.workflowStep)) {
                menu.add(Menu.NONE, 1035, 1, R.string.share_workflow)
            }
            if (canDeleteBaseObject()) {
                // canDeleteBaseObject already requires a past draft; on top of that either
                // isBeforeCompletion must be false or the user must be able to post.
                if (!binderItem.isBeforeCompletion || isShareVisible) {
                    val menuItem = menu.add(Menu.NONE, 1028, 4, R.string.delete)
                    // Wrapping the title in a span over its whole length draws the delete entry in
                    // the destructive color.
                    val spannableTitle = SpannableString(menuItem.title.toString())
                    spannableTitle.setSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                requireContext(), R.color.destructive
                            )
                        ),
                        0, spannableTitle.length, 0
                    )
                    menuItem.setTitle(spannableTitle)
                }
            }
            if (canShowSingleStepAction()) {
                menu.add(Menu.NONE, 1032, 1, R.string.remind)
            }
            if (canRemind()) {
                menu.add(Menu.NONE, 1029, 1, R.string.remind)
            }
            if (canSetRemindDate()) {
                val action = binderItem as BinderTransaction
                // A stored reminder time above zero labels the entry as editing the reminder; zero
                // or less labels it as setting one, with the same ID 1031.
                if (action.myReminderTime > 0L) {
                    menu.add(Menu.NONE, 1031, 0, R.string.edit_reminder)
                } else {
                    menu.add(Menu.NONE, 1031, 0, R.string.set_reminder)
                }
            }
            // The label depends on whether the item carries a workflowStep; both labels lead to
            // the same completion handling under ID 1036.
            if (canCompleteManually()) {
                Log.d(TAG, "onCreateOptionsMenu: can complete it manually.")
                menu.add(
                    Menu.NONE,
                    1036,
                    2,
                    if (binderItem.workflowStep != null) R.string.mark_step_completed else R.string.mark_action_completed
                )
            }
        }
        // When no entry passed its check, the overflow menu is closed instead of being shown
        // empty.
        if (menu.size() == 0) {
            activity?.closeOptionsMenu()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Every branch falls through to the superclass call, so its return value is the result even
     * for IDs handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1027 -> {
                if (!binderItem.isBeforeCompletion) {
                    showFeed(requireArguments().getLong("feed_sequence", 0))
                }
            }
            1028 -> {
                if (binderItem != null && !binderItem.isDeleted) {
                    // Only a past draft can be removed, and only after the remove alert is
                    // confirmed; any other item gets the permission alert built for it, the same
                    // check onDeleteTransactionClick repeats.
                    if (binderItem.isPastDraft) {
                        BinderActionUtil.showRemoveAlert(
                            requireContext(), binderItem.title
                        ) { _, _ ->
                            onDeleteTransactionClick()
                        }
                    } else {
                        BinderActionUtil.showPermissionAlert(
                            requireContext(),
                            BinderActionUtil.showPermissionAlertFor(binderItem)
                        )
                    }
                } else {
                    Log.w(
                        TAG,
                        "onOptionsItemSelected: MENU_ID_TRANSACTION_DELETE, invalid action object!"
                    )
                }
            }
            1029 -> {
                presenter?.sendReminder()
            }
            1031 -> {
                // Type 30 items never open the picker. It starts from the current reminder time
                // and sends the chosen value to onRemindDateSelected.
                if (binderItem != null && binderItem.type != 30) {
                    ReminderDialogs.showReminderPicker(
                        context, this, (binderItem as BinderTransaction).myReminderTime,
                        "REMIND_DATE_PICKER", this
                    ) { date -> onRemindDateSelected(date) }
                }
            }
            1032 -> {
                showReassignDialog()
            }
            1034 -> {
                // A mocked step object has no object of its own, so the editor is opened on the
                // step's objectId; a real object uses binderId, and non-type-75 items first pass
                // through a confirmation dialog.
                if (isDetailsView) {
                    Log.d(TAG, "onOptionsItemSelected: MENU_ID_EDIT_CONTENT, base object not existing")
                    Log.d(TAG, "onOptionsItemSelected: mocked base object -> $binderItem")

                    startActivity(if (binderItem != null && binderItem.type == 75)
                        NewEnvelopeActivity.createFromAction(requireContext(), binderItem.workflowStep.objectId, binderItem)
                    else
                        NewActionActivity.createTransactionActionIntent(
                            requireContext(), binderItem.workflowStep.objectId,
                            binderItem, stepPosition))
                } else {
                    if (binderItem != null && binderItem.type == 75)
                        startActivity(NewEnvelopeActivity.createFromAction(requireContext(), binderId, binderItem))
                    else
                        showCreateActionDialog()
                }
            }
            1035 -> {
                shareWorkflow(stepPosition, binderItem.workflowStep)
            }
            1036 -> {
                Log.d(TAG, "onOptionsItemSelected: MENU_ID_COMPLETE_STEP")
                // Only the first step is completed: each of its actions is submitted with status
                // 20 and a MANUAL_COMPLETE_ACTION payload. canCompleteManually already required a
                // non-empty step list before this entry was added.
                val step = binderItem.fetchSteps()[0]
                for (stepAction in step.actions) {
                    presenter.submitStepWithStatus(step, stepAction, 20, "{\"type\":\"MANUAL_COMPLETE_ACTION\"}", null)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The toolbar becomes the support action bar so the entries from onCreateOptionsMenu show
        // in it.
        toolbar = findViewById(R.id.toolbar) as MaterialToolbar
        toolbar.visibility =
            if (shouldShowToolbar()) View.VISIBLE else View.GONE
        toolbar.setNavigationOnClickListener { v -> onNavigationClick(v) }
        setHasOptionsMenu(true)
        if (activity != null) {
            val appCompatActivity = activity as AppCompatActivity?
            appCompatActivity!!.setSupportActionBar(toolbar)
            val actionBar = (activity as AppCompatActivity).supportActionBar
            actionBar?.let {
                actionBar.setDisplayHomeAsUpEnabled(true)
                // A position not passed in the arguments is looked up from the binder before the
                // title is chosen, and the result stays in stepPosition for editing and sharing.
                if (stepPosition == -1) {
                    stepPosition = WorkflowUtil.getStepPosition(binder, binderItem)
                }
                // Example: position 3 with preview type 102 shows workflow_step_n filled with 3,
                // position 0 shows the step-details title without a number, and any other preview
                // type uses the matching preview strings.
                when (stepPosition) {
                    -1 -> {
                        val owner = binderItem.creator
                        val created = binderItem.createdTime
                        actionBar.setTitle(ActorNameUtils.getDisplayName(owner))
                        actionBar.setSubtitle(DateTimeUtils.formatDateTime(created))
                    }
                    else -> {
                        if (previewType == 102) {
                            if (stepPosition == 0)
                                actionBar.title = getString(R.string.workflow_step_details)
                            else
                                actionBar.title = getString(R.string.workflow_step_n, stepPosition)
                        } else {
                            if (stepPosition == 0)
                                actionBar.title = getString(R.string.preview_step_details)
                            else
                                actionBar.title = getString(R.string.preview_step_n, stepPosition)
                        }
                    }
                }
            }
            setHasOptionsMenu(true)
        }
        // A mocked object is bound to the holder at once, before the reload from its temporary
        // binder below returns.
        if (binderItem != null && pageView != null && isDetailsView) {
            pageView.setItem(binderItem)
        }
        // A meeting request: its times to pick from come to openTransactionEditor.
        if (binderItem != null && binderItem.type == 40) {
            (presenter as TransactionPresenter).loadFenvaRia(lifecycleScope, binderItem)
        }

        // The token from the arguments lets the presenter read the step's temporary binder;
        // showProgress3 later reloads with the token stored on the workflowStep instead.
        if (isDetailsView) {
            val token = arguments?.getString("workflow_step_temp_binder_view_token")
            presenter.loadTransaction(token)
        }
    }

    /**
     * Mocked step objects never accept attachments; real ones follow hasAddFileControl.
     */
    override fun allowsAttachments(): Boolean {
        return if (isDetailsView) {
            false
        } else {
            hasAddFileControl()
        }
    }

    /**
     * For a mocked step object the fragment does not consume the back press, so the host handles
     * it.
     */
    override fun handleBackPressed(): Boolean {
        return if (isDetailsView) {
            false
        } else {
            super.handleBackPressed()
        }
    }

    /**
     * After the base class binds the transaction, the step-group label on the holder is refreshed
     * as well.
     */
    override fun showTransaction(transaction: BinderTransaction) {
        super.showTransaction(transaction)
        if (pageView != null) {
            (pageView as ActionDetailsViewHolder).updateStepGroupLabel(transaction)
        }
    }

    /**
     * Items belonging to a workflow step are never deletable from here; others need management
     * rights for the owner flag and a past-draft state.
     */
    private fun canDeleteBaseObject(): Boolean {
        return if (binderItem.workflowStep == null) {
            BinderActionUtil.canManageAction(isOwner, binderItem) && binderItem.isPastDraft
        } else false
    }

    /**
     * In effect this needs type 79, at least one step with status 10, a binder whose isAcd is
     * false, and the current user being the creator or an admin.
     */
    private fun canRemind(): Boolean {
        if (binderItem.type == 79) {
            if (binderItem.type == 30 || hasActiveStep(binderItem as BinderTransaction)) {
                val binder = binder
                if (binder != null && !binder.isAcd
                    && (binderItem.creator != null && binderItem.creator.isMyself || MyProfileInteractorImpl.getInstance().currentUser.isAdmin)
                ) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Offered only for type 79 items, to member users, in a binder whose isAcd is false, and only
     * when the edit entry is not offered, so the two never show together.
     */
    private fun canSetRemindDate(): Boolean {
        if (binderItem.type != 79
            || !MyProfileInteractorImpl.getInstance().currentUser.isMember
            || binderItem.type == 30
        ) {
            return false
        }
        val binder = binder
        return if (binder == null || binder.isAcd) {
            false
        } else !(WorkflowUtil.isEditable(binderItem) && isShareVisible)
    }

    /**
     * Needs type 30, a binder whose isAcd is false, the current user as creator and exactly one
     * step, which is the step showReassignDialog later reminds.
     */
    private fun canShowSingleStepAction(): Boolean {
        if (binderItem.type != 30
            || binderItem.type != 30
        ) {
            return false
        }
        val binder = binder
        return (binder != null && !binder.isAcd && binderItem.creator != null
                && binderItem.creator.isMyself
                && binderItem.fetchSteps().size == 1)
    }

    private fun canCompleteManually(): Boolean {
        // Manual completion needs type 78 and status 10, an admin user and a non-empty step list.
        // The first step must also be auto-completable.
        if (binderItem.type != 78
            || binderItem.status != 10
        ) {
            return false
        }
        if (binderItem.fetchSteps().isNotEmpty()
            && MyProfileInteractorImpl.getInstance().currentUser.isAdmin
        ) {
            return binderItem.fetchSteps()[0].isAutoCompletable
        }
        return false
    }

    /**
     * EventBus calls this on the posting thread, since no thread mode is set. Events 221, 228, 229
     * and 230 are handled; any other type is ignored.
     */
    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        when (event.type) {
            221 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_REASSIGN_SUCCESS")
                if (pageView != null) {
                    pageView.bindSpecific()
                }
            }
            228 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_FLOW_STEP_ADDED")
                val addStepView: View? = view
                if (addStepView != null) {
                    // The view can be null when the event arrives while the fragment is alive but
                    // its view is destroyed, so the snackbar is skipped then.
                    SnackbarUtils.showStringRes(addStepView, R.string.step_added, -1)
                }
            }
            229 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_REGULAR_OBJECT_EDITED")
                val editRegularObjectView: View? = view
                if (editRegularObjectView != null) {
                    SnackbarUtils.showStringRes(
                        editRegularObjectView,
                        R.string.changes_saved,
                        -1
                    )
                }
            }
            230 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_FLOW_STEP_EDITED")
                val editStepView: View? = view
                if (editStepView != null) {
                    SnackbarUtils.showStringRes(editStepView, R.string.step_updated, -1)
                }
            }
            else -> {}
        }
    }

    /**
     * Returns true at the first step with status 10; an empty step list gives false.
     */
    private fun hasActiveStep(action: BinderTransaction): Boolean {
        for (step in action.fetchSteps()) {
            if (step.status == 10) {
                return true
            }
        }
        return false
    }

    /**
     * The picked value goes to the presenter unchanged.
     */
    private fun onRemindDateSelected(date: Long) {
        presenter?.onLastSeenChanged(date)
    }

    /**
     * Runs after the remove alert is confirmed, so the item's state is checked again. A past draft
     * is handed to DocuSignUtil.handleTransaction on lifecycleScope and the presenter is destroyed
     * right after.
     */
    private fun onDeleteTransactionClick() {
        if (binderItem != null && !binderItem.isDeleted) {
            if (binderItem.isPastDraft) {
                DocuSignUtil.handleTransaction(lifecycleScope, binderItem)
                presenter.destroy()
            } else {
                BinderActionUtil.showPermissionAlert(
                    requireContext(),
                    BinderActionUtil.showPermissionAlertFor(binderItem)
                )
            }
        } else {
            Log.w(TAG, "MENU_ID_TRANSACTION_DELETE: click positive button, invalid action object!")
        }
    }

    private fun onNavigationClick(v: View) {
        if (activity != null) {
            requireActivity().onBackPressed()
        }
    }

    /**
     * Mocked step objects open the file through the presenter's template and transaction; real
     * objects open it through the binder and binderItem, with the last flag differing between the
     * two calls.
     */
    override fun onOpenItem(binderFile: BinderEntity?) {
        if (isDetailsView) {
            Navigator.viewTemplateAttachment(
                activity,
                presenter.getTemplate(),
                presenter.getTransaction(),
                binderFile,
                null,
                true,
                true,
                false,
                isStartedFromTag,
                false,
                false
            )
        } else {
            Navigator.viewAttachment(
                activity,
                binder,
                binderItem,
                binderFile,
                null,
                true,
                true,
                false,
                isStartedFromTag,
                true
            )
        }
    }

    /**
     * Invalidating makes onCreateOptionsMenu run again, so entries gated on posting rights appear
     * or vanish with the new permissions.
     */
    override fun onPermissionsUpdated() {
        super.onPermissionsUpdated()
        activity?.invalidateOptionsMenu()
    }

    /**
     * Maps the host id and the first step's assignee id, then opens the participant screen. A key
     * that occurs anywhere inside an id replaces it: with 100 by its role label, with 101 by the
     * assigned user's userId. Example: assignee id role_2 and a 101 map from 2 to a user with
     * userId u9 give u9. The loop keeps testing the replaced values, so a later key can match them
     * too.
     */
    override fun onItemsUpdated(participants: List<ContactInfo<*>>?) {
        var hostId: String? = sessionSettings?.host?.id
        var assignedUserId: String? = binderItem.fetchSteps()[0].assignee?.userId
        when (previewType) {
            100 -> {
                val bundle = requireArguments()
                // On API 33 and above the typed getParcelable overload is used; older versions use
                // the untyped one, and Parceler unwraps either result into the map.
                val roleMap: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                    bundle.getParcelable("workflow_role_labels", Parcelable::class.java)
                } else {
                    bundle.getParcelable<Parcelable>("workflow_role_labels")
                }
                val workflowRoleLabels: Map<String, String>? = Parcels.unwrap(roleMap)
                if (workflowRoleLabels != null) {
                    for (userId in workflowRoleLabels.keys) {
                        if (!TextUtils.isEmpty(hostId) && hostId!!.contains(userId)) {
                            hostId = workflowRoleLabels[userId]
                        }
                        if (!TextUtils.isEmpty(assignedUserId) && assignedUserId!!.contains(userId)) {
                            assignedUserId = workflowRoleLabels[userId]
                        }
                    }
                }
            }
            101 -> {
                val bundle = requireArguments()
                val assignedUserRoleMap: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                    bundle.getParcelable("workflow_assigned_roles", Parcelable::class.java)
                } else {
                    bundle.getParcelable<Parcelable>("workflow_assigned_roles")
                }
                val assignedRoles: Map<String, UserObjectVO>? = Parcels.unwrap(assignedUserRoleMap)
                if (assignedRoles != null) {
                    for (roleId in assignedRoles.keys) {
                        if (!TextUtils.isEmpty(hostId)) {
                            if (hostId!!.contains(roleId)) run {
                                val user = assignedRoles[roleId]
                                if (user != null) hostId = user.toUserObject().userId
                            }
                        }
                        if (!TextUtils.isEmpty(assignedUserId)) {
                            if (assignedUserId!!.contains(roleId)) run {
                                val assignedUser2 = assignedRoles[roleId]
                                if (assignedUser2 != null) assignedUserId = assignedUser2.toUserObject().userId
                            }
                        }
                    }
                }
            }
        }
        FenvaRiaParticipantActivity.createIntent(requireContext(), participants!!, hostId, assignedUserId).let {
            startActivity(it)
        }
    }

    /**
     * ACD binders get their own title, message and button texts; confirming opens the action
     * editor on binderId at the current step position.
     */
    private fun showCreateActionDialog() {
        val title = if (binder.isAcd) R.string.edit_acd_action_title else R.string.edit_action_title
        val message = if (binder.isAcd) R.string.edit_acd_action_message else R.string.edit_action_message
        val positive = if (binder.isAcd) R.string.edit_acd_action_confirm else R.string.edit_action_confirm
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(positive) { _, _ ->
                startActivity(
                    NewActionActivity.createTransactionActionIntent(requireContext(), binderId, binderItem, stepPosition)
                )
            }
            .show()
    }

    /**
     * Confirming reminds only the first step of the item.
     */
    private fun showReassignDialog() {
        MaterialAlertDialogBuilder(requireActivity())
            .setTitle(R.string.remind_title)
            .setMessage(R.string.remind_message)
            .setPositiveButton(R.string.remind) { _, _ -> presenter.remindStep(binderItem.fetchSteps()[0]) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Passes everything unchanged to the holder's recipient view, and does nothing while pageView
     * is null.
     */
    private fun updateViewHolder(
        fenvaRia: CreateFenvaRia?,
        sessionAvailableItems: List<MrAvailability>?,
        host: UserBinder?,
        emailProvider: Boolean,
        isHostOtherMemberAccountType: Boolean,
        assignedMembers: List<ContactInfo<*>>?,
        hostExist: Boolean
    ) {
        if (pageView != null) {
            (pageView as ActionDetailsViewHolder).showRecipientView(fenvaRia, sessionAvailableItems, host, emailProvider, isHostOtherMemberAccountType, assignedMembers, hostExist)
        }
    }

    /**
     * For a mocked step object every such update triggers a reload from the temporary binder,
     * using the token stored on its workflowStep.
     */
    override fun showProgress3() {
        Log.d(TAG, "notifyBaseObjectUpdate binderItem = $binderItem")
        super.showProgress3()
        if (isDetailsView) {
            presenter.loadTransaction(binderItem.workflowStep.tmpBoardViewToken)
        }
    }

    /**
     * sessionSettings is stored at once, while the holder update is posted and runs after the
     * current message. Handler() with no Looper uses the calling thread's Looper, so this has to
     * be called on a thread that has one.
     */
    override fun openTransactionEditor(meetReq: CreateFenvaRia?, availability: List<MrAvailability>?, host: UserBinder?, emailProvider: Boolean, isHostOtherMemberAccountType: Boolean, assignedUser: List<ContactInfo<*>>?, hostExist: Boolean
    ) {
        sessionSettings = meetReq
        Handler().post(Runnable {
            updateViewHolder(
                meetReq,
                availability,
                host,
                emailProvider,
                isHostOtherMemberAccountType,
                assignedUser,
                hostExist
            )
        })
    }

    override fun reloadFlow(g: BinderFlow?) {
        super.reloadFlow(g)
    }

    /**
     * Tells the user the object no longer exists, with wording that depends on whether it is a
     * workflow step, and finishes the activity on confirmation.
     */
    override fun onDismiss() {
        BinderActionUtil.showObjectDeletedAlert(
            requireContext(),
            binderItem.workflowStep != null,
            BinderActionUtil.showPermissionAlertFor(binderItem)
        ) { _, _ ->
            requireActivity().finish()
        }
    }

    /**
     * Permission loading depends on previewType and the same arguments bundle that holds the role
     * maps read in onItemsUpdated.
     */
    override fun loadStepPermissions() {
        (presenter as TransactionPresenter).fetchStepGroupPermissions(lifecycleScope, previewType, requireArguments())
    }

    /**
     * An access token is fetched first inside the coroutine, and only then is the envelope
     * created; the work runs on lifecycleScope and is cancelled with the fragment's lifecycle.
     */
    override fun commitAction(
        credentials: UserCredentials,
        templateId: String,
        boardId: String,
        l1: Long,
        signers: List<RecipientListResponse.Item>,
        title: String,
        description: String,
        onSuccess: (EnvelopeResponse) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        lifecycleScope.launch {
            val token = DocuSignClient.generateMoxoAccessToken()
            DocuSignClient.createEnvelope(
                token, templateId, boardId, l1, signers, title, description, credentials,
                onSuccess,
                onFailure
            )
        }
    }

    /**
     * Fetches one document as a File: from the envelope when envelopeId is non-empty, otherwise
     * from the template. A null error message reaches onFailure as an empty string.
     */
    override fun uploadFile(
        credentials: UserCredentials,
        envelopeId: String,
        templateId: String,
        doc: DocumentList.Item,
        onSuccess: (File) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        Log.d(TAG, "downloadDSDocument: ")
        if (envelopeId.isNotEmpty()) {
            DocuSignClient.getDocumentForRecipientView(
                credentials, envelopeId,
                doc.id!!,
                lifecycleScope,
                onSuccess,
                { errorCode, message -> onFailure(errorCode, message ?: "") },
                doc.name!!
            )
        } else {
            DocuSignClient.getDocumentFromTemplate(
                credentials, templateId,
                doc.id!!,
                lifecycleScope,
                onSuccess,
                { errorCode, message -> onFailure(errorCode, message ?: "") },
                doc.name!!
            )
        }
    }

    /**
     * Loads the thumbnail into thumbIv, from the envelope when envelopeId is non-empty and from
     * the template otherwise, passing DOCUMENT_PAGE_COUNT in both cases; errors go to the no-op
     * callbacks.
     */
    override fun loadThumbnail(
        credentials: UserCredentials,
        envelopeId: String,
        templateId: String,
        doc: DocumentList.Item,
        pageIndex: Int,
        thumbIv: ImageView
    ) {
        Log.d(TAG, "loadPageThumbnail: doc=$doc")
        if (!TextUtils.isEmpty(envelopeId)) {
            DocuSignClient.getPageThumbnailForRecipientView(
                NoOpErrorCallback, envelopeId, doc.id!!, DOCUMENT_PAGE_COUNT, credentials,
                { file -> ThumbnailUrlCallback(thumbIv)(file.absolutePath) }, lifecycleScope
            )
        } else {
            DocuSignClient.loadTemplateThumbnail(
                lifecycleScope, templateId, credentials, doc.id!!, doc.name!!,
                DOCUMENT_PAGE_COUNT, ThumbnailTemplateCallback(thumbIv), NoOpTemplateErrorCallback
            )
        }
    }

    /**
     * Requests a recipient view for the envelope. A null response calls neither callback, and a
     * null error message reaches onFailure as an empty string.
     */
    override fun downloadFile(
        credentials: UserCredentials,
        envelopeId: String,
        body: RecipientViewRequest,
        onSuccess: (RecipientViewResponse) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        Log.d(TAG, "downloadDSDocument: ")
        lifecycleScope.launch {
            DocuSignClient.createRecipientViewJob(body, credentials, envelopeId,
                { errorCode, message -> onFailure(errorCode, message ?: "") }, { it?.let(onSuccess) })
        }
    }

    /**
     * Builds invitees from sessionSettings and schedules the meeting at l1. A participant with an
     * id not yet listed goes to userList; otherwise one with an email goes to groupList, and
     * otherwise one with a phone to hostList. The current user, the host and the first step's
     * assignee are then added when missing.
     */
    override fun onActionDeleted(l1: Long) {
        Log.d(TAG, "onFenvaRiaConfirmed: ")
        if (sessionSettings != null && binderItem != null) {
            lifecycleScope.launch {
                val invitees = MeetInvitees()
                val userList = ArrayList<String>()
                val groupList = ArrayList<String>()
                val hostList = ArrayList<String>()
                val participants = sessionSettings!!.participants
                if (participants != null) {
                    for (item in participants) {
                        if (!TextUtils.isEmpty(item.id) && !userList.contains(item.id!!)) {
                            userList.add(item.id!!)
                        } else if (!TextUtils.isEmpty(item.email)) {
                            groupList.add(item.email!!)
                        } else if (!TextUtils.isEmpty(item.phone)) {
                            hostList.add(item.phone!!)
                        }
                    }
                }

                // add logged in user id in participant list
                MyProfileInteractorImpl.getInstance().currentUser.userId.let {
                    if (!userList.contains(it)) {
                        userList.add(it)
                    }
                }

                // add host id in participant list
                val host = sessionSettings!!.host
                if (host != null) {
                    val hostId: String? = host.id
                    if (hostId != null && !userList.contains(hostId)) {
                        userList.add(hostId)
                    }
                }

                // add the selected assignee if not present in the list.
                binderItem.fetchSteps()[0].assignee.userId.let {
                    if (!userList.contains(it)) {
                        userList.add(it)
                    }
                }
                val contactInfoList = presenter.fetchContacts(userList, binder)
                invitees.setUsers(contactInfoList)
                invitees.setGroups(groupList)
                invitees.setHosts(hostList)

                // check if the participants are the binder's non-host members.
                val members = binder.members
                val nonHostList = members.filter { !it.isHost }
                var availableParticipantsId: String = ""
                if (groupList.isEmpty() && hostList.isEmpty()) {
                    val nonHostListId = nonHostList.map { it.userId }
                    if (userList.toSet() == nonHostListId.toSet()) {
                        availableParticipantsId = binderItem.binderId
                    }
                }
                createMeetingSession(invitees, availableParticipantsId, l1)
            }
        }
    }

    /**
     * Builds the request JSON: a board with one session holding the times, flags, topic, agenda
     * and zone, plus three tag objects that carry video and mute flags as 1 or 0. Example:
     * timeValue 1000000 and a duration of 3600000 give an end time of 4600000.
     */
    private fun createMeetingSession(meetingData: MeetInvitees, binderId: String, timeValue: Long) {
        val fenvaRiaInfo: MutableMap<String, Any> = LinkedHashMap()
        val finalStartTime: Long = timeValue

        fenvaRiaInfo["scheduled_start_time"] = finalStartTime
        fenvaRiaInfo["scheduled_end_time"] = finalStartTime + sessionSettings!!.duration
        val meetInfoTagArr = JSONArray()
        // When sessionSettings has no session, the flags and tags are skipped, and the board gets
        // an empty tags array and no auto_recording, is_private or password_protected keys.
        sessionSettings?.run {
            session?.let {
                // auto recording is kept only for admins with the recording capability
                if (!MyProfileInteractorImpl.getInstance().currentUser.isAdmin || !FeatureToggles.getInstance()
                        .isEnabled(FeatureFlags.recording_enabled)
                ) {
                    it.autoRecording = false
                }

                // turn off host and participant video when video is not enabled
                if (!SessionManager.getInstance().messageManager.isMeetEnabled) {
                    it.hostVideoOn = false
                    it.participantVideoOn = false
                }

                // A freemium org gets a private meeting without a password; any other org gets a
                // non-private, password-protected one. The waiting room is off in both cases.
                if (SessionManager.getInstance().messageCache.orgConfig.isFreemium) {
                    it.isPrivate = true
                    it.passwordProtected = false
                    it.enableWaitingRoom = false
                } else if (!SessionManager.getInstance().messageCache.orgConfig.isFreemium) {
                    it.isPrivate = false
                    it.passwordProtected = true
                    it.enableWaitingRoom = false
                }
                val meetInfoTagObjHost = JSONObject()
                meetInfoTagObjHost.put("client_uuid", "API_host_video_on")
                meetInfoTagObjHost.put("name", "API_host_video_on")
                meetInfoTagObjHost.put("string_value", if (it.hostVideoOn == true) "1" else "0")
                meetInfoTagArr.put(meetInfoTagObjHost)
                val meetInfoTagObjParticipant = JSONObject()
                meetInfoTagObjParticipant.put("client_uuid", "API_participant_video_on")
                meetInfoTagObjParticipant.put("name", "API_participant_video_on")
                meetInfoTagObjParticipant.put("string_value", if (it.participantVideoOn == true) "1" else "0")
                meetInfoTagArr.put(meetInfoTagObjParticipant)
                val meetInfoTagObjMuteUponEntry = JSONObject()
                meetInfoTagObjMuteUponEntry.put("client_uuid", "API_mute_participants_upon_entry")
                meetInfoTagObjMuteUponEntry.put("name", "API_mute_participants_upon_entry")
                meetInfoTagObjMuteUponEntry.put("string_value", if (it.muteUponEntry == true) "1" else "0")
                meetInfoTagArr.put(meetInfoTagObjMuteUponEntry)
                fenvaRiaInfo["auto_recording"] = it.autoRecording ?: false
                fenvaRiaInfo["is_private"] = it.isPrivate ?: false
                fenvaRiaInfo["password_protected"] = it.passwordProtected ?: false
            }
        }
        fenvaRiaInfo["topic"] = binderItem.title
        fenvaRiaInfo["agenda"] = binderItem.subTitle
        fenvaRiaInfo["timezone"] = TimeZoneUtils.getDefaultZoneId()
        fenvaRiaInfo["original_board_id"] = binderId
        fenvaRiaInfo["disable_video"] = !SessionManager.getInstance().messageManager.isMeetEnabled
        // Joining is allowed up to 1800000 milliseconds, thirty minutes, before the start.
        fenvaRiaInfo["milliseconds_allowed_to_join_before_start"] = 1800000

        val fenvaRiaInfoObj = JSONObject()
        fenvaRiaInfoObj.put("session", JSONObject(fenvaRiaInfo.toMap()))

        val sessionArr = JSONArray()
        sessionArr.put(fenvaRiaInfoObj)
        val board = JSONObject()

        board.put("sessions", sessionArr)
        board.put("name", binderItem.title)
        board.put("is_flexible", true)
        board.put("enable_waiting_room", sessionSettings?.session?.enableWaitingRoom ?: false)

        val meetingRequestJson = JSONObject()
        meetingRequestJson.put("board", board)
        // The tags reach the request even though they are added after the board was stored,
        // because meetingRequestJson holds the same JSONObject instance.
        board.put("tags", meetInfoTagArr)
        super.showProgress()
        // The progress shown just before is hidden in both callbacks; on success the presenter
        // posts a flow refresh, and on failure the generic error dialog is shown.
        MeetBroadcast.createFenvaRia(
            lifecycleScope,
            meetingRequestJson,
            meetingData,
            binderItem.objectId,
            binderItem.sequence,
            binderItem.fetchSteps()[0].assignee?.userId,
            {
                super.hideProgress()
                presenter.postRefreshFlowEvent()
            },
            { _, _ ->
                super.hideProgress()
                AndroidUtils.showErrorDialog(requireContext(), null)
            })
    }

    /**
     * Revalidates the credentials; error 2083 also scrolls the list to the top before the failure
     * is passed on with a non-null message.
     */
    override fun onRetry(credentials: UserCredentials, onSuccess: () -> Unit, onFailure: (Int, String) -> Unit) {
        lifecycleScope.launch {
            DocuSignClient.validateAuth(credentials,
                { errorCode, message ->
                    if (errorCode == 2083) {
                        recyclerView.scrollToPosition(0)
                    }
                    onFailure(errorCode, message ?: "")
                }, onSuccess)
        }
    }

    /**
     * Missing integration service or account ids are sent as empty strings rather than skipping
     * the query.
     */
    override fun loadActions(onSuccess: () -> Unit, onFailure: (Int, String) -> Unit) {
        IntegrationClient.queryConnectionsByAuthId(
            lifecycleScope,
            binderItem.getIntegrationServiceId() ?: "",
            binderItem.getIntegrationAccountId() ?: "",
            onSuccess,
            { errorCode, message -> onFailure(errorCode, message ?: "") }
        )
    }

    /**
     * A progress dialog is shown first, and every callback path dismisses it before showing
     * anything else.
     */
    override fun sendRequest(
        customData: JSONObject, serviceName: String?, step: Step, action: StepAction
    ) {
        Log.d(TAG, "createServiceUrl: customData=$customData")
        ProgressDialogManager.showDefault(requireContext())
        // The service name is compared exactly, so any other spelling takes the generic
        // integration branch.
        if ("Ixrerex" == serviceName) {
            // For Ixrerex, the step action is submitted first, and the verification link is
            // requested after that.
            presenter?.submitStepWithStatus(step, action, -1, null, null)

            // The inputs field falls back to an empty string when customData lacks it.
            val requestBody = IxrerexLinkRequest(
                customData.optString("inputs", ""),
                binderItem.binderId,
                binderItem.sequence,
                step.sequence,
                action.id
            )
            IxrerexClient.getIxrerexLink(lifecycleScope, requestBody, { repoList ->
                val workflowUrl: String = repoList?.get(0)?.url ?: ""
                ProgressDialogManager.dismissDialog()
                if (!TextUtils.isEmpty(workflowUrl)) {
                    BinderActionUtil.openUrlInCustomTab(requireContext(), workflowUrl)
                } else {
                    AndroidUtils.showErrorDialog(requireContext(), null)
                }
            }, { _, _ ->
                ProgressDialogManager.dismissDialog()
                AndroidUtils.showErrorDialog(requireContext(), null)
            })
        } else {
            // generic. (for normal integration apps forms)
            val jsonCustomInput = JSONObject()
            jsonCustomInput.put("board_id", binder.boardId)
            jsonCustomInput.put("button_id", action.id)
            // action.payload has to parse as a JSON object, or the JSONObject constructor throws a
            // JSONException before the query is sent.
            jsonCustomInput.put("input", JSONObject(action.payload))
            jsonCustomInput.put("step_sequence", step.sequence)
            jsonCustomInput.put(
                "transaction_sequence",
                binderItem.sequence
            )
            IntegrationClient.queryInvocations(lifecycleScope, binderItem.getIntegrationAppId() ?: "", jsonCustomInput, { data ->
                ProgressDialogManager.dismissDialog()
                if (data != null) {
                    val output = data.output
                    if (output != null) {
                        // open the form page
                        if (!output.form.isNullOrEmpty()) {
                            // The form page is built on the configured domain, with the board id,
                            // transaction and step sequences, button id and the FILL_FORM request
                            // type as query parameters.
                            val url = "https://" + DomainConfig.getInstance().domain + "/web/form/" +
                                    "?boardId=" + binder.boardId +
                                    "&transactionSeq=" + binderItem.sequence +
                                    "&stepSeq=" + step.sequence +
                                    "&buttonId=" + action.id +
                                    "&requestType=FILL_FORM"
                            startActivity(
                                IntegrationAppFormActivity.createIntent(
                                    requireContext(), url
                                )
                            )
                        }
                        // Every open_url event opens its URL in a custom tab, in list order; other
                        // event types are ignored.
                        val behaviors = output.events
                        if (behaviors != null) {
                            for (behavior in behaviors) {
                                if (behavior.type == "open_url") {
                                    BinderActionUtil.openUrlInCustomTab(
                                        requireContext(), behavior.options.url
                                    )
                                }
                            }
                        }
                    }

                    // if error exist then show message.
                    val error = data.error
                    // An error in the response is shown even when its output was also handled
                    // above.
                    if (error != null) {
                        AndroidUtils.showAlertDialog(
                            requireContext(),
                            error.title,
                            error.description,
                            getString(R.string.ok),
                            null,
                            null,
                            null,
                            true
                        )
                    }
                }
            }, { _, _ ->
                ProgressDialogManager.dismissDialog()
                AndroidUtils.showErrorDialog(requireContext(), null)
            })
        }
    }

    /**
     * Saves the auth result with a progress dialog shown; on success the flow is reloaded with
     * workflowContext, on failure the service error dialog is shown.
     */
    private fun authenticateDocusign(auth: AuthResult) {
        Log.d(TAG, "doDocusignAuth: ")
        ProgressDialogManager.showDefault(requireContext())
        DocuSignClient.save(lifecycleScope, auth, {
            ProgressDialogManager.dismissDialog()
            reloadFlow(workflowContext)
        }, { _, _ ->
            ProgressDialogManager.dismissDialog()
            AndroidUtils.showServiceErrorDialog(requireContext())
        })
    }

    override fun onDetailsViewReady() {}

    /** Opens the binder chat at the given feed. */
    private fun showFeed(feedSequence: Long) {
        MepClient.openChat(binderItem.displayId, feedSequence, null)
    }

    /**
     * Shares the workflow the step belongs to, as text naming the workflow and the step position,
     * through the system share sheet.
     */
    private fun shareWorkflow(position: Int, step: WorkflowStep?) {
        if (step == null) {
            return
        }
        val flow = BinderFlow(step.objectId, step.workflowId)
        val text = if (position > 0) flow.name + " - " + getString(R.string.workflow_step_n, position) else flow.name
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(intent, getString(R.string.share_workflow)))
    }

    // open auth intent to connect.
    override fun onCancel() {
        // The token has to be fetched before the intent can be built, hence the coroutine; the
        // outcome returns to authLauncher.
        lifecycleScope.launch {
            val token = DocuSignClient.generateMoxoAccessToken()
            Log.d(TAG, "onViewCreated: connecting...")
            val intent: Intent = OAuthActivity.createIntent(
                requireActivity(),
                OAuthViewModel.SERVICE_DOCUSIGN,
                token,
                DocuSignClient.authId
            )
            authLauncher.launch(intent)
        }
    }

    /**
     * Same as onCancel but for integration apps: no auth id is passed, and the item's integration
     * app id is passed instead.
     */
    override fun cancel() {
        lifecycleScope.launch {
            val token = DocuSignClient.generateMoxoAccessToken()
            Log.d(TAG, "onViewCreated: connecting...")

            // connect integration apps
            val intent = OAuthActivity.createIntent(
                requireActivity(),
                OAuthViewModel.SERVICE_INTEGRATION_APPS,
                token,
                null,
                binderItem.getIntegrationAppId()
            )

            authLauncher.launch(intent)
        }
    }

    override fun onPreviewDismissed() {}

    /**
     * DOCUMENT_PAGE_COUNT is the value both thumbnail loaders receive.
     */
    companion object {
        private const val TAG = "ActionDetailsFragment"
        const val DOCUMENT_PAGE_COUNT = 1
    }
}
