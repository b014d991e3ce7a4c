/*
 * Shows the extra options page for an action, driven by the ActionViewModel that
 * Factory.newInstance assigns before the view exists. onViewCreated reads the current workflow and
 * the bound or selected step to decide whether the skip-sequential switch is shown and enabled. It
 * then wires each switch to write straight back into a view model flag. The second switch's labels
 * and target flag depend on the concrete view model type: forceReading for
 * AcknowledgementViewModel, singleStepValue for FileRequestViewModel, hidden otherwise.
 */
package acknowledge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.filerequest.FileRequestViewModel
import app.ui.base.BaseViewFragment
import app.util4.WorkflowUtil
import com.google.android.material.materialswitch.MaterialSwitch
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.util.Log
import app.model.WorkflowStep as Step
import app.model.Workflow
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes

open class AdditionalOptionsFragment : BaseViewFragment() {

    /**
     * Must be assigned before onViewCreated runs, or the lateinit read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: ActionViewModel<*>

    /**
     * The attachment-review switch; both view-model branches of onViewCreated reuse it with
     * different meanings.
     */
    private lateinit var mSwitch: MaterialSwitch

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_additional_options, container, false)
    }

    /**
     * Whether the skip-sequential switch has to stay disabled for a new step: true when the workflow
     * has no first step, when the selected editable step comes before the first step, or when the
     * selected step is not after the first step and the new step position is 200.
     */
    private fun isSelectedStepBeforeFirstStep(): Boolean {
        var ret = true
        val workflow: Workflow? = viewModel.currentWorkflow
        // onViewCreated calls this only after seeing a non-null currentWorkflow, and the !! relies
        // on that.
        val firstStep: Step? = WorkflowUtil.getFirstStep(workflow!!)
        if (firstStep != null) {
            val step = viewModel.selectedStep!!
            // Example with first step order 3: an editable selected step at order 2 gives true; a
            // non-editable step at order 3 with newStepPosition 200 gives true; the same step with
            // newStepPosition 5 gives false. The !! throws if selectedStep is null.
            if (WorkflowUtil.allowUserToEditStep(step) && viewModel.selectedStep!!.orderNumber < firstStep.orderNumber
            ) {
                ret = true
            } else if (viewModel.selectedStep!!.orderNumber <= firstStep.orderNumber
                && viewModel.newStepPosition == 200
            ) {
                ret = true
            } else {
                ret = false
            }
        }
        return ret
    }

    /**
     * Whether the bound step is the first step of the current workflow.
     */
    private fun isBoundToFirstStep(): Boolean {
        var ret = false
        val workflow: Workflow? = viewModel.currentWorkflow
        val firstStep: Step? = WorkflowUtil.getFirstStep(workflow!!)
        // A null boundStep never equals a first step, so this is false when nothing is bound.
        if (firstStep != null && firstStep.equals(viewModel.boundStep)) {
            ret = true
        }
        return ret
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes items already added to the menu, so none show while this fragment is displayed.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Requested before the view is set up so that onCreateOptionsMenu is called and the menu
        // cleared.
        super.setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        val flowGroup = view.findViewById<View>(IdRes.cl_skip_sequential)
        val skipSequentialSwitch = view.findViewById<MaterialSwitch>(IdRes.ms_skip_sequential)
        mSwitch = view.findViewById(IdRes.require_attachment_review_switch)

        val workflow: Workflow? = viewModel.currentWorkflow
        // A missing or parallel workflow hides the whole skip-sequential group.
        if (workflow == null || workflow.isProcessInParallel) {
            flowGroup.visibility = View.GONE
        } else {
            flowGroup.visibility = View.VISIBLE
            val isEnabled: Boolean
            // Example: an unbound step defers to the first-step check; a step bound to the first
            // step is always disabled; otherwise a bound status of 5 enables the switch and 10
            // disables it.
            if (viewModel.boundStep == null) {
                isEnabled = !this.isSelectedStepBeforeFirstStep()
            } else if (this.isBoundToFirstStep()) {
                isEnabled = false
            } else {
                isEnabled = viewModel.boundStep!!.status < 10
            }
            skipSequentialSwitch.isEnabled = isEnabled
            // A null flowEnabled counts as unchecked.
            skipSequentialSwitch.isChecked = viewModel.flowEnabled == true
        }
        // The listener is attached after isChecked is set, so the initial state is not written
        // back as a change.
        skipSequentialSwitch.setOnCheckedChangeListener { _, isChecked: Boolean ->
            viewModel.flowEnabled = isChecked
        }

        val attachmentReviewGroup = view.findViewById<View>(IdRes.cl_require_attachment_review)
        val labelView = view.findViewById<TextView>(IdRes.tv_additional_option_title)
        val summaryView = view.findViewById<TextView>(IdRes.tv_additional_option_summary)
        // viewModel is a mutable property, so Kotlin cannot smart-cast it and each use below casts
        // explicitly.
        if (viewModel is AcknowledgementViewModel) {
            attachmentReviewGroup.visibility = View.VISIBLE
            labelView.setText(StringRes.ack_additional_option_title)
            summaryView.setText(StringRes.ack_additional_option_summary)

            val hasUploadedFiles = viewModel.hasPendingUploads()
            Log.d("AdditionalOptions", "onViewCreated: hasUploadedFiles=$hasUploadedFiles")
            // Without pending uploads the switch is disabled and forceReading is forced to false,
            // so an earlier true does not remain.
            mSwitch.isEnabled = hasUploadedFiles
            if (!hasUploadedFiles) {
                Log.d("AdditionalOptions", "onViewCreated: no attachments, reset force reading flag.")
                (viewModel as AcknowledgementViewModel).forceReading = false
            }
            mSwitch.isChecked = (viewModel as AcknowledgementViewModel).forceReading
            mSwitch.setOnCheckedChangeListener { _, isChecked: Boolean ->
                (viewModel as AcknowledgementViewModel).forceReading = isChecked
            }
        } else if (viewModel is FileRequestViewModel) {
            attachmentReviewGroup.visibility = View.VISIBLE
            labelView.setText(StringRes.file_request_additional_option_title)
            summaryView.setText(StringRes.file_request_additional_option_summary)
            mSwitch.isChecked = (viewModel as FileRequestViewModel).singleStep
            mSwitch.setOnCheckedChangeListener { _, isChecked: Boolean ->
                (viewModel as FileRequestViewModel).singleStepValue = isChecked
            }
        } else {
            // Here mSwitch keeps no listener and no assigned state.
            attachmentReviewGroup.visibility = View.GONE
        }
    }

    companion object Factory {
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            return AdditionalOptionsFragment().apply {
                // The view model is handed over by property assignment, not through the fragment
                // arguments bundle.
                this.viewModel = viewModel
            }
        }
    }
}
