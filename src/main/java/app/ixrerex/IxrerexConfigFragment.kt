/*
 * Drives the configuration screen for the action whose type and subType are set up by
 * IxrerexViewModel, on top of the base action fragment with a fixed icon and request source. The
 * view model comes from the activity, and once the view exists it is handed to any
 * WorkflowSettingsFragment found by tag, so both screens edit one state.
 */
package app.ixrerex

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.feed.message.ActionFactories
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.action.BaseActionFragment

class IxrerexConfigFragment : BaseActionFragment<IxrerexViewModel>() {
    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            val fragment = IxrerexConfigFragment()
            val args = Bundle()
            // A null binder id is stored as an empty string, so the argument is always present.
            args.putString("dest_binder_id", destBinderId ?: "")
            args.putString("REQUEST_FROM", "NEW_INTEGRATION")
            fragment.arguments = args
            return fragment
        }
    }

    override fun getIconRes(): Int {
        return R.drawable.integration_ixrerex
    }

    override fun getTitle(): String {
        // Any source object or current binder makes this an edit, so it shows the edit label
        // instead of the new-action title.
        return if (viewModel.sourceObject != null || viewModel.hasCurrentBinder()) {
            ActionFactories.forType(viewModel.actionConfig.type).createTypeInfo(requireContext(), viewModel.actionConfig.subType).getEditLabel()
        } else {
            ActionFactories.forType(viewModel.actionConfig.type).createTypeInfo(requireContext(), viewModel.actionConfig.subType).getNewTitle()
        }
    }

    override fun getRequestFrom(): String {
        return "NEW_INTEGRATION"
    }

    override fun createViewModel(): IxrerexViewModel {
        // The model is scoped to the activity, so the settings fragment and the preview share one
        // IxrerexViewModel.
        return ViewModelProvider(requireActivity()).get(IxrerexViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing fragment or one of another class is left alone.
        val fragment = parentFragmentManager.findFragmentByTag(WorkflowSettingsFragment.Companion.tag)
        if (fragment is WorkflowSettingsFragment) {
            fragment.viewModel = viewModel
        }
    }
}
