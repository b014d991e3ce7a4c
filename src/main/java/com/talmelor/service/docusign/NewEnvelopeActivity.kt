/*
 * Hosts a fragment flow for building an envelope, started from intents made by the companion
 * factories, which pass launch data as extras. onCreate copies those extras into a
 * NewEnvelopeViewModel, then picks the first fragment. An action object leads to EnvelopeFragment,
 * otherwise DSSelectSignerFragment opens. The toolbar's navigation icon and title follow the back
 * stack and whichever fragment is in the container. While alive, the activity is registered on the
 * default EventBus, and certain BusEvent type codes show an alert whose callback finishes the
 * activity.
 */
package com.talmelor.service.docusign

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.ui.base.BaseFragmentHostActivity
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.util.Log
import app.model.docs.DSRecipientList as RecipientListResponse
import docusign.DSSelectSignerFragment
import docusign.DocPreviewFragment
import docusign.EnvelopeFragment
import docusign.NewEnvelopeViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.meetings.model.BusEvent
import app.model.BinderTransaction
import app.model.Workflow
import app.model.WorkflowStep
import org.parceler.Parcels
import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.util4.BinderActionUtil

/**
 * Acts as its own back stack listener so that each push or pop re-runs refreshToolbar.
 */
class NewEnvelopeActivity : BaseFragmentHostActivity(), FragmentManager.OnBackStackChangedListener {

    private lateinit var viewModel: NewEnvelopeViewModel
    private lateinit var toolbar: Toolbar
    private lateinit var toolBarTitle: AppCompatTextView

    /**
     * Only the alert from event type 225 is stored here, so type 232 can check whether it is still
     * showing and onDestroy can dismiss it.
     */
    private var stepDialog: AlertDialog? = null

    /**
     * Shows a back icon when the back stack has any entry and a close icon when it is empty. It
     * then sets the title from the type of the fragment in the container; any other fragment type
     * leaves the previous title in place.
     */
    private fun refreshToolbar() {
        val count = supportFragmentManager.getBackStackEntryCount()
        Log.d("NewEnvelopeActivity", "refreshToolbar: count=$count")
        if (count > 0) {
            toolbar.setNavigationIcon(DrawableResources.drawableBack)
            toolbar.setNavigationContentDescription(getString(StringRes.stringBack))
        } else {
            toolbar.setNavigationIcon(DrawableResources.drawableClose)
            toolbar.setNavigationContentDescription(getString(StringRes.stringClose))
        }
        val current = supportFragmentManager.findFragmentById(IdRes.container)
        Log.d("CreateSignActivity", "refreshToolbar: current=$current")
        when (current) {
            is EnvelopeFragment -> toolBarTitle.text = getString(StringRes.stringNewEnvelope)
            is DSSelectSignerFragment -> toolBarTitle.text = getString(StringRes.stringSelectSigner)
            is ActionPreviewFragment -> {
                // The locked state wins over the binder check, so a locked model shows the locked
                // title even when a binder is set.
                toolBarTitle.text =
                    if (viewModel.locked) getString(StringRes.stringSignersLocked) else if (viewModel.hasCurrentBinder()) getString(StringRes.stringTitleWithBinder) else getString(
                        StringRes.stringTitleDefault
                    )
            }
            is DocPreviewFragment -> toolBarTitle.text = current.docName
        }
    }

