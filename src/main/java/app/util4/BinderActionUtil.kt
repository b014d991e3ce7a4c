/*
 * Collects static helpers for actions and workflow steps. They map numeric step and transaction
 * type codes to icons and display names, decide whether the current user may manage, reassign or
 * pick an assignee, build the intents that open the assignee picker, new-action, DocuSign,
 * content-library and milestone screens, and show a fixed set of alert dialogs. Step codes and
 * transaction codes form two separate tables, and onNextClick turns one into the other: step 40
 * becomes transaction 10, and both resolve to the Approval name. The object keeps no state beyond
 * TAG and reads the SessionManager and MyProfileInteractorImpl singletons instead. Permission
 * checks and the invite flow answer through ResultListener callbacks, while the alert helpers run
 * an optional listener from a button.
 */
package app.util4

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import app.binder.content.ContentLibraryListFragment
import app.chat.item.ContactInfo
import app.feed.message.ActionFactories
import app.feed.message.FeedItemType
import app.kit.ApplicationDelegate
import app.meet3.BinderActionsFactory
import app.meet3.BinderTodoListInteractor
import app.meet3.FileManager
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.meet3.TeamRepository
import app.milestone.WorkflowStepEditFragment
import app.model.Base
import app.model.BinderEntity
import app.model.BinderTodo
import app.model.BinderTransaction
import app.model.BizGroupMember
import app.model.SignDocument
import app.model.Board
import app.model.GroupMembership
import app.model.SignatureFile
import app.model.UserProfile
import app.model.WorkflowStep
import app.res.DrawableResources
import app.res.MepClientInternal
import app.res.StringRes
import app.sync.SessionManager
import app.assignee.AssigneePickerFragment
import api.oauth.ClientTokenApi
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talmelor.service.docusign.DSActivity
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.util.Log
import org.parceler.Parcels
import integration.SignatureFragment

object BinderActionUtil {
    private val TAG = "BinderActionUtil"

    @JvmStatic fun getActionTypeIconRes(type: Int, baseObject: BinderEntity?): Int {
        return when (type) {
            30 -> DrawableResources.drawableFileRequest
            31 -> DrawableResources.drawableMeetingRequest
            40 -> DrawableResources.drawableApproval
            41 -> DrawableResources.drawableAcknowledgement
            70 -> DrawableResources.drawableDocuSign
            50 -> DrawableResources.drawableESign
            73 -> {
                if (baseObject is BinderTransaction) {
                    if (baseObject.subType == "Ixrerex") DrawableResources.drawableIxrerex else DrawableResources.drawableDefaultAction
                } else {
                    DrawableResources.drawableDefaultAction
                }
            }

            72 -> DrawableResources.drawableWebApp
            20 -> DrawableResources.drawableForm
            60 -> DrawableResources.drawableTodo
            74 -> DrawableResources.drawableTodo
            else -> DrawableResources.drawableDefaultAction
        }
    }

    /**
     * Resolves a step's label from its type code. The listed codes give fixed string resources,
     * with 60 and 74 sharing the To-Do text. Any other code goes through the action factory that
     * FeedItemType.fromCode selects, and useAppName picks getTypeName over getDisplayName.
     */
    @JvmStatic fun getStepTypeName(workflowStep: WorkflowStep, useAppName: Boolean = true): String {
        return when (workflowStep.type) {
            20 -> ApplicationDelegate.getStringResource(StringRes.Form)
            40 -> ApplicationDelegate.getStringResource(StringRes.Approval)
            41 -> ApplicationDelegate.getStringResource(StringRes.Acknowledgement)
            70 -> ApplicationDelegate.getStringResource(StringRes.DocuSign)
            72 -> ApplicationDelegate.getStringResource(StringRes.Launch_Web_App)
            30 -> ApplicationDelegate.getStringResource(StringRes.File_Request)
            31 -> ApplicationDelegate.getStringResource(StringRes.Meeting_Request)
            50 -> ApplicationDelegate.getStringResource(StringRes.E_Sign)
            60 -> ApplicationDelegate.getStringResource(StringRes.To_Do_)
            74 -> ApplicationDelegate.getStringResource(StringRes.To_Do_)
            else -> {
                val factory = ActionFactories.forFeedType(FeedItemType.fromCode(workflowStep.type))
                val typeInfo = factory.createTypeInfo(MepClientInternal.getApplication(), workflowStep.transactionSubType)
                if (useAppName) {
                    // A baseObject that is null or is not a BinderTransaction reaches
                    // withTransaction as null through the safe cast.
                    typeInfo.withTransaction(workflowStep.baseObject as? BinderTransaction).getTypeName()
                } else {
                    typeInfo.withTransaction(workflowStep.baseObject as? BinderTransaction).getDisplayName()
                }
            }
        }
    }

