/*
 * Screen for entering the details of a new acknowledgement action. It works on an activity-scoped
 * AcknowledgementViewModel, which it also hands to the assignee screens, so all of them edit the
 * same action. Submitting saves the inputs and stops if any file is unfinished. Otherwise it
 * pushes ActionAssigneesFragment into the action container.
 */
package acknowledge

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.ActionAssigneesFragment
import com.belrazo.binder.ui.action.ActionMembersFragment
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.AndroidUtils
import app.res.DrawableResources
import app.res.IdRes
import app.res.StringRes

class NewAcknowledgementFragment : BaseActionFragment<AcknowledgementViewModel>() {

    companion object Factory {
        private const val ARG_DEST_BINDER_ID = "dest_binder_id"

        /**
         * A null destination binder id is stored as an empty string. REQUEST_FROM gets the same
         * value that getRequestFrom returns, so checks on the arguments and the override agree.
         */
        fun newInstance(destBinderId: String?): Fragment = NewAcknowledgementFragment().apply {
            val args = Bundle()
            args.putString(ARG_DEST_BINDER_ID, destBinderId ?: "")
            args.putString("REQUEST_FROM", "NEW_ACKNOWLEDGEMENT")
            this@apply.arguments = args
        }
    }

    override fun getRequestFrom(): String = "NEW_ACKNOWLEDGEMENT"

    override fun submitAction() {
        // forceReading is cleared only when no upload is pending; while uploads are pending its
        // current value stays.
        if (!viewModel.hasPendingUploads()) {
            viewModel.forceReading = false
        }
        contentView?.clearFocus()
        // hide keyboard
        AndroidUtils.hideSoftKeyboard2(requireContext(), nameInput)
        // Inputs are saved before the unfinished-files check, so they are kept even when the
        // submit stops at the alert.
        saveInputs()

        if (viewModel.hasUnfinishedFiles()) {
            showUnfinishedFilesAlert()
            return
        }

        // add rather than replace keeps this screen under the assignee screen, and addToBackStack
        // lets back return to it.
        val t = parentFragmentManager.beginTransaction()
        t.add(IdRes.action_container, ActionAssigneesFragment.create(viewModel), ActionAssigneesFragment.TAG).addToBackStack(null).commit()
    }

    override fun getTitle(): String {
        val viewModel = this.viewModel
        // With no source object and no current binder, the user adds details; in every other case
        // the title asks them to review details.
        return if (viewModel.sourceObject == null && !viewModel.hasCurrentBinder()) {
            requireContext().getString(StringRes.add_details_to_acknowledge)
        } else {
            requireContext().getString(StringRes.review_details_to_acknowledge)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An assignee picker already under this tag is pointed at this screen's view model, so
        // both work on the same action.
        val fragment = parentFragmentManager.findFragmentByTag("fragment_select_assignee")
        if (fragment is ActionMembersFragment) {
            fragment.viewModel = viewModel
        }
        additionalOptionsButton.visibility = View.VISIBLE
    }

    override fun getIconRes(): Int {
        return DrawableResources.ic_new_acknowledgement
    }

    override fun createViewModel(): AcknowledgementViewModel {
        // Scoped to the activity, so every fragment of the activity that asks for
        // AcknowledgementViewModel gets this same instance.
        return ViewModelProvider(requireActivity()).get(AcknowledgementViewModel::class.java)
    }
}