    /**
     * API 33 and later use the type-safe overload, and older releases fall back to the deprecated
     * one; either way a missing extra gives null.
     */
    private fun getActionObject(): Parcelable? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("action_obj", Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("action_obj")
        }
    }

    private fun getCurrentStep(): Parcelable? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("current_step", Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("current_step")
        }
    }

    /**
     * The parameter is typed as TransactionViewModel, but the readEnvelopeId call casts it to
     * NewEnvelopeViewModel, so callers must pass that subclass, as onCreate does.
     */
    private fun initViewModel(viewModel: TransactionViewModel) {
        Log.d("NewEnvelopeActivity", "init: ")

        // Both extras are wrapped by Parcels.wrap in the factory methods, so they are
        // unwrapped before the cast. A missing extra yields null.
        val binderVO = Parcels.unwrap<Any>(getActionObject()) as BinderTransactionVO?
        val stepVO = Parcels.unwrap<Any>(getCurrentStep()) as WorkflowStepVO?

        viewModel.currentBinder = binderVO?.toBinderTransaction()
        // currentBinder must be assigned before this check and before boundStep below, since both
        // read it.
        if (viewModel.currentBinder != null) {
            (viewModel as NewEnvelopeViewModel).readEnvelopeId()
        }

        // Takes the binder's own workflow step; as a side effect it sets currentWorkflow and
        // flowEnabled from that step. The result is null when there is no binder or the binder has
        // no step.
        viewModel.boundStep = viewModel.currentBinder?.workflowStep?.let {
            viewModel.currentWorkflow = Workflow(it.objectId, it.workflowId)
            viewModel.flowEnabled = it.isParallelWithPrev
            it
        }

        // This runs after boundStep, so when both a binder step and a step extra exist,
        // currentWorkflow ends up built from the step extra.
        viewModel.selectedStep = stepVO?.toWorkflowStep()?.also {
            viewModel.currentWorkflow = Workflow(it.objectId, it.workflowId)
        }

        // Falls back to 100 when the intent has no position, as with createFromAction and
        // createFromTemplate.
        viewModel.newStepPosition = getNewStepPosition()
        viewModel.actionTitle = getTemplateName()
        viewModel.actionDescription = getTemplateDes()
    }

    /**
     * The ViewModel is filled before any fragment is added, so the first fragment already sees the
     * launch data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activityNewEnvelope)

        EventBus.getDefault().register(this)

        viewModel = ViewModelProvider(this).get(NewEnvelopeViewModel::class.java)
        viewModel.templateId = getTemplateId()
        viewModel.envelopeId = getEnvelopeId()
        viewModel.docTitle = getDestBinderId()
        // The ViewModel outlives configuration changes, so the list is cleared before refilling;
        // otherwise a recreated activity would add the same signers twice.
        viewModel.signers.clear()
        val signers = getSigners()
        // A missing signers extra and an empty list are treated the same: the list stays empty.
        if (!signers.isNullOrEmpty()) viewModel.signers.addAll(signers)

        initViewModel(viewModel)

        toolbar = findViewById(IdRes.toolbar)
        toolBarTitle = toolbar.findViewById(IdRes.toolbar_title)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener {
            handleNavigationClick(it)
        }

        val fm = supportFragmentManager
        // On recreation the fragment manager restores the existing fragment, so a new one is only
        // added on first creation.
        if (savedInstanceState == null) {
            val fragment: Fragment =
                if (getActionObject() != null) {
                    toolbar.title = getString(StringRes.stringNewEnvelope)
                    EnvelopeFragment.newInstance(getDestBinderId())
                } else
                    DSSelectSignerFragment.newInstance()
            fm.beginTransaction()
                .add(IdRes.container, fragment)
                .commit()
            // Runs the add at once so that refreshToolbar below finds the fragment in the
            // container and sets its title.
            fm.executePendingTransactions()
            fm.addOnBackStackChangedListener(this)
        }
        refreshToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here pairs with the register call in onCreate, so the bus holds no
        // reference to the destroyed activity.
        EventBus.getDefault().unregister(this)
        if (stepDialog?.isShowing == true) {
            stepDialog?.dismiss()
        }
    }

    /**
     * Each handled type shows an alert whose callback finishes the activity; unlisted types are
     * ignored. Types 223, 224, 225 and 232 only act when a binder is set, while 226 always acts.
     */
    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        when (event.type) {
            223, 224 -> {
                Log.d(
                    "NewEnvelopeActivity",
                    "handleEvents: ACTION_ACTION_OBJECT_DELETED/ACTION_WORKFLOW_STEP_DELETED"
                )
                if (viewModel.hasCurrentBinder()) {
                    BinderActionUtil.showActionCompletedAlert(
                        this,
                        75,
                        null,
                        event.type == 224
                    ) {
                        finish()
                    }
                }
            }

            226 -> {
                Log.d("NewEnvelopeActivity", "handleEvents: ACTION_ACTION_OBJECT_FINISHED")
                BinderActionUtil.showActionFinishedAlert(
                    this,
                    false,
                    75,
                    null
                ) {
                    finish()
                }
            }

            225 -> {
                Log.d("NewEnvelopeActivity", "handleEvents: ACTION_WORKFLOW_STEP_FINISHED")
                if (viewModel.hasCurrentBinder()) {
                    // Keeping this dialog lets a later 232 event skip its own alert while this one
                    // is still on screen.
                    stepDialog = BinderActionUtil.showActionFinishedAlert(
                        this,
                        true,
                        75,
                        null
                    ) {
                        finish()
                    }
                }
            }

            232 -> {
                val dialogShown = stepDialog?.isShowing == true
                Log.d(
                    "NewEnvelopeActivity",
                    "handleEvents: ACTION_FLOW_FINISHED, step finished dialog shown? $stepDialog"
                )
                // Skips the flow alert if the step-finished dialog is showing, so two closing
                // alerts do not stack.
                if (viewModel.hasCurrentBinder() && !dialogShown) {
                    BinderActionUtil.showFlowFinishedAlert(this) {
                        finish()
                    }
                }
            }
            else -> {}
        }
    }

    private fun handleNavigationClick(view: View) {
        // Pops the top back stack entry, or finishes the activity when the stack is empty, which
        // matches the close icon refreshToolbar shows in that case.
        super.onBackPressed()
    }

    private fun getDestBinderId(): String? {
        return intent.getStringExtra("dest_binder_id")
    }

    private fun getEnvelopeId(): String? {
        return intent.getStringExtra("envelope_id")
    }

    private fun getNewStepPosition(): Int {
        return intent.getIntExtra("new_step_position", 100)
    }

    /**
     * Returns null when the extra is absent; onCreate handles null and empty alike.
     */
    private fun getSigners(): ArrayList<RecipientListResponse.Item>? {
        return intent.getParcelableArrayListExtra("signers")
    }

    private fun getTemplateDes(): String? {
        return intent.getStringExtra("template_des")
    }

    private fun getTemplateId(): String? {
        return intent.getStringExtra("template_id")
    }

    private fun getTemplateName(): String? {
        return intent.getStringExtra("template_name")
    }

    /**
     * Also covers pops from the system back button, not only the toolbar.
     */
    override fun onBackStackChanged() {
        refreshToolbar()
    }

    companion object {
        @JvmStatic
        fun createFromAction(
            context: Context, destBinderId: String, action: BinderTransaction
        ) = Intent(context, NewEnvelopeActivity::class.java).apply {
            putExtra("dest_binder_id", destBinderId)
            putExtra("action_type", action.type)
            val binderVO = BinderTransactionVO()
            binderVO.copyFrom(action)
            putExtra("action_obj", Parcels.wrap(binderVO))
        }

        fun createFromStep(
            context: Context,
            destBinderId: String,
            actionType: Int,
            currentStep: WorkflowStep,
            newPosition: Int,
            templateId: String,
            envelopeId: String,
            signers: List<RecipientListResponse.Item>?,
            templateName: String?,
            templateDes: String?
        ) = Intent(context, NewEnvelopeActivity::class.java).apply {
            putExtra("dest_binder_id", destBinderId)
            putExtra("action_type", actionType)

            // The step is copied into a WorkflowStepVO and wrapped, mirroring how initViewModel
            // unwraps current_step.
            val vo = WorkflowStepVO()
            vo.copyFrom(currentStep)
            putExtra("current_step", Parcels.wrap(vo))
            putExtra("new_step_position", newPosition)

            putExtra("template_id", templateId)
            putExtra("envelope_id", envelopeId)
            putExtra("template_name", templateName)
            putExtra("template_des", templateDes)
            // The list must be an ArrayList at runtime, because the cast throws ClassCastException
            // for any other List.
            signers?.let { s -> putExtra("signers", s as ArrayList<RecipientListResponse.Item>) }
        }

        fun createFromTemplate(
            context: Context,
            templateId: String,
            envelopeId: String,
            destBinderId: String?,
            signers: List<RecipientListResponse.Item>?,
            templateName: String?,
            templateDes: String?
        ) = Intent(context, NewEnvelopeActivity::class.java).apply {
            // Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK,
            // because there is no calling task to join.
            if (context is Application) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            putExtra("template_id", templateId)
            putExtra("envelope_id", envelopeId)
            putExtra("template_name", templateName)
            putExtra("template_des", templateDes)
            // A null destination leaves the extra absent, so getDestBinderId returns null and
            // EnvelopeFragment is never chosen, since this factory sets no action object.
            destBinderId?.let { putExtra("dest_binder_id", it) }
            signers?.let { s -> putExtra("signers", s as ArrayList<RecipientListResponse.Item>) }
        }
    }
}
