/*
 * Shows a single form inside a hosted FormFragment, with the toolbar set up for one of four view
 * types: template preview, form preview, form filling or response. FormActivity.newIntent packs
 * the form, an optional workflow step and the options into intent extras, which the private
 * getters read back. onCreate turns them into FormViewModel state and picks the toolbar set-up
 * from the view type. The toolbar actions then call the view model and fragment: refresh, share as
 * PDF with a retry dialog, or "use" the template through NewActionActivity. While the activity is
 * alive it listens on EventBus and may finish after a confirmation dialog.
 */
package com.belrazo.binder.ui.form

import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.ui.base.BaseFragmentHostActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.meetings.model.BusEvent
import app.model.BinderTransaction
import app.model.Board
import app.model.WorkflowStep
import org.parceler.Parcels
import com.talmelor.pestdaily.R
import share.DoneListener
import share.FileShareTask
import app.util4.ActorNameUtils
import app.util4.ChatPermissions
import app.util4.BinderActionUtil

class FormActivity : BaseFragmentHostActivity(), DoneListener {

    /**
     * Assigned in onCreate, so the menu handlers and bus callbacks that read it rely on onCreate
     * having run.
     */
    private lateinit var viewModel: FormViewModel
    private var formFragment: Fragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_form)
        // Paired with the unregister in onDestroy; without it the bus would keep a reference to
        // the finished activity.
        EventBus.getDefault().register(this)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        // After recreation the fragment manager has already restored the fragment, so a new one is
        // added only when none exists; otherwise two would stack in the container.
        var fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment == null) {
            fragment = FormFragment.create()
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
        }
        // Kept so performRefresh can reach the fragment's web view.
        formFragment = fragment

        //get view model
        viewModel = ViewModelProvider(this)[FormViewModel::class.java]
        //init from vo
        val formVO = Parcels.unwrap<Any>(actionObject) as BinderTransactionVO?
        formVO?.let {
            // If the intent carries no form, initForm is skipped and later reads of viewModel.getForm()
            // depend on the view model's own default.
            viewModel.initForm(formVO.toBinderTransaction())
        }
        //init view type
        viewModel.setViewType(viewType)
        // The view type has to be stored before getViewType() is read by the when below.
        viewModel.setTemplatePreview(isInFlowTemplate)

        when (viewModel.getViewType()) {
            FormViewType.TEMPLATE_PREVIEW -> initTemplatePreview(toolbar)
            // Form preview shows the share item; form filling hides it by passing canEdit = false.
            FormViewType.FORM_PREVIEW -> initFormView(toolbar, R.string.form_preview, canEdit = true)
            FormViewType.FORM_FILLING -> {
                initFormView(toolbar, R.string.finish_form, canEdit = false)
            }

            FormViewType.RESPONSE -> {
                // Download permission is checked against a Board built from the form's displayId,
                // and it decides whether share is visible in the response view.
                val permissions = ChatPermissions(Board(viewModel.getForm().displayId), false)
                val title = R.string.form_response
                var subtitle = ""
                // The subtitle names only the first step's assignee, and stays empty when the form
                // has no steps. Example: a host named Ann gives "Ann " plus the host_marked text,
                // formatted into form_completed_by.
                if (viewModel.getForm().fetchSteps().isNotEmpty()) {
                    val participant = viewModel.getForm().fetchSteps()[0].assignee
                    val displayName = ActorNameUtils.getUserDisplayName(participant)
                    subtitle = getString(
                            R.string.form_completed_by,
                            if (participant.isHost)
                                displayName + " " + getString(R.string.host_marked) else displayName
                    )
                }
                initFormView(
                        toolbar, title, subtitle,
                        permissions.canDownload()
                )

            }
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()

    }

    /**
     * Compared with == (equals), so each branch reacts only to events about this activity's own
     * form or step. Other instances of the screen ignore them.
     */
    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // Unlisted event types fall through to the empty else and are ignored.
        when (event.type) {
            213 -> {
                Log.d("FormActivity", "onSubscribeEvent: ACTION_EVENT_CLOSE_CONTENT_LIBRARY")
                finish()
            }

            227 -> {
                val form = event.data as BinderTransaction
                if (form == viewModel.getForm()) {
                    // Once the user confirms, BusEvent(222) is posted before finish(); this
                    // activity does not handle that type itself.
                    BinderActionUtil.showLeaveFlowAlert(this) {
                        EventBus.getDefault().post(BusEvent(222))
                        finish()
                    }

                }
            }

            223 -> {
                val form = event.data as BinderTransaction
                if (form == viewModel.getForm()) {
                    BinderActionUtil.showRemoveStepAlert(this, R.string.form) {
                        EventBus.getDefault().post(BusEvent(222))
                        finish()
                    }

                }
            }

            224 -> {
                val step = event.data as WorkflowStep
                // This branch matches against the form's workflow step rather than the form
                // itself.
                if (step == viewModel.getForm().workflowStep) {
                    BinderActionUtil.showCancelAlert(this) {
                        EventBus.getDefault().post(BusEvent(222))
                        finish()
                    }

                }
            }

            else -> {

            }
        }
    }

    /**
     * The activity is handed to FileShareTask as its DoneListener, and the result is not acted on
     * here.
     */
    override fun onDone(result: Boolean) {

    }

    /**
     * The Use item's action view is replaced by a MenuButton, so clicks reach performUse through
     * the button, not through a menu item listener.
     */
    private fun initTemplatePreview(toolbar: MaterialToolbar) {
        Log.d("FormActivity", "initTemplatePreview: ")
        toolbar.title = getString(R.string.form_preview)
        toolbar.subtitle = ""
        menuInflater.inflate(R.menu.menu_template_preview, toolbar.menu)
        val useMenu = toolbar.menu.findItem(R.id.action_use)
        val useBtn = MenuButton(this)
        val title = getString(R.string.Use)
        useBtn.setText(title)
        useBtn.setOnClickListener { performUse() }
        useMenu.actionView = useBtn
        toolbar.setNavigationIcon(R.drawable.ic_navigation)
    }

    /**
     * Returns true for refresh and share and false for any other item, which leaves unknown items
     * unhandled.
     */
    private fun initFormView(
            toolbar: MaterialToolbar,
            titleId: Int,
            subTitle: String = "",
            canEdit: Boolean = true
    ) {
        Log.d("FormActivity", "initFormView: ")
        toolbar.title = getString(titleId)
        toolbar.subtitle = subTitle
        menuInflater.inflate(R.menu.menu_form, toolbar.menu)
        val shareMenu = toolbar.menu.findItem(R.id.action_share)
        shareMenu.isVisible = canEdit
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_refresh -> {
                    performRefresh()
                }

                R.id.action_share -> {
                    performShare()
                }

                else -> {
                    Log.d("FormActivity", "initFormView: unknown menu!")
                    return@setOnMenuItemClickListener false
                }
            }
            true
        }
    }

    /**
     * The is-check covers both a null field and a fragment of another type; in those cases the
     * refresh does nothing.
     */
    private fun performRefresh() {
        Log.d("FormActivity", "performRefresh: ")
        if (formFragment is FormFragment) {
            (formFragment as FormFragment).reloadWebView()
        }
    }

    private fun performShare() {
        Log.d("FormActivity", "performShare: ")
        // The first lambda gets the resource to share and starts FileShareTask; the trailing
        // lambda handles failure with a code and message.
        viewModel.shareAsPdf({ rsc ->
            FileShareTask(this@FormActivity, rsc, false, this@FormActivity).execute(null)
        }) { resultCode: Int, resultMsg: String? ->
            if (isFinishing) {
                // No dialog is built once the activity is finishing, since showing one on a
                // closing window can fail.
                return@shareAsPdf
            }

            val builder = MaterialAlertDialogBuilder(this@FormActivity)
            // 3000: the file is too large to share
            if (resultCode == 3000) {
                // Every code other than 3000 gets the generic failure text.
                builder.setTitle(R.string.max_file_size_error)
                        .setMessage(R.string.max_file_size_message)
            } else {
                builder.setTitle(R.string.failed_share).setMessage(R.string.failed_share_message)
            }
            // Okay only dismisses the dialog, while Retry calls performShare again and starts a
            // fresh attempt.
            builder.setNegativeButton(R.string.okay, null)
                    .setPositiveButton(R.string.retry) { dialog: DialogInterface?, which: Int ->
                        performShare()
                    }
                    .show()
        }
    }

    private fun performUse() {
        Log.d("FormActivity", "performUse: ")
        // A step extra exists only when newIntent got a currentStep, so its presence picks the
        // flow path over the regular conversation path.
        if (currentStep != null) {
            Log.d("FormActivity", "performUse: add step to flow conversation.")
            val stepVO = Parcels.unwrap<Any>(currentStep) as WorkflowStepVO?
            stepVO?.let {
                val step = it.toWorkflowStep()
                startActivity(
                        NewActionActivity.createTransactionTemplateIntent(
                                this@FormActivity, step.objectId,
                                viewModel.getForm().type, step, viewModel.getForm(), getStepPosition()
                        )
                )
            }
        } else {
            Log.d("FormActivity", "performUse: add to regular conversation.")
            // TextUtils.isEmpty treats null and "" alike, so the !! below cannot throw. With no
            // destination binder the tap does nothing.
            if (!TextUtils.isEmpty(destBinderId)) {
                startActivity(
                        NewActionActivity.createTransactionTemplateActionIntent(
                                this@FormActivity,
                                destBinderId!!,
                                viewModel.getForm()
                        )
                )
            }
        }
    }

    companion object {

        /**
         * The extra keys written here must match the ones read by the private getters below.
         * Omitting the step leaves current_step absent, which sends performUse down the regular
         * path.
         */
        fun newIntent(
                context: Context,
                viewType: FormViewType,
                destBinderId: String = "",
                form: BinderTransaction,
                currentStep: WorkflowStep? = null,
                inFlowTemplate: Boolean = false,
                newPosition: Int = 100
        ): Intent {
            val intent = Intent(context, FormActivity::class.java)
            // Starting an activity from an Application context, which is not an Activity, needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // FormViewType goes in as a Serializable and comes back through getSerializableExtra.
            intent.putExtra("view_type", viewType)
            intent.putExtra("dest_binder_id", destBinderId)
            val formVO = BinderTransactionVO()
            formVO.copyFrom(form)
            // The form is copied into a BinderTransactionVO and wrapped with Parceler, because the
            // model type itself is not put in the intent.
            intent.putExtra("action_obj", Parcels.wrap(formVO))
            intent.putExtra("in_flow_template", inFlowTemplate)
            currentStep?.let {
                val stepVO = WorkflowStepVO()
                stepVO.copyFrom(it)
                intent.putExtra("current_step", Parcels.wrap(stepVO))
            }
            // Always written, so the fallback of 100 in getStepPosition applies only to intents
            // not built here.
            intent.putExtra("step_position", newPosition)
            return intent
        }
    }

    private fun getStepPosition(): Int {
        return intent.getIntExtra("step_position", 100)
    }

    /**
     * Null when the extra is missing; newIntent always writes at least an empty string.
     */
    private val destBinderId: String?
        get() {
            return intent.getStringExtra("dest_binder_id")
        }

    private val isInFlowTemplate: Boolean
        get() {
            return intent.getBooleanExtra("in_flow_template", false)
        }

    private val viewType: FormViewType
        get() {
            // The non-null cast requires view_type to be present, so launching without newIntent
            // would throw here.
            return intent.getSerializableExtra("view_type") as FormViewType
        }

    private val actionObject: Parcelable?
        get() {
            // From API 33 the typed getParcelableExtra overload is used, and the untyped one
            // before it. Both give null when the extra is absent.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra("action_obj", Parcelable::class.java)
            else
                intent.getParcelableExtra("action_obj") as? Parcelable
        }

    private val currentStep: Parcelable?
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra("current_step", Parcelable::class.java)
            else
                intent.getParcelableExtra("current_step") as? Parcelable
        }


}
