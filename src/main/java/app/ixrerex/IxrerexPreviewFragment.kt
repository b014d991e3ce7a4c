/*
 * Drives the integration screen backed by an activity-scoped IntegrationViewModel. Most actions
 * submit through the base fragment, but a type-78 action whose subType is not "Ixrerex" saves its
 * inputs, rebuilds its steps and opens an ActionPreviewFragment here. The same case gets an edit
 * banner built from the current binder. After the view is created, the view model is handed to an
 * InputListFragment and a restored preview found by tag, so these screens share one state.
 */
package app.ixrerex

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.feed.message.ActionFactories
import app.feed.message.ActivityTextFactory
import app.feed.message.IconKind
import app.model.BinderTransaction
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.AndroidUtils

class IxrerexPreviewFragment : BaseActionFragment<IntegrationViewModel>() {
    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            val fragment = IxrerexPreviewFragment()
            val args = Bundle()
            // A null id becomes an empty string, so the argument is always set.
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
        return if (viewModel.sourceObject != null || viewModel.hasCurrentBinder()) {
            // Unlike the new-title branch, the edit label is built with the current binder
            // attached through withTransaction.
            ActionFactories.forType(viewModel.actionConfig.type).createTypeInfo(requireContext(), viewModel.actionConfig.subType).withTransaction(viewModel.currentBinder).getEditLabel()
        } else {
            ActionFactories.forType(viewModel.actionConfig.type).createTypeInfo(requireContext(), viewModel.actionConfig.subType).getNewTitle()
        }
    }

    override fun getRequestFrom(): String {
        return "NEW_INTEGRATION"
    }

    override fun createViewModel(): IntegrationViewModel {
        return ViewModelProvider(requireActivity()).get(IntegrationViewModel::class.java)
    }

    override fun isAddFileAllowed(): Boolean {
        // Only an exact "Ixrerex" subType allows files, so type-78 actions with another subType
        // cannot add them.
        return viewModel.actionConfig.subType == "Ixrerex"
    }

    override fun submitAction() {
        // Submission goes through the base class unless the type is 78 and the view token is not
        // "Ixrerex"; in that case the preview is built here.
        if (viewModel.actionConfig.type != 78 || viewModel.actionConfig.subType == "Ixrerex") {
            super.submitAction()
        } else {
            // The preview opens only after focus is dropped, the keyboard hidden, inputs saved and
            // steps rebuilt, and only if no file is still unfinished.
            contentView?.clearFocus()
            AndroidUtils.hideSoftKeyboard2(requireContext(), nameInput)
            saveInputs()
            viewModel.prepareActionView()
            if (viewModel.hasUnfinishedFiles()) {
                showUnfinishedFilesAlert()
            } else {
                // The preview is added over the container and pushed on the back stack, so back
                // returns here; its tag is the one onViewCreated looks up.
                parentFragmentManager.beginTransaction().add(R.id.fragment_container, ActionPreviewFragment.newInstance(viewModel), "ActionPreviewFragment").addToBackStack(null).commit()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing input list, or a fragment of another class, is left untouched.
        val fragment = parentFragmentManager.findFragmentByTag(InputListFragment.Companion.logTag)
        if (fragment is InputListFragment) {
            fragment.viewModel = viewModel
        }
        // So is a preview restored on top of this screen, which keeps no view model of its own.
        val preview = parentFragmentManager.findFragmentByTag("ActionPreviewFragment")
        if (preview is ActionPreviewFragment) {
            preview.viewModel = viewModel
        }
        // The edit banner appears only for a type-78 action whose token is not "Ixrerex" and that is
        // editing an existing binder.
        if (viewModel.actionConfig.type == 78 && viewModel.actionConfig.subType != "Ixrerex" && viewModel.hasCurrentBinder() && viewModel.currentBinder != null) {
            ActivityTextFactory.loadLogo(requireContext(), viewModel.currentBinder as BinderTransaction, typeIcon, IconKind.ACTION_ICON)
            view.findViewById<ConstraintLayout>(R.id.edit_message_layout).setVisibility(View.VISIBLE)
            val selectedItem = view.findViewById<TextView>(R.id.tv_action_edit_msg)
            val type = (viewModel.currentBinder as BinderTransaction).type
            val text = ActionFactories.forType(type).createTypeInfo(requireContext(), (viewModel.currentBinder as BinderTransaction).subType).withTransaction(viewModel.currentBinder).getTypeName()
            selectedItem.text = getString(R.string.edit_action_message, text, text)
        }
    }
}