    /**
     * Reads the contact picked in the assignee picker and reports its userId through callback. A
     * result other than RESULT_OK, missing data, or a contacts list that is absent or empty all
     * return without calling callback, so callers get no answer in those cases.
     */
    @JvmStatic fun handleInviteResult(result: ActivityResult, binderId: String, callback: ResultListener<String?>) {
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }
        val data = result.data ?: return

        // API 33 and up use the typed overload, and older releases fall back to the deprecated
        // untyped one; both read the same contacts extra.
        val contacts = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            data.getParcelableArrayListExtra(
                "contacts", ContactInfo::class.java)
        } else {
            @Suppress("DEPRECATION")
            data.getParcelableArrayListExtra<ContactInfo<*>>("contacts")
        }
        if (contacts == null || contacts.isEmpty()) {
            return
        }
        // Only the first contact counts, and any further picks are dropped.
        val selectedAssigneeUserId = contacts.first().userId2
        // Both flags default to false when their extras are absent, which sends the user through
        // syncTags below.
        val isBoardMember = data.getBooleanExtra("is_board_member", false)
        val isTeamBoardMember = data.getBooleanExtra("is_team_board_member", false)
        // A board member who is not a team-board member needs no invite.
        if (isBoardMember && !isTeamBoardMember) {
            callback.onSuccess(selectedAssigneeUserId)
        } else {
            // Every other user goes through syncTags on a Board built from binderId alone, with
            // isBoardMember passed for all three flags. The callback fires only after syncTags
            // answers.
            val interactor = BinderActionsFactory(Board(binderId))
            interactor.syncTags(listOf(selectedAssigneeUserId),
                isBoardMember, isBoardMember, isBoardMember, object : ResultListener<Void?> {
                override fun onSuccess(`object`: Void?) {
                    callback.onSuccess(selectedAssigneeUserId)
                }

                override fun onError(errCode: Int, errMsg: String?) {
                    // For team-board members a failed invite is ignored.
                    if (isTeamBoardMember) {
                        Log.d(TAG,
                            "onError: ignore invite failure, selectedAssigneeUserId={}",
                            selectedAssigneeUserId)
                        callback.onSuccess(selectedAssigneeUserId)
                    } else {
                        // Any user who is not a team-board member gets the sync error code and
                        // message passed on unchanged.
                        callback.onError(errCode, errMsg)
                    }
                }
            })
        }
    }

    private fun hasPendingActionForUser(binderObject: Board, userId: String): Boolean {

        var hasPending = false
        // 1. Check todos
        val todoListInteractor = BinderTodoListInteractor()
        todoListInteractor.subscribeTodos(binderObject, null)
        todoListInteractor.retrieveOpenedTodoList2(
            object : ResultListener<List<Base>> {
                override fun onSuccess(todos: List<Base>) {
                    hasPending = todos.any { checkTodoForUser(it, userId) }
                }

                override fun onError(errCode: Int, errMsg: String?) {
                    Log.i(TAG, "retrieveOpenedTodoList failed, code=$errCode, msg=$errMsg")
                }
            })
        if (hasPending) return true

        // 2. Check signature files
        val fileManager = FileManager()
        fileManager.initWithListeners(binderObject, null, null)
        fileManager.retrieveSignatureFiles(object : ResultListener<List<SignDocument>> {
            override fun onSuccess(signatureFiles: List<SignDocument>) {
                hasPending = signatureFiles.any { checkSignatureForUser(it, userId) }
            }

            override fun onError(errCode: Int, errMsg: String?) {
                Log.i(TAG, "retrieveSignatureFiles failed, code=$errCode, msg=$errMsg")
            }
        })
        if (hasPending) return true
        // 3. Check transactions
        val binderInteractor = BinderActionsFactory(binderObject)
        binderInteractor.retrieveTransactions2(object : ResultListener<List<BinderTransaction>> {
            override fun onSuccess(transactions: List<BinderTransaction>) {
                // This listener assigns the flag outright, but the earlier checks already returned
                // on true, so the flag only reaches here while it is false.
                hasPending = transactions.any { checkTransactionForUser(it, userId) }
            }

            override fun onError(errCode: Int, errMsg: String?) {
                Log.i(TAG, "retrieveTransactions failed, code=$errCode, msg=$errMsg")
            }
        })

        return hasPending
    }

    private fun checkTodoForUser(todo: Base, userId: String): Boolean {
        return !todo.isCompleted && todo.assignee?.userId.equals(userId)
    }

    private fun checkTransactionForUser(
        transaction: BinderTransaction,
        userId: String,
    ): Boolean {
        // A transaction whose isPastDraft is set is skipped. Otherwise, any incomplete step
        // assigned to userId makes the transaction pending.
        return !transaction.isPastDraft && transaction.fetchSteps()
            .any { !it.isComplete && it.assignee.userId.equals(userId) }
    }

    private fun checkSignatureForUser(signatureFile: SignDocument, userId: String): Boolean {
        // Only a document whose status2 is 20 is checked, and any other status counts as nothing
        // pending. Within that document, a signee that has not submitted and whose actor matches
        // userId makes it pending.
        if (signatureFile.status2 == 20) {
            return signatureFile.orderedSignees.any { !it.isSubmitted && it.actor?.userId.equals(userId) }
        }
        return false
    }

    @JvmStatic fun isUserInvolved(binderObject: Board, userId: String): Boolean {

        return if (binderObject.isUserType) {
            isUserInWorkflowSteps(binderObject, userId)
        } else {
            hasPendingActionForUser(binderObject, userId)
        }
    }

    /**
     * Only a last workflow whose status is 10 counts, and any other status returns false at once.
     * A match on any assignee of any step returns true, whether or not that step is complete.
     */
    private fun isUserInWorkflowSteps(binderObject: Board, userId: String): Boolean {
        val flow = binderObject.lastWorkflow
        if (flow.status != 10)
            return false

        for (step in flow.steps) {
            if ((step.assignees.any { it.userId.equals(userId) } )
            ) return true
        }
        return false
    }

    /**
     * Returns true only for a BinderTransaction, BinderTodo or SignatureFile that has a non-null
     * creator whose isHost is set. Every other entity type returns false.
     */
    @JvmStatic private fun isExternallyOwned(entity: BinderEntity): Boolean {
        when (entity) {
            is BinderTransaction -> {
                val creator = entity.creator
                return creator != null && creator.isHost
            }

            is BinderTodo -> {
                val creator = entity.creator
                return creator != null && creator.isHost
            }

            is SignatureFile -> {
                val creator = entity.creator
                return creator != null && creator.isHost
            }
        }
        return false
    }

    /**
     * Any one of three grants is enough: the entity passes isExternallyOwned, the caller passes
     * isBinderOwner, or canManageWorkflow holds.
     */
    @JvmStatic fun canManageAction(isBinderOwner: Boolean, entity: BinderEntity): Boolean {
        return isExternallyOwned(entity) || isBinderOwner || canManageWorkflow()
    }

    /**
     * Decides whether userObject may be picked, and either answers true through callback or shows
     * the E-Sign permission alert; callback never receives false. An unrestricted current user
     * triggers a member lookup by userId. A restricted current user gets an answer at once: a host
     * assignee needs the message manager's isUnrestricted flag, and any other assignee passes.
     */
    @JvmStatic fun checkAssigneeAccess(context: Context, userObject: UserProfile, callback: ResultListener<Boolean>) {
        val currentUser = MyProfileInteractorImpl.getInstance().currentUser
        if (!currentUser.isRestricted) {
            val emailList: MutableList<String> = ArrayList()
            emailList.add(userObject.userId)
            // If ret is null or no returned member matches the userId, neither the callback nor
            // the alert runs.
            TeamRepository().retrieveMembers(emailList, object : ResultListener<List<BizGroupMember>?> {
                override fun onSuccess(ret: List<BizGroupMember>?) {
                    if (ret != null) {
                        // The decision runs once for each matching member, so a duplicate entry
                        // would answer twice.
                        for (bizGroupTag in ret) {
                            if (userObject.userId == bizGroupTag.userId) {
                                // The group is read back from userObject after setGroup stores the
                                // member's acl. Its canSignFiles result decides the outcome
                                // whenever the current user is not restricted.
                                userObject.setGroup(bizGroupTag.acl)
                                val group = userObject.group
                                val hasSignPermission = group != null && group.canSignFiles()
                                val enabled: Boolean
                                if (currentUser.isRestricted && userObject.isHost) {
                                    enabled = SessionManager.getInstance().messageManager.isUnrestricted
                                } else {
                                    enabled = if (!currentUser.isRestricted) hasSignPermission else true
                                }
                                if (enabled)
                                    callback.onSuccess(enabled)
                                else
                                    showPermissionAlert(context)
                            }
                        }
                    }
                }

                override fun onError(errCode: Int, errMsg: String?) {
                    callback.onError(errCode, errMsg)
                }
            })
        } else {
            if (userObject.isHost) {
                val enabled = SessionManager.getInstance().messageManager.isUnrestricted
                if (enabled)
                    callback.onSuccess(true)
                else
                    showPermissionAlert(context)
            } else {
                callback.onSuccess(true)
            }
        }
    }

    /**
     * Gives the plain invite picker, which is the same intent with the signature flag left out.
     */
    @JvmStatic fun createInviteIntent(activity: Context, binderId: String, currentAssignee: GroupMembership?): Intent {
        return createBinderInviteIntent(activity, binderId, currentAssignee, false)
    }

    /**
     * Builds an MXStackActivity intent that hosts AssigneePickerFragment, named by its class
     * string, with the fragment's arguments in a nested bundle under primary_fragment_args.
     * arg_is_from_signature is written only when true, and current_assignee_user_id only when an
     * assignee is given, so readers must treat a missing key as false or as no assignee.
     */
    @JvmStatic fun createBinderInviteIntent(activity: Context, binderId: String, currentAssignee: GroupMembership?, isFromSignature: Boolean): Intent {
        val binderObject = Board(binderId)
        val intent = Intent(activity, MXStackActivity::class.java)
        intent.putExtra("primary_fragment_clazz", AssigneePickerFragment::class.java.getName())
        val args = Bundle()
        args.putInt("invite_type", 28)
        if (isFromSignature)
            args.putBoolean("arg_is_from_signature", true)
        if (currentAssignee != null)
            args.putString("current_assignee_user_id", currentAssignee.userId)
        // The view object goes through Parcels.wrap before it is stored; readers of this extra must undo
        // the same step.
        args.putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(binderObject)))
        intent.putExtra("primary_fragment_args", args)
        return intent
    }

    /**
     * Tests the step's type against the action step codes.
     */
    @JvmStatic fun isActionStep(workflowStep: WorkflowStep): Boolean {
        return isActionStepType(workflowStep.type)
    }

    @JvmStatic fun isActionStepType(baseObjectType: Int): Boolean {
        return when (baseObjectType) {
            20,
            70,
            30,
            31,
            40,
            41,
            72,
            73,
            74 -> true
            else -> false
        }
    }

    @JvmStatic fun getTransactionTypeIconRes(transaction: BinderTransaction): Int {
        return getTypeIconRes(transaction.type, transaction.subType)
    }

    /**
     * Keys on transaction type codes, not the step codes used by getActionTypeIconRes: here 10
     * gives the approval icon and 20 the acknowledgement icon. Any unlisted code asks the factory
     * for that type, passing subType, which defaults to an empty string when left out.
     */
    @JvmStatic fun getTypeIconRes(type: Int, subType: String? = ""): Int {
        when (type) {
            30 -> return DrawableResources.drawableFileRequest
            10 -> return DrawableResources.drawableApproval
            20 -> return DrawableResources.drawableAcknowledgement
            50 -> return DrawableResources.drawableForm
            75 -> return DrawableResources.drawableDocuSign
            77 -> return DrawableResources.drawableWebApp
            else -> return ActionFactories.forType(type).getIconResources(subType).getIconResId()
        }
    }

    /**
     * Uses the same transaction code table as getTypeIconRes. For example, type 10 yields the
     * Approval string, matching step code 40, which onNextClick turns into 10. Any unlisted code
     * takes getTypeName or getDisplayName from the factory's type info, chosen by useAppName.
     */
    @JvmStatic fun getTypeDisplayName(type: Int, subType: String?, useAppName: Boolean = true): String {
        return when (type) {
            10 -> ApplicationDelegate.getStringResource(StringRes.Approval)
            20 -> ApplicationDelegate.getStringResource(StringRes.Acknowledgement)
            50 -> ApplicationDelegate.getStringResource(StringRes.Form)
            75 -> ApplicationDelegate.getStringResource(StringRes.DocuSign)
            77 -> ApplicationDelegate.getStringResource(StringRes.Launch_Web_App)
            30 -> ApplicationDelegate.getStringResource(StringRes.File_Request)
            else ->  if(useAppName) ActionFactories.forType(type).createTypeInfo(MepClientInternal.getApplication(), subType).getTypeName() else  ActionFactories.forType(type).createTypeInfo(MepClientInternal.getApplication(), subType).getDisplayName()
        }
    }

    @JvmStatic fun getTransactionDisplayName(transaction: BinderTransaction, useAppName: Boolean = true): String {
        // Type 78 without a Ixrerex subtype takes its name from the transaction itself; a Ixrerex
        // subtype, matched case-insensitively, falls through to the plain type name.
        if (transaction.type == 78 && !"Ixrerex".equals(transaction.subType, true)) {
            // This branch always uses getTypeName, whatever useAppName says.
            return ActionFactories.forType(transaction.type).createTypeInfo(MepClientInternal.getApplication(),
                    transaction.subType).withTransaction(transaction).getTypeName()
        } else {
            return getTypeDisplayName(transaction.type,transaction.subType,useAppName)
        }
    }

    /**
     * Opens url in a Custom Tab. All activities that can view the URI are gathered with MATCH_ALL,
     * so non-default handlers count too, and CustomTabsClient.getPackageName picks one of them
     * that supports Custom Tabs or returns null.
     */
    fun openUrlInCustomTab(context: Context, url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val packageManager: PackageManager = context.packageManager
        val info: List<ResolveInfo>
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and up need the ResolveInfoFlags form of the same query.
            info = packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong()))

        } else {
            @Suppress("DEPRECATION")
            info = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
        }
        val packageNames = info.map { resolveInfo -> resolveInfo.activityInfo.packageName}
        val packageName = CustomTabsClient.getPackageName(context, packageNames)

        // Turns off sharing from the tab's menu.
        val customTabsIntent = CustomTabsIntent.Builder().setShareState(CustomTabsIntent.SHARE_STATE_OFF).build()
        // With no supporting package, the intent stays unbound and the system resolves the view
        // itself.
        if (packageName!=null)
            customTabsIntent.intent.setPackage(packageName)

        customTabsIntent.launchUrl(context, uri)
    }

    /**
     * Shows a completion notice that names the action type and cannot be cancelled; only the OK
     * button closes it, and then listener runs. Codes 200 and 210 get the To-Do and E-Sign names
     * directly, and 200 is also the code that newTodo passes. Other codes go through
     * getTypeDisplayName in its app-name form.
     */
    fun showActionCompletedAlert(context: Context, actionType: Int, subType: String?, inFlow: Boolean = false, listener: (() -> Unit)?) {
        Log.d(TAG, "showActionCompletedOrDeletedAlert: actionType=" + actionType + ", inFlow=" + inFlow)
        val actionTypeName: String
        when (actionType) {
            200 -> actionTypeName = context.getString(StringRes.To_Do_)
            210 -> actionTypeName = context.getString(StringRes.E_Sign)
            else -> actionTypeName = getTypeDisplayName(actionType, subType)
        }

        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(context.getString(StringRes.ActionDoneTitle))
            .setCancelable(false)
            .setMessage(context.getString(StringRes.ActionDoneMessage, actionTypeName))
            .setPositiveButton(context.getString(StringRes.Ok), { dialog, which ->
                listener?.invoke()
            })
        builder.show()
    }

    /**
     * Shows the same dialog as showActionCompletedAlert, but returns the shown AlertDialog so the
     * caller can dismiss it.
     */
    fun showActionFinishedAlert(context: Context, inFlow: Boolean, actionType: Int, subType: String?, listener: (() -> Unit)?): AlertDialog {
        Log.d(TAG, "showActionFinishedAlert: ")
        val actionTypeName: String = when (actionType) {
            200 -> context.getString(StringRes.To_Do_)
            210 -> context.getString(StringRes.E_Sign)
            else -> getTypeDisplayName(actionType, subType)
        }

        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(StringRes.ActionDoneTitle)
            .setCancelable(false)
            .setMessage(context.getString(StringRes.ActionDoneMessage, actionTypeName))
            .setPositiveButton(context.getString(StringRes.Ok)) { dialog, which ->
                listener?.invoke()
            }
        return builder.show()
    }

    /**
     * Shows a completion notice for the whole flow, with the finished message and no type name,
     * and returns the shown dialog.
     */
    fun showFlowFinishedAlert(context: Context, listener: (() -> Unit)?): AlertDialog {
        Log.d(TAG, "showFlowFinishedAlert: ")
        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(StringRes.ActionDoneTitle)
            .setCancelable(false)
            .setMessage(context.getString(StringRes.FinishedMessage))
            .setPositiveButton(context.getString(StringRes.Ok)) { dialog, which ->
                listener?.invoke()
            }
        return builder.show()
    }
    /**
     * Shows an alert that cannot be cancelled; its OK button runs listener.
     */
    fun showUnableToAddStepAlert(context: Context, listener: (() -> Unit)?) {
        Log.d(TAG, "showUnableToAddStepAlert: ")
        val alertDialogBuilder = MaterialAlertDialogBuilder(context)
            .setTitle(StringRes.UnableToAddTitle)
            .setCancelable(false)
            .setMessage(StringRes.FinishedMessage)
            .setPositiveButton(context.getString(StringRes.Ok)) { dialog, which ->
                listener?.invoke()
            }
        alertDialogBuilder.show()
    }

    /**
     * The message is formatted with currentStepCount first and maxStepCount second, so the
     * placeholders in the string resource must follow that order.
     */
    @JvmStatic fun showStepLimitReachedAlert(context: Context, currentStepCount: Int, maxStepCount: Int, listener: (() -> Unit)?) {
        Log.d(TAG, "showStepLimitReachedAlert: ")
        val alertDialogBuilder = MaterialAlertDialogBuilder(context)
            .setTitle(StringRes.StepLimitTitle)
            .setCancelable(false)
            .setMessage(context.getString(StringRes.StepLimitMessage, currentStepCount, maxStepCount))
            .setPositiveButton(context.getString(StringRes.Ok)) { dialog, which ->
                listener?.invoke()
            }
        alertDialogBuilder.show()
    }

    /**
     * Starts the screen that adds a step of actionType at position. It first writes the wrapped
     * step, binder_id and step_position into the caller's extras, so the caller's bundle is
     * changed. For the listed codes, an owner whose org has the content library enabled goes there
     * instead. Otherwise the step code maps to a transaction code, for example 40 to 10, 31 to 40,
     * and 73 to 78 with SignatureFragment. Without the content library, codes 20 and 50 reach only
     * the warning log. Code 70 opens DocuSign, 1000 opens a milestone, and any other code does
     * nothing.
     */
    @JvmStatic fun onNextClick(context: Context, extras: Bundle, step: WorkflowStep, actionType: Int, position: Int) {
        val vo = WorkflowStepVO()
        vo.copyFrom(step)
        extras.putParcelable("WorkflowStepVO", Parcels.wrap(vo))
        extras.putString("binder_id", step.objectId)
        extras.putInt("step_position", position)

        when (actionType) {
            20, 50, 60, 30, 31, 40, 41, 73, 74 ->
                if (SessionManager.getInstance().messageCache.orgConfig.isContentLibraryEnabled && MyProfileInteractorImpl.getInstance().currentUser.isOwner) {
                    jumpToContentLibrary(context, extras)
                } else {
                    when (actionType) {
                        60 -> newTodo(context, step, position)
                        40 -> newTransaction(context, step, 10, position)
                        74 -> newTransaction(context, step, 79, position)
                        41 -> newTransaction(context, step, 20, position)
                        30 -> newTransaction(context, step, 30, position)
                        31 -> newTransaction(context, step, 40, position)
                        73 -> newTransaction(context, step, 78, position, SignatureFragment::class.java)
                        else -> Log.w("WorkflowFragment", "onNextClick: the selected type is not recognized!")
                    }
                }
            70 -> {
                openDocuSign(context, extras)
            }
            1000 -> newMilestone(context, step, position)
        }
    }

    /**
     * Copies args into a new bundle, so DSActivity gets a separate bundle, and passes the
     * binder_id that onNextClick wrote as the binder id.
     */
    private fun openDocuSign(context: Context, args: Bundle) {
        val articleArgs = Bundle()
        articleArgs.putAll(args)
        val intent = DSActivity.createIntent(context, articleArgs, args.getString("binder_id"))
        context.startActivity(intent)
    }

    /**
     * Copies args the same way, then opens ContentLibraryListFragment in MXStackActivity; the
     * fragment's class name also serves as the name argument.
     */
    private fun jumpToContentLibrary(context: Context, args: Bundle) {
        Log.d("WorkflowFragment", "jumpToContentLibrary: ")
        val fragmentArgs = Bundle()
        fragmentArgs.putAll(args)
        UiUtils.startStackActivityWithName(context, MXStackActivity::class.java, ContentLibraryListFragment::class.java.getName(), fragmentArgs, ContentLibraryListFragment::class.java.getName())
    }

    /**
     * Builds its own bundle instead of using onNextClick's extras, so the editor receives
     * dest_binder_id, action_type 220, current_step and new_step_position, but not binder_id or
     * step_position.
     */
    @JvmStatic fun newMilestone(context: Context, step: WorkflowStep, position: Int) {
        Log.d(TAG, "newMilestone: ")
        val args = Bundle()
        args.putString("dest_binder_id", step.objectId)
        args.putInt("action_type", 220)
        val vo = WorkflowStepVO()
        vo.copyFrom(step)
        args.putParcelable("current_step", Parcels.wrap(vo))
        args.putInt("new_step_position", position)
        UiUtils.startStackActivityWithFragmentClass(context, MXStackActivity::class.java, WorkflowStepEditFragment::class.java, args)
    }

    @JvmStatic fun newTodo(context: Context, step: WorkflowStep, position: Int) {
        Log.d(TAG, "newTodo: ")
        val intent = NewActionActivity.createStepIntent(context, step.objectId,
                200, step, position)
        context.startActivity(intent)
    }

    /**
     * position defaults to 100 and fragment to null when a caller leaves them out. onNextClick
     * always passes position, and passes a fragment only for code 73.
     */
    @JvmStatic fun newTransaction(context: Context, step: WorkflowStep, transactionType: Int, position: Int = 100, fragment: Class<out ClientTokenApi>? = null) {
        Log.d(TAG, "newTransaction: transactionType=" + transactionType)
        val intent = NewActionActivity.createStepIntent(context, step.objectId,
                 transactionType, step, position,fragment)
        context.startActivity(intent)
    }

    /**
     * Because && binds tighter than ||, any one of five grants is enough: the owner is both host
     * and owner, the creator is a host, the assignee is a host, checkForInternal is set and
     * canManageWorkflow holds, or the owner's reference is isNotSupported while the current user
     * is restricted. A null creator or assignee only fails its own term.
     */
    @JvmStatic fun canReassignAction(owner: GroupMembership, creator: GroupMembership?, assignee: UserProfile?, checkForInternal: Boolean): Boolean {
        Log.d(TAG, "canReassignAction: checkForInternal=" + checkForInternal)
        return owner.isHost && owner.isOwner || creator != null && creator.isHost || assignee != null && assignee.isHost || checkForInternal && canManageWorkflow() || owner.toReference().isNotSupported && MyProfileInteractorImpl.getInstance().currentUser.isRestricted
    }

    /**
     * Both the message manager's isAlwaysAllowed flag and the current user's isOwner must hold.
     */
    @JvmStatic fun canManageWorkflow(): Boolean {
        return SessionManager.getInstance().messageManager.isAlwaysAllowed && MyProfileInteractorImpl.getInstance().currentUser.isOwner
    }

    /**
     * Shows an alert that cannot be cancelled; listener runs only when OK is pressed.
     */
    @JvmStatic fun showCancelAlert(context: Context, listener: (() -> Unit)?) {
        val builder = MaterialAlertDialogBuilder(context)
                .setTitle(context.getString(StringRes.CancelTitle))
                .setMessage(StringRes.CancelMessage)
                .setCancelable(false)
                .setPositiveButton(StringRes.Ok) { dialog, which ->
                    if (listener != null)
                        listener.invoke()
                }
        builder.show()
    }

    /**
     * Shows a plain info dialog whose OK button only dismisses it.
     */
    @JvmStatic fun showInfoAlert(ctx: Context) {
        MaterialAlertDialogBuilder(ctx)
                .setTitle(StringRes.InfoTitle)
                .setMessage(StringRes.InfoMessage)
                .setPositiveButton(StringRes.Ok, null)
                .show()
    }

    /**
     * Cancel only dismisses the dialog, while Remove runs listener; title fills the message's
     * placeholder.
     */
    @JvmStatic fun showRemoveAlert(ctx: Context, title: String, listener: DialogInterface.OnClickListener) {
        MaterialAlertDialogBuilder(ctx)
                .setTitle(StringRes.AlertTitle)
                .setMessage(ctx.getString(StringRes.RemoveMessage, title))
                .setNegativeButton(StringRes.Cancel, null)
                .setPositiveButton(StringRes.Remove, listener)
                .show()
    }

    @JvmStatic fun showLeaveFlowAlert(context: Context, listener: (() -> Unit)?) {
        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(StringRes.LeaveFlowTitle)
            .setMessage(StringRes.LeaveFlowMessage)
            .setCancelable(false)
            .setPositiveButton(StringRes.Ok) { dialog, which ->
                listener?.invoke()
            }
        builder.show()
    }

    /**
     * type fills the error message's placeholder, and this dialog can be cancelled.
     */
    @JvmStatic fun showErrorAlert(ctx: Context, type: String) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(StringRes.ErrorTitle)
            .setMessage(ctx.getString(StringRes.ErrorMessage, type))
            .setPositiveButton(StringRes.Ok, null)
            .show()
    }

    /**
     * Cancel only dismisses the dialog, while Discard runs listener; title fills the message's
     * placeholder.
     */
    @JvmStatic fun showDiscardAlert(ctx: Context, title: String, listener: DialogInterface.OnClickListener) {
        MaterialAlertDialogBuilder(ctx)
                .setTitle(StringRes.AlertTitle)
                .setMessage(ctx.getString(StringRes.DiscardMessage, title))
                .setNegativeButton(StringRes.Cancel, null)
                .setPositiveButton(StringRes.Discard, listener)
                .show()
    }

    /**
     * assign chooses between the two message resources, and type fills the title's placeholder.
     */
    @JvmStatic fun showConfirmAlert(ctx: Context, assign: Boolean, type: String, listener: DialogInterface.OnClickListener) {
        MaterialAlertDialogBuilder(ctx)
                .setTitle(ctx.getString(StringRes.ConfirmTitle, type))
                .setMessage(if (assign) StringRes.ConfirmMessageYes else StringRes.ConfirmMessage)
                .setCancelable(false)
                .setPositiveButton(StringRes.Ok, listener)
                .show()
    }

    /**
     * typeName is a string resource id, which is resolved here and placed into the title.
     */
    @JvmStatic fun showRemoveStepAlert(context: Context, typeName: Int, listener: (() -> Unit)?) {
        val alertDialogBuilder = MaterialAlertDialogBuilder(context)
                .setTitle(context.getString(StringRes.RemoveStepTitle, context.getString(typeName)))
                .setMessage(StringRes.RemoveStepMessage)
                .setCancelable(false)
                .setPositiveButton(StringRes.Ok) { dialog, which ->
                    listener?.invoke()
                }
        alertDialogBuilder.show()
    }

    /**
     * An action step reads the title of its baseObject as a BinderTransaction, giving empty text
     * when that object is null. Steps of type 60 and 50 force their baseObject to BinderTodo or
     * SignatureFile with !!, so a null object throws, and an object of another class fails the
     * cast. Any other type gives an empty string.
     */
    @JvmStatic fun getStepName(workflowStep: WorkflowStep): String {
        var name = ""
        if (isActionStep(workflowStep)) {
            val transaction = workflowStep.baseObject as BinderTransaction?
            name = transaction?.title ?: ""
        } else if (workflowStep.type == 60) {
            name = (workflowStep.baseObject as BinderTodo?)!!.name
        } else if (workflowStep.type == 50) {
            name = (workflowStep.baseObject as SignatureFile?)!!.name
        }
        return name
    }

    /** The name the permission and deleted alerts give the object: its action type name. */
    @JvmStatic fun showPermissionAlertFor(entity: BinderEntity): String {
        // Any entity other than a BinderTransaction yields an empty string.
        return if (entity is BinderTransaction) getTransactionDisplayName(entity) else ""
    }

    /** The permission alert for an object of the named type. */
    @JvmStatic fun showPermissionAlert(context: Context, typeName: String) {
        // typeName fills the message's placeholder, and the only button is an OK placed in the
        // negative slot.
        MaterialAlertDialogBuilder(context)
            .setTitle(StringRes.PermissionTitle)
            .setMessage(context.getString(StringRes.PermissionMessage, typeName))
            .setNegativeButton(StringRes.Ok, null)
            .show()
    }

    /**
     * Tells that the object shown, a workflow step or an object of the named type, has been
     * deleted. The alert cannot be cancelled; its button runs the listener.
     */
    @JvmStatic fun showObjectDeletedAlert(context: Context, isStep: Boolean, typeName: String, listener: DialogInterface.OnClickListener) {
        // typeName appears in the title in both cases, but in the message only when isStep is
        // false.
        MaterialAlertDialogBuilder(context)
            .setTitle(context.getString(com.talmelor.pestdaily.R.string.object_deleted_title, typeName))
            .setMessage(if (isStep) context.getString(com.talmelor.pestdaily.R.string.step_deleted_message)
                else context.getString(com.talmelor.pestdaily.R.string.object_deleted_message, typeName))
            .setCancelable(false)
            .setPositiveButton(StringRes.Ok, listener)
            .show()
    }

    /**
     * The fixed form used by checkAssigneeAccess, where the type name is always the E-Sign string.
     */
    private fun showPermissionAlert(context: Context) {
        MaterialAlertDialogBuilder(context)
            .setTitle(StringRes.PermissionTitle)
            .setMessage(context.getString(StringRes.PermissionMessage, context.getString(StringRes.E_Sign)))
            .setNegativeButton(StringRes.Ok, null)
            .show()
    }
}
