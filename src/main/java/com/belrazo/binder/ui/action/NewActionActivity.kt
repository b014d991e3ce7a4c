/*
 * Hosts the screens for creating or editing one action, driven entirely by the launching intent.
 * The intent carries an action type plus optional extras: the existing object, a workflow step, a
 * template, a file or text seed, an integration service and a header title. The companion's
 * factory methods write these extras and the private getters read them back. onCreate picks an
 * activity-scoped view model by type and, on a first start only, seeds it through
 * initTransactionViewModel or initTodoViewModel before adding the first fragment. refreshToolbar
 * derives the navigation icon and title from the fragment on top, and bus events about the edited
 * object raise alerts that close the activity.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.belrazo.binder.ui.form.NewFormFragment
import com.belrazo.binder.ui.form.NewFormViewModel
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.util.Log
import acknowledge.NewAcknowledgementFragment
import acknowledge.AcknowledgementViewModel
import app.feed.message.ActionFactories
import app.approval.ApprovalFragment
import app.approval.ApprovalViewModel
import app.ui.base.BaseFragmentHostActivity
import app.meetings.model.BusEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.filerequest.FileRequestFragment
import app.filerequest.FileRequestViewModel
import app.ixrerex.IntegrationViewModel
import app.ixrerex.IxrerexConfigFragment
import app.ixrerex.IxrerexPreviewFragment
import app.ixrerex.IxrerexViewModel
import app.ixrerex.WorkflowSettingsFragment
import app.fenvaria.FenvaRiaFragment
import com.belrazo.binder.ui.meetingrequest.FenvaRiaViewModel as MeetRequestViewModel
import app.fenvaria.ScheduleFragment
import app.model.BinderItem
import app.model.BinderTransaction
import app.model.Feed
import app.model.Workflow
import app.model.WorkflowStep
import app.model.WorkflowTask
import api.oauth.ClientTokenApi
import org.parceler.Parcels
import com.talmelor.pestdaily.R
import integration.SignatureFragment
import app.todo.ui.AddDetailsFragment
import app.todo.ui.AdditionalOptionsFragment
import app.todo.ui.NewTodoViewModel
import app.todo.NewTodoFragment
import app.todo.TodoOptionsFragment
import app.todo.TodoViewModel as TransactionTodoViewModel
import app.util4.ChatFileUtils
import app.util4.BinderActionUtil

/**
 * Listens to its own fragment back stack so that every push or pop of a sub-screen re-derives the
 * toolbar icon and title.
 */
