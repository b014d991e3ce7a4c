/*
 * Hosts the flow that creates or edits an e-sign request in one container. onCreate copies launch
 * extras into an activity-scoped ESignViewModel and adds the first fragment: SelectSignerFragment
 * when fromType is 1, otherwise NewESignFragment. Toolbar icon and title follow the back stack
 * through refreshToolbar. Back presses save NewESignFragment input into the view model and,
 * depending on fromType and stack depth, either close the activity with notifications or set an
 * AnnotationState mode. The activity is registered with EventBus from onCreate to onDestroy, and
 * in action mode completion events 223 and 224 show an alert before it finishes and notifies.
 */
package com.belrazo.binder.ui.pageview.sign

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.annotation.AnnotationState
import app.ui.base.BaseFragmentHostActivity
import app.ui.base.BaseViewFragment
import app.meetings.model.BusEvent
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.util.Log
import esign.ESignPreviewDetailFragment
import esign.ESignViewModel
import esign.NewESignFragment
import esign.SelectSignerFragment
import app.model.Board
import app.model.SignDocument
import app.model.SignatureFile
import app.model.WorkflowStep
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels
import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.util4.BinderActionUtil

class CreateSignActivity : BaseFragmentHostActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var viewModel : ESignViewModel
    /**
     * Read from "arg_from" and defaulting to 1. Only the values 0, 1 and 2 are compared anywhere;
     * any other value behaves like 1.
     */
    private var fromType = 1
    private lateinit var toolbar : Toolbar

    /**
     * Posts event 213 with this activity as its source, broadcasts the close action and finishes.
     * Unlike close(), it posts regardless of flow mode.
     */
    private fun finishAndNotify() {
        EventBus.getDefault().post(BusEvent(this, 213))
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("action_close_page_from_content_library"))
        this.finish()
    }

    private fun close() {
        if (!this.viewModel.isFlowMode) {
            EventBus.getDefault().post(BusEvent(null, 213))
        }
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("action_close_page_from_content_library"))
        this.finish()
    }

    /**
     * Example: with fromType 1 and an empty back stack the icon is close. After one fragment is
     * pushed the count is 1, so it becomes back. With fromType 0 or 2 it is always back.
     */
    private fun refreshToolbar() {
        val count = supportFragmentManager.backStackEntryCount
        Log.d("CreateSignActivity", "refreshToolbar: count=$count")
        if (this.fromType != 0 && this.fromType != 2 && count <= 0) {
            this.toolbar.setNavigationIcon(DrawableResources.ic_close)
            this.toolbar.setNavigationContentDescription(this.getString(StringRes.close))
        } else {
            this.toolbar.setNavigationIcon(DrawableResources.ic_back)
            this.toolbar.setNavigationContentDescription(this.getString(StringRes.back))
        }

        // The title is chosen by the fragment now in the container. Any other fragment type leaves
        // the previous title in place.
        val current = supportFragmentManager.findFragmentById(IdRes.container)
        Log.d("CreateSignActivity", "refreshToolbar: current=$current")
        if (current is NewESignFragment) {
            this.toolbar.title=this.getString(if (viewModel.isActionMode) StringRes.esign_action_title else StringRes.esign_title)
        } else {
            if (current is SelectSignerFragment) {
                this.toolbar.title=this.getString(StringRes.select_signers)
            } else if (current is ESignPreviewDetailFragment) {
                val title: String?
                if (this.viewModel.isFlowMode) {
                    title = this.getString(StringRes.esign_flow_preview_title)
                } else if (this.viewModel.isActionMode) {
                    title = this.getString(StringRes.esign_action_preview_title)
                } else {
                    title = this.getString(StringRes.esign_preview_title)
                }
                this.toolbar.title= title
            }
        }

    }

    override fun onBackPressed() {
        val current = supportFragmentManager.findFragmentById(IdRes.container)
        if (current is NewESignFragment) {
            current.saveInputs()
            // viewModel is assigned in onCreate before any back press can arrive.
            this.viewModel.commitChanges()
        }

        // Trace: fromType 1 with count 0 runs close(). fromType 2 with count 0 sets mode 4.
        // fromType 0 sets mode 1 at any depth. fromType 1 or 2 with entries on the stack changes
        // nothing here. super.onBackPressed runs in every case.
        val count = supportFragmentManager.backStackEntryCount
        if (fromType != 0 && count <= 0) {
            if (fromType != 2 && count <= 0) {
                close()
            } else {
                AnnotationState.getInstance().setMode(4)
            }
        } else if (fromType == 0) {
            AnnotationState.getInstance().setMode(1)
        }
        super.onBackPressed()
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_create_sign)
        if (intent != null) {
            fromType = intent.getIntExtra("arg_from", 1)
        }
        // ViewModelProvider(this) ties the ESignViewModel to this activity, so the fields set
        // below survive configuration changes.
        viewModel = ViewModelProvider(this).get(ESignViewModel::class.java)
        // Required for onSubscribeEvent to receive events. It is paired with the unregister call
        // in onDestroy.
        EventBus.getDefault().register(this)
        var toolBar = findViewById<Toolbar>(IdRes.toolbar)
        this.toolbar = toolBar
        super.setSupportActionBar(toolBar)
        var actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
        }
        toolBar.setNavigationOnClickListener { view -> onNavigationClick(view) }
        // On recreation the FragmentManager restores the fragments itself, so none is added here.
        // This block also does not run then, which leaves the back-stack listener unregistered.
        if (savedInstanceState == null) {
            var fragment: BaseViewFragment
            // A workflow is set only when the skip binder id is present. A bound step additionally
            // needs the skip step id, and flowEnabled copies that step's parallel-with-previous
            // flag.
            val skipBinderId = intent.getStringExtra("work_flow_binder_id_for_skip_sequential_order")
            if (skipBinderId != null) {
                val board = Board(skipBinderId)
                viewModel.currentWorkflow = board.lastWorkflow
                val skipStepId = intent.getStringExtra("work_flow_step_id_for_skip_sequential_order")
                if (skipStepId != null) {
                    viewModel.boundStep = WorkflowStep(skipBinderId, skipStepId)
                    val boundStep = viewModel.boundStep
                    viewModel.flowEnabled = boundStep!!.isParallelWithPrev
                }
            }

            val binderId= intent.getStringExtra("edit_org_binder_id")
            val sigId = intent.getStringExtra("edit_org_signature_id")
            // Both ids are needed before an existing signature is set as the current binder.
            if (binderId != null && sigId != null) {
                val editDocument = SignatureFile()
                editDocument.setBinderId(binderId)
                editDocument.setId(sigId)
                viewModel.currentBinder = editDocument
            }

            var isEditing = intent.getBooleanExtra("e_sign_is_edit", false)
            viewModel.isActionMode = isEditing
            val extras = intent.extras
            val parcelable: Parcelable?
            if (extras != null) {
                // API 33 added the typed getParcelable overload. Older versions use the untyped
                // one.
                if (Build.VERSION.SDK_INT >= 33) {
                    parcelable = extras.getParcelable("WorkflowStepVO", Parcelable::class.java)
                } else {
                    parcelable = extras.getParcelable("WorkflowStepVO")
                }
            } else {
                parcelable = null
            }

            val stepVO: WorkflowStepVO? = Parcels.unwrap(parcelable)
            // A step VO switches to flow mode and seeds the step, its title as the action title,
            // and the insert position, which defaults to 100 when absent.
            if (stepVO != null) {
                viewModel.isFlowMode = true
                viewModel.selectedStep = stepVO.toWorkflowStep()
                val selectedStep = viewModel.selectedStep
                var stepTitle: String? = null
                if (selectedStep != null) {
                    stepTitle = selectedStep.title
                } else {
                    stepTitle = null
                }

                viewModel.actionTitle = stepTitle
                viewModel.newStepPosition = intent.getIntExtra("step_position", 100)
                viewModel.onBinderLoadSuccess()
            }

            var stepBinderId = intent.getStringExtra("workflow_binder_id")
            // TextUtils.isEmpty treats null and "" alike. A workflow binder id takes precedence
            // over edit mode when both are given.
            if (!TextUtils.isEmpty(stepBinderId)) {
                viewModel.stepBinderId = stepBinderId
                viewModel.stepId = intent.getStringExtra("workflow_step_id")
                var mockDocument = SignatureFile()
                mockDocument.setBinderId(stepBinderId)
                mockDocument.setId(intent.getStringExtra("mock_signature_id"))
                viewModel.attachSignatureFile(mockDocument)
            } else if (isEditing) {
                var editSignature = SignatureFile()
                editSignature.setBinderId(intent.getStringExtra("edit_org_binder_id"))
                editSignature.setId(intent.getStringExtra("edit_org_signature_id"))
                viewModel.attachSignatureFile(editSignature)
            }

            // fromType 1 is the template path, which starts at signer selection. Every other value
            // builds a SignatureFile from the destination ids, copies its name, description and
            // due date into the action config, and opens NewESignFragment.
            if (fromType == 1) {
                fragment = SelectSignerFragment.newInstance(intent?.extras)
                viewModel.isSaveAsTemplate = true
                viewModel.templateObjectId = intent.getStringExtra("extra_args_content_library_orginal_binder_id")
                viewModel.templateId = intent.getStringExtra("extra_args_content_library_esign_file_id")
            } else {
                var dstId = intent?.getStringExtra("extra_args_content_library_esign_file_id")
                var boardId = intent?.getStringExtra("extra_args_content_library_dst_binder_id")
                var document = SignatureFile()
                document.setId(dstId)
                document.setBinderId(boardId)
                viewModel.actionConfig.title = document.name
                viewModel.actionConfig.description = document.description
                viewModel.actionConfig.expirationDate = document.dueDate
                viewModel.signatureFile = document
                viewModel.targetBinder = Board(boardId)
                fragment = NewESignFragment.newInstance(boardId)
            }

            supportFragmentManager.beginTransaction().add(IdRes.container, fragment).commit()
            // Runs the commit immediately, so that findFragmentById in refreshToolbar finds the
            // fragment just added and sets its title.
            supportFragmentManager.executePendingTransactions()
            this.refreshToolbar()
            // Registered after the first refresh. From then on each back-stack change refreshes
            // the toolbar.
            supportFragmentManager.addOnBackStackChangedListener(this)
        }
    }

    protected override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // Task results are acted on only in action mode. Codes 223 and 224 pass through
        // BinderActionUtil before the activity finishes and notifies.
        if (!this@CreateSignActivity.viewModel.isActionMode) {
            return
        }

        val code = event.type
        // The alert's callback finishes the activity through finishAndNotify. Other event codes
        // are ignored.
        if (code == 223 || code == 224) {
            BinderActionUtil.showActionCompletedAlert(this, 210, null) { finishAndNotify() }
        }
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    override fun onBackStackChanged() {
        this.refreshToolbar()
    }

    companion object IntentFactory {
        /**
         * The optional bundle is merged last, so any of its keys that match the ones written above
         * replace them, including arg_from.
         */
        @JvmStatic
        fun createIntent(isFrom: Int, context: Context,
                                                        realBinderId: String,
                                                        signatureFileId: String,
                                                        bundle: Bundle?): Intent {
            val intent = Intent(context, CreateSignActivity::class.java)
            intent.putExtra("arg_from", isFrom)
            intent.putExtra("extra_args_content_library_dst_binder_id", realBinderId)
            intent.putExtra("extra_args_content_library_esign_file_id", signatureFileId)
            if (bundle != null) {
                intent.putExtras(bundle)
            }

            return intent
        }

        @JvmStatic
        fun createTemplateIntent(context: Context, templateBinderId: String,
                                                                realBinderId: String,
                                                                templateFileId: String,
                                                                args: Bundle): Intent {
            val intent = Intent(context, CreateSignActivity::class.java)
            intent.putExtra("extra_args_content_library_orginal_binder_id", templateBinderId)
            intent.putExtra("extra_args_content_library_dst_binder_id", realBinderId)
            intent.putExtra("extra_args_content_library_esign_file_id", templateFileId)
            intent.putExtras(args)
            return intent
        }
    }
}