class NewActionActivity : BaseFragmentHostActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var mToolbar: Toolbar
    private lateinit var mToolbarTitle: AppCompatTextView
    /**
     * A star-projected type lets one field hold any action's view model. It is null when
     * action_type matches no branch in onCreate, and every use goes through safe calls, so an
     * unknown type simply leaves the toolbar title unchanged.
     */
    private var viewModel: ActionViewModel<*>? = null
    private val templateTodo: WorkflowTask?
        get() {
            // From API 33 the typed getParcelableExtra overload is used; older releases use the
            // untyped call with a safe cast. In both cases a missing extra gives null, and so does
            // a non-Parcelable one.
            val parcelable = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                    intent.getParcelableExtra("action_template", Parcelable::class.java)
                else -> intent.getParcelableExtra("action_template") as? Parcelable
            }
            return parcelable?.let {
                (Parcels.unwrap<Any>(it) as BinderTodoVO).toBinderTodo()
            }
        }

    /**
     * The object being edited, still wrapped by Parceler. The init methods unwrap it as a
     * BinderTransactionVO or a BinderTodoVO, depending on which seeding path the action type
     * takes.
     */
    private val actionObj: Parcelable?
        get() = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                intent.getParcelableExtra("action_obj", Parcelable::class.java)
            else -> intent.getParcelableExtra("action_obj") as? Parcelable
        }

    /**
     * The workflow step a new action is attached to. It is written only by createStepIntent and by
     * the factories that build on it.
     */
    private val currentStep: Parcelable?
        get() = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                intent.getParcelableExtra("current_step", Parcelable::class.java)
            else -> intent.getParcelableExtra("current_step") as? Parcelable
        }

    /**
     * Reads the same action_template key as templateTodo but unwraps it as a BinderTransactionVO;
     * initTransactionViewModel is its only reader.
     */
    private val actionTemplateTransaction: BinderTransaction?
        get() {
            val parcelable = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                    intent.getParcelableExtra("action_template", Parcelable::class.java)
                else -> intent.getParcelableExtra("action_template") as? Parcelable
            }
            return parcelable?.let {
                (Parcels.unwrap<Any>(it) as BinderTransactionVO).toBinderTransaction()
            }
        }

    /**
     * Decides between the two type-78 view models and first fragments. It also feeds the type-78
     * toolbar title and the finished alerts, and seeds actionData.subType.
     */
    private val integrationService: String?
        get() = intent.getStringExtra("integration_service")

    /**
     * Falls back to 100 when the extra is absent, which is the same default createStepIntent
     * writes.
     */
    private val newStepPosition: Int
        get() = intent.getIntExtra("new_step_position", 100)

    private val actionDescription: String?
        get() = intent.getStringExtra("action_description")

    private val actionFileId: String?
        get() = intent.getStringExtra("action_file_id")

    private val actionTitle: String?
        get() = intent.getStringExtra("action_title")

    /**
     * When non-empty, it replaces the default toolbar title on the screens whose branch checks it,
     * and it turns auto-sizing off for that title.
     */
    private val actionHeaderTitle: String?
        get() = intent.getStringExtra("action_header_title")

    // action type
    private val actionType: Int
        get() = intent.getIntExtra("action_type", 0)

    /**
     * Only the step-finished alert is kept here. A later flow-finished event can then tell whether
     * it is still showing, and onDestroy can dismiss it.
     */
    private var stepDialog: AlertDialog? = null

    /**
     * Seeds a transaction-based view model from the intent. It runs only on a first start, so
     * after recreation the values live on in the view model instead of being reapplied. A passed
     * step is assigned second and overrides the workflow taken from the edited object's own step.
     * Example: editing an object bound to step A while current_step names step B builds
     * currentWorkflow from B, with boundStep A and selectedStep B.
     */
    private fun initTransactionViewModel(vm: TransactionViewModel) {
        Log.d(TAG, "init: ")
        val currentAction = Parcels.unwrap<Any>(actionObj) as BinderTransactionVO?
        val currentStep = Parcels.unwrap<Any>(currentStep) as WorkflowStepVO?
        vm.currentBinder = currentAction?.toBinderTransaction()
        // update current workflow if it's in a workflow
        val step = vm.currentBinder?.workflowStep
        if (step != null) {
            // flowEnabled mirrors whether the bound step runs in parallel with the previous one.
            // Without a bound step it keeps whatever value the view model already held.
            vm.currentWorkflow = Workflow(step.id, step.workflowId)
            vm.flowEnabled = step.isParallelWithPrev
        }
        // Assigned even when null, so an object with no step leaves boundStep cleared.
        vm.boundStep = step
        // update currentStep if passed
        var workflowStep: WorkflowStep? = null
        if (currentStep != null) {
            // If toWorkflowStep gives null, selectedStep stays null and currentWorkflow keeps the
            // value taken from the bound step, if there was one.
            workflowStep = currentStep.toWorkflowStep()
            if (null != workflowStep) {
                vm.currentWorkflow = Workflow(workflowStep.objectId, workflowStep.workflowId)
            }
        }
        vm.selectedStep = workflowStep
        vm.newStepPosition = newStepPosition
        vm.actionDescription = actionDescription
        vm.targetBinderId = actionFileId
        vm.actionTitle = actionTitle
        // The template becomes sourceObject. refreshToolbar shows a back icon whenever a template,
        // a selected step or an edited object is present.
        vm.sourceObject = actionTemplateTransaction
        val currentBinder = vm.currentBinder
        // A current transaction with subType "Ixrerex" forces the "Ixrerex" token even when the intent
        // names another integration service.
        vm.actionData.subType = if (currentBinder != null && currentBinder.subType == "Ixrerex")
            "Ixrerex"
        else
            integrationService
    }

    private fun initTodoViewModel(vm: NewTodoViewModel) {
        val currentAction = Parcels.unwrap<Any>(actionObj) as BinderTodoVO?
        val currentStep = Parcels.unwrap<Any>(currentStep) as WorkflowStepVO?
        vm.currentBinder = currentAction?.toBinderTodo()
        // update current workflow if it's in a workflow
        val step = vm.currentBinder?.workflowStep
        if (step != null) {
            vm.currentWorkflow = Workflow(step.id, step.workflowId)
            vm.flowEnabled = step.isParallelWithPrev
        }
        vm.boundStep = step
        // update currentStep if passed
        var workflowStep: WorkflowStep? = null
        if (currentStep != null) {
            workflowStep = currentStep.toWorkflowStep()
            if (null != workflowStep) {
                vm.currentWorkflow = Workflow(workflowStep.objectId, workflowStep.workflowId)
            }
        }
        vm.selectedStep = workflowStep
        vm.newStepPosition = newStepPosition
        vm.actionDescription = actionDescription
        vm.targetBinderId = actionFileId
        vm.actionTitle = actionTitle
        vm.sourceObject = templateTodo
    }

    /**
     * Runs once in onCreate after the first fragment is committed, and again on every back-stack
     * change. The back icon shows when a fragment is stacked or the screen continues something (an
     * edited object, a selected step, a template); otherwise the close icon marks a fresh action.
     * Example: a new approval with no step shows close, and pushing a sub-screen makes count 1 and
     * switches to back.
     */
    private fun refreshToolbar() {
        val count = supportFragmentManager.backStackEntryCount
        Log.d(TAG, "refreshToolbar: count=$count")

        val viewModel = this.viewModel
        if (count > 0 || viewModel?.hasCurrentBinder() == true
            || viewModel?.selectedStep != null || viewModel?.sourceObject != null) {
            mToolbar.setNavigationIcon(R.drawable.ic_back)
        } else {
            mToolbar.setNavigationIcon(R.drawable.ic_close)
        }

        // The title follows the fragment in the container, not the action type, so pushed
        // sub-screens get their own titles. A fragment type not listed below leaves the previous
        // title in place.
        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d(TAG, "refreshToolbar: current=$current")
        val headerTitle = actionHeaderTitle
        when (current) {
            is ActionMembersFragment -> {
                setTitleAutoSize(true)
                mToolbarTitle.text = getString(R.string.action_members_title)
            }
            is ActionAssigneesFragment -> {
                // The assignee and option screens clear the title and keep whatever auto-size mode
                // was last set.
                mToolbarTitle.text = ""
            }
            is ActionOptionsFragment -> {
                mToolbarTitle.text = ""
            }
            is ActionPreviewFragment -> {
                setTitleAutoSize(true)
                if (viewModel?.selectedStep != null) {
                    mToolbarTitle.text = getString(R.string.action_preview_step_title)
                } else {
                    mToolbarTitle.text = getString(
                        if (viewModel?.hasCurrentBinder() == true) R.string.action_preview_edit_title
                        else R.string.action_preview_new_title
                    )
                }
            }
            is ApprovalFragment -> {
                // A template or edit header from action_header_title is shown at fixed size. Only
                // the fallback string gets auto-sizing, and the same pattern repeats in the
                // branches below.
                if (!TextUtils.isEmpty(headerTitle)) {
                    setTitleAutoSize(false)
                    mToolbarTitle.text = headerTitle
                } else {
                    setTitleAutoSize(true)
                    mToolbarTitle.text = getString(R.string.approval_title)
                }
            }
            is NewAcknowledgementFragment -> {
                if (!TextUtils.isEmpty(headerTitle)) {
                    setTitleAutoSize(false)
                    mToolbarTitle.text = headerTitle
                } else {
                    setTitleAutoSize(true)
                    mToolbarTitle.text = getString(R.string.acknowledgement_title)
                }
            }
            is acknowledge.AdditionalOptionsFragment -> {
                setTitleAutoSize(true)
                mToolbarTitle.text = getString(R.string.additional_options_title)
            }
            is AdditionalOptionsFragment -> {
                setTitleAutoSize(true)
                mToolbarTitle.text = getString(R.string.additional_options_title)
            }
            is FileRequestFragment -> {
                if (!TextUtils.isEmpty(headerTitle)) {
                    setTitleAutoSize(false)
                    mToolbarTitle.text = headerTitle
                } else {
                    setTitleAutoSize(true)
                    mToolbarTitle.text = getString(R.string.file_request_title)
                }
            }
            is FenvaRiaFragment -> {
                if (!TextUtils.isEmpty(headerTitle)) {
                    setTitleAutoSize(false)
                    mToolbarTitle.text = headerTitle
                } else {
                    setTitleAutoSize(true)
                    // The FenvaRia fallback title comes from the type-40 action factory, called
                    // with no service, rather than from a string resource.
                    mToolbarTitle.text = ActionFactories.forType(40).createTypeInfo(this, null).getNewTitle()
                }
            }
            is AddDetailsFragment -> {
                if (!TextUtils.isEmpty(headerTitle)) {
                    setTitleAutoSize(false)
                    mToolbarTitle.text = headerTitle
                } else {
                    setTitleAutoSize(true)
                    mToolbarTitle.text = getString(R.string.todo_title)
                }
            }
            is CustomDueDateFragment -> {
                setTitleAutoSize(true)
                mToolbarTitle.text = getString(R.string.custom_due_date_title)
            }
            is NewFormFragment -> {
                if (!TextUtils.isEmpty(headerTitle)) {
                    setTitleAutoSize(false)
                    mToolbarTitle.text = headerTitle
                } else {
                    setTitleAutoSize(true)
                    mToolbarTitle.text = getString(R.string.form_title)
                }
            }
            is IxrerexConfigFragment -> {
                if (!TextUtils.isEmpty(headerTitle)) {
                    setTitleAutoSize(false)
                    mToolbarTitle.text = headerTitle
                } else {
                    setTitleAutoSize(true)
                    // The Ixrerex config fallback title is asked of the type-78 factory, passing
                    // the intent's integration service.
                    mToolbarTitle.text = ActionFactories.forType(78).createTypeInfo(this, integrationService).getNewTitle()
                }
            }
            is WorkflowSettingsFragment -> {
                if (viewModel?.hasCurrentBinder() == true) {
                    mToolbarTitle.setText(R.string.edit_workflow_settings_title)
                } else {
                    mToolbarTitle.setText(R.string.workflow_settings_title)
                }
            }
            is ScheduleFragment -> {
                if (viewModel?.hasCurrentBinder() == true) {
                    mToolbarTitle.text = getString(R.string.edit_schedule_title)
                } else {
                    mToolbarTitle.text = getString(R.string.schedule_title)
                }
            }
            is NewTodoFragment -> {
                if (viewModel?.hasCurrentBinder() == true) {
                    mToolbarTitle.text = ActionFactories.forType(79).createTypeInfo(this, null).getEditLabel()
                } else {
                    mToolbarTitle.text = ActionFactories.forType(79).createTypeInfo(this, null).getNewTitle()
                }
            }
            is TodoOptionsFragment -> {
                mToolbarTitle.text = getString(R.string.additional_options_title)
            }
            is IxrerexPreviewFragment -> {
                if (!TextUtils.isEmpty(headerTitle)) {
                    setTitleAutoSize(false)
                    mToolbarTitle.text = headerTitle
                } else {
                    setTitleAutoSize(true)
                    // Without a header title, the integration preview screen shows an empty title.
                    mToolbarTitle.text = ""
                }
            }
        }
    }

    @Suppress("SameParameterValue")
    private fun setTitleAutoSize(auto: Boolean) {
        if (auto) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mToolbarTitle, 12, 20, 1, TypedValue.COMPLEX_UNIT_SP)
        } else {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(mToolbarTitle, TypedValue.COMPLEX_UNIT_PX)
        }
    }

    /**
     * Receives bus events between registration in onCreate and unregistration in onDestroy, and
     * each handled event ends in an alert whose callback finishes the activity. Deleted and
     * step-finished events act only while an existing object is being edited. The object-finished
     * event alerts unconditionally.
     */
    @Subscribe
    internal fun handleEvents(evt: BusEvent) {
        when (evt.type) {
            // Both delete events share one alert. The last flag is true only for 224, which the
            // log line pairs with step deletion.
            223, 224 -> {
                Log.d(TAG, "handleEvents: ACTION_ACTION_OBJECT_DELETED/ACTION_WORKFLOW_STEP_DELETED")
                if (viewModel?.hasCurrentBinder() == true) {
                    BinderActionUtil.showActionCompletedAlert(
                        this, actionType, viewModel?.actionData?.subType,
                        evt.type == 224
                    ) { finish() }
                }
            }
            226 -> {
                Log.d(TAG, "handleEvents: ACTION_ACTION_OBJECT_FINISHED")
                BinderActionUtil.showActionFinishedAlert(this, false, actionType, integrationService) { finish() }
            }
            225 -> {
                Log.d(TAG, "handleEvents: ACTION_WORKFLOW_STEP_FINISHED")
                if (viewModel?.hasCurrentBinder() == true) {
                    // Only this alert is stored, because the flow-finished branch checks whether
                    // it is showing.
                    stepDialog = BinderActionUtil.showActionFinishedAlert(
                        this, true, actionType, integrationService
                    ) { finish() }
                }
            }
            232 -> {
                // If the step-finished alert is still up, the flow-finished alert is skipped so
                // that two closing dialogs never stack. Example: 225 followed by 232 while the
                // first dialog is open shows only the step alert; once that alert is gone, 232
                // shows the flow alert.
                val stepAlertVisible = stepDialog?.isShowing == true
                Log.d(TAG, "handleEvents: ACTION_FLOW_FINISHED, step finished dialog shown? $stepDialog")
                if (viewModel?.hasCurrentBinder() == true && !stepAlertVisible) {
                    BinderActionUtil.showFlowFinishedAlert(this) { finish() }
                }
            }
        }
    }

    /**
     * The order of steps matters here. The view model must exist before the init methods cast it,
     * and the first fragment must be executed before refreshToolbar inspects the container. The
     * back-stack listener is attached only after that first refresh.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        // Draws edge to edge; applyWindowInsets then pads the app bar and the content so they
        // clear the system bars and the keyboard.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_new_action)
        mToolbar = findViewById(R.id.toolbar)
        mToolbarTitle = mToolbar.findViewById(R.id.toolbar_title)
        setSupportActionBar(mToolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        // Both the back icon and the close icon route to the same back behaviour.
        mToolbar.setNavigationOnClickListener { onNavigationClick() }
        // Each action type has its own activity-scoped view model; an unknown type has none. On
        // recreation the kept one is looked up again without being re-initialised.
        viewModel = when (actionType) {
            10 -> ViewModelProvider(this).get(ApprovalViewModel::class.java)
            20 -> ViewModelProvider(this).get(AcknowledgementViewModel::class.java)
            200 -> ViewModelProvider(this).get(NewTodoViewModel::class.java)
            30 -> ViewModelProvider(this).get(FileRequestViewModel::class.java)
            50 -> ViewModelProvider(this).get(NewFormViewModel::class.java)
            40 -> ViewModelProvider(this).get(MeetRequestViewModel::class.java)
            // Type 78 is the only type whose view model depends on the integration service. The
            // same test in the first-start branch must agree with this one, or the casts there
            // would not match.
            78 -> if (integrationService == "Ixrerex") {
                ViewModelProvider(this).get(IxrerexViewModel::class.java)
            } else {
                ViewModelProvider(this).get(IntegrationViewModel::class.java)
            }
            79 -> ViewModelProvider(this).get(TransactionTodoViewModel::class.java)
            else -> null
        }
        // On recreation the fragment manager restores the fragments itself, so adding here again
        // would duplicate them. The kept view model still holds its earlier seeding.
        if (savedInstanceState == null) {
            val actionType = actionType
            Log.d(TAG, "onCreate: actionType=$actionType")
            var currentFragment: Fragment? = null
            // Each action type initialises its view model and adds its first fragment. An unknown
            // type adds no fragment.
            when (actionType) {
                10 -> {
                    initTransactionViewModel(viewModel as ApprovalViewModel)
                    // Each fragment receives the destination id through newInstance; the view
                    // model never stores it, since targetBinderId comes from action_file_id.
                    currentFragment = ApprovalFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                }
                20 -> {
                    initTransactionViewModel(viewModel as AcknowledgementViewModel)
                    currentFragment = NewAcknowledgementFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                }
                200 -> {
                    initTodoViewModel(viewModel as NewTodoViewModel)
                    currentFragment = AddDetailsFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                }
                30 -> {
                    initTransactionViewModel(viewModel as FileRequestViewModel)
                    currentFragment = FileRequestFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                }
                50 -> {
                    initTransactionViewModel(viewModel as NewFormViewModel)
                    currentFragment = NewFormFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                }
                40 -> {
                    initTransactionViewModel(viewModel as MeetRequestViewModel)
                    currentFragment = FenvaRiaFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                }
                78 -> {
                    // Type 78 splits on the service: "Ixrerex" opens the config screen, and any
                    // other integration opens the preview screen with the generic integration view
                    // model.
                    if (integrationService == "Ixrerex") {
                        initTransactionViewModel(viewModel as IxrerexViewModel)
                        currentFragment = IxrerexConfigFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                    } else {
                        initTransactionViewModel(viewModel as IntegrationViewModel)
                        currentFragment =
                            IxrerexPreviewFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                    }
                }
                79 -> {
                    initTransactionViewModel(viewModel as TransactionTodoViewModel)
                    currentFragment = NewTodoFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                }
                else -> {
                }
            }
            if (currentFragment != null) {
                // Added without addToBackStack, so the first screen forms the base and
                // backStackEntryCount stays 0 while it is on top. executePendingTransactions makes
                // it visible to findFragmentById in refreshToolbar right away.
                supportFragmentManager.beginTransaction().add(R.id.fragment_container, currentFragment).commit()
                supportFragmentManager.executePendingTransactions()
            }
        }
        refreshToolbar()
        supportFragmentManager.addOnBackStackChangedListener(this)

        val container = findViewById<View>(R.id.content_layout)
        val appBar = findViewById<AppBarLayout>(R.id.app_bar)
        // The listener sits on the content layout but pads both the app bar and the content.
        ViewCompat.setOnApplyWindowInsetsListener(container) { view, insets -> applyWindowInsets(appBar, container, view, insets) }
    }

    private fun onNavigationClick() {
        // Hands back handling, which pops a stacked fragment or closes the activity, to the
        // activity's back behaviour.
        onBackPressed()
    }

    override fun onDestroy() {
        // Unregistering first stops late events from opening alerts on a closing activity. A step
        // alert that is still showing is then dismissed explicitly.
        EventBus.getDefault().unregister(this)
        if (stepDialog?.isShowing == true) {
            stepDialog?.dismiss()
        }
        super.onDestroy()
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    companion object {
        /**
         * Base for step-bound launches. The step is copied into a WorkflowStepVO and wrapped, and
         * newPosition defaults to 100, matching the getter's default. Example: passing
         * SignatureFragment::class.java as serviceType adds integration_service "Ixrerex", while
         * passing null or any other class adds nothing.
         */
        fun createStepIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            currentStep: WorkflowStep,
            newPosition: Int = 100,
            serviceType: Class<out ClientTokenApi?>? = null
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", actionType)
            val stepVO = WorkflowStepVO()
            stepVO.copyFrom(currentStep)
            intent.putExtra("current_step", Parcels.wrap(stepVO))
            intent.putExtra("new_step_position", newPosition)

            // Only a SignatureFragment service type maps to "Ixrerex". Any other type leaves
            // integration_service unset.
            if (serviceType == SignatureFragment::class.java) {
                intent.putExtra("integration_service", "Ixrerex")
            }
            return intent
        }

        fun createTransactionTemplateIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            currentStep: WorkflowStep,
            template: BinderTransaction,
            newPosition: Int
        ): Intent {
            // Calls createStepIntent without a service type and then copies the template's subType
            // into integration_service only when it is non-null. A null subType therefore leaves
            // the extra unset.
            val intent = createStepIntent(context, destBinderId, actionType, currentStep, newPosition)
            val serviceType = template.subType
            if (serviceType != null) {
                intent.putExtra("integration_service", serviceType)
            }
            val transactionVO = BinderTransactionVO()
            transactionVO.copyFrom(template)
            intent.putExtra("action_template", Parcels.wrap(transactionVO))

            // set title in header
            if (!TextUtils.isEmpty(template.templateName)) {
                intent.putExtra("action_header_title", template.templateName)
            } else {
                intent.putExtra("action_header_title", template.title)
            }
            return intent
        }

        fun createStepTodoTemplateIntent(
            context: Context,
            destBinderId: String,
            currentStep: WorkflowStep,
            template: WorkflowTask,
            newPosition: Int
        ): Intent {
            val intent = createStepIntent(context, destBinderId, 200, currentStep, newPosition)
            val todoVO = BinderTodoVO()
            todoVO.copyFrom(template)
            intent.putExtra("action_template", Parcels.wrap(todoVO))

            // set title in header
            if (!TextUtils.isEmpty(template.templateName)) {
                intent.putExtra("action_header_title", template.templateName)
            } else {
                intent.putExtra("action_header_title", template.name)
            }
            return intent
        }

        @JvmStatic
        fun createTodoActionIntent(context: Context, destBinderId: String, action: WorkflowTask, stepPosition: Int): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", 200)
            val binderTodoVO = BinderTodoVO()
            binderTodoVO.copyFrom(action)
            intent.putExtra("action_obj", Parcels.wrap(binderTodoVO))
            intent.putExtra("action_title", action.name)
            if (!TextUtils.isEmpty(action.note)) intent.putExtra("action_description", action.note)
            intent.putExtra("action_header_title", context.getString(R.string.edit_todo_title))
            return intent
        }

        @JvmStatic
        fun createTransactionActionIntent(
            context: Context,
            destBinderId: String,
            action: BinderTransaction,
            stepPosition: Int
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", action.type)
            val bindeTransactionVO = BinderTransactionVO()
            bindeTransactionVO.copyFrom(action)
            intent.putExtra("action_obj", Parcels.wrap(bindeTransactionVO))
            intent.putExtra("integration_service", action.subType)

            // Five types use fixed edit strings. Every other type asks its action factory, given
            // the subType and the transaction, for an edit label. A null or empty label leaves
            // action_header_title unset, so refreshToolbar falls back to its default title.
            val headerTitle = when (action.type) {
                10 -> context.getString(R.string.edit_approval_title)
                20 -> context.getString(R.string.edit_acknowledgement_title)
                50 -> context.getString(R.string.edit_form_title)
                30 -> context.getString(R.string.edit_file_request_title)
                75 -> context.getString(R.string.edit_signature_title)
                else -> ActionFactories.forType(action.type).createTypeInfo(context, action.subType).withTransaction(action).getEditLabel()
            }
            headerTitle?.let { headerTitle ->
                if (headerTitle.isNotEmpty()) {
                    intent.putExtra("action_header_title", headerTitle)
                }
            }

            return intent
        }

        /**
         * Starts a new type-78 action. An empty or null appId adds no service, and onCreate treats
         * that as a non-Ixrerex integration.
         */
        fun createIntegrationIntent(context: Context, destBinderId: String, appId: String?): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", 78)
            if (!TextUtils.isEmpty(appId)) {
                intent.putExtra("integration_service", appId)
            }
            return intent
        }

        /**
         * The simplest launch, with only a destination and a type. No object, step or template
         * extras reach the view model.
         */
        fun createIntent(context: Context, destBinderId: String, transactionType: Int): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", transactionType)
            return intent
        }

        @JvmStatic
        fun createFeedIntent(context: Context, destBinderId: String, actionType: Int, feed: Feed): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", actionType)
            when (feed.type) {
                300, 200, 201 -> {
                    val file = feed.file
                    if (null != file) {
                        intent.putExtra("action_file_id", file.id)
                        intent.putExtra("action_title", ChatFileUtils.fileTitle(file))
                    }
                }
                102 -> {
                    val st = feed.boardComment
                    if (null != st) {
                        if (TextUtils.isEmpty(st.text)) {
                            // feed has no text
                        } else if (actionType == 200) {
                            // add todo title
                            intent.putExtra("action_title", st.text)
                        } else {
                            // add transaction description
                            intent.putExtra("action_description", st.text)
                        }
                    }
                }
                else -> {
                }
            }
            return intent
        }

        @JvmStatic
        fun createFileIntent(context: Context, destBinderId: String, actionType: Int, file: BinderItem): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", actionType)
            intent.putExtra("action_file_id", file.id)
            intent.putExtra("action_title", ChatFileUtils.fileTitle(file))
            return intent
        }

        fun createTodoTemplateIntent(context: Context, destBinderId: String, action: WorkflowTask): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", 200)
            val binderTodoVO = BinderTodoVO()
            binderTodoVO.copyFrom(action)
            intent.putExtra("action_template", Parcels.wrap(binderTodoVO))
            // set title in header
            if (!TextUtils.isEmpty(action.templateName)) {
                intent.putExtra("action_header_title", action.templateName)
            } else {
                intent.putExtra("action_header_title", action.name)
            }
            return intent
        }

        /**
         * Builds a transaction template launch without a step. integration_service is copied only
         * for type 78, so for every other type the seeded actionData.subType is null.
         */
        fun createTransactionTemplateActionIntent(
            context: Context,
            destBinderId: String,
            action: BinderTransaction
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", action.type)
            val bindeTransactionVO = BinderTransactionVO()
            bindeTransactionVO.copyFrom(action)
            intent.putExtra("action_template", Parcels.wrap(bindeTransactionVO))
            // set title in header
            if (!TextUtils.isEmpty(action.templateName)) {
                intent.putExtra("action_header_title", action.templateName)
            } else {
                intent.putExtra("action_header_title", action.title)
            }

            if (action.type == 78) {
                intent.putExtra("integration_service", action.subType)
            }
            return intent
        }

        /**
         * Takes the union of system-bar and keyboard insets. The top pads the app bar, and the
         * sides and bottom pad the content, so the keyboard lifts the content. Example: a 48px
         * navigation bar with an 800px keyboard gives a bottom padding of 800. Returning CONSUMED
         * keeps the insets from reaching child views.
         */
        private fun applyWindowInsets(
            appBarLayout: AppBarLayout,
            container: View,
            v: View,
            insets: WindowInsetsCompat
        ): WindowInsetsCompat {
            val typeMask = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            val systemInsets = insets.getInsets(typeMask)

            appBarLayout.setPadding(
                appBarLayout.paddingLeft,
                systemInsets.top,
                appBarLayout.paddingRight,
                appBarLayout.paddingBottom
            )
            container.setPadding(
                systemInsets.left,
                container.paddingTop,
                systemInsets.right,
                systemInsets.bottom
            )

            return WindowInsetsCompat.CONSUMED
        }

        private const val TAG = "NewActionActivity"
    }
}
