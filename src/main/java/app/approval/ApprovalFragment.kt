/*
 * Drives the new-approval screen of an action flow. newInstance stores the destination binder id,
 * with null turned into an empty string, plus a fixed request-origin marker in the arguments.
 * submitAction clears focus, hides the keyboard and saves inputs. It then either shows the
 * unfinished-files alert or opens ActionAssigneesFragment in the action container. The view model
 * comes from the activity's ViewModelProvider, so this fragment, the assignees fragment it creates
 * and a member picker found by tag all work on the same ApprovalViewModel instance.
 */
package app.approval

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.ActionAssigneesFragment
import com.belrazo.binder.ui.action.ActionMembersFragment
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.talmelor.pestdaily.R

class ApprovalFragment : BaseActionFragment<ApprovalViewModel>() {
    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            return ApprovalFragment().apply {
                arguments = Bundle().also {
                    it.putString("dest_binder_id", destBinderId ?: "")
                    it.putString(
                        "REQUEST_FROM",
                        "NEW_APPROVAL"
                    )
                }
            }
        }
    }

    override fun submitAction() {
        contentView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), nameInput)
        saveInputs()
        if (viewModel.hasUnfinishedFiles()) {
            showUnfinishedFilesAlert()
            return
        }
        // Using add rather than replace keeps this fragment under the assignees screen, and
        // addToBackStack lets Back return here with its inputs intact.
        parentFragmentManager.beginTransaction()
            .add(
                R.id.action_container,
                ActionAssigneesFragment.create(viewModel),
                ActionAssigneesFragment.TAG
            )
            .addToBackStack(null)
            .commit()
    }

    override fun getTitle(): String {
        // The "add" title is shown only when there is neither a source object nor a current
        // binder; if either one is present, the "review" title is used.
        return if (viewModel.sourceObject == null && !viewModel.hasCurrentBinder()) {
            requireContext().getString(R.string.add_approval_details)
        } else {
            requireContext().getString(R.string.review_approval_details)
        }
    }

    override fun getIconRes(): Int {
        return R.drawable.ic_approval
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // After base setup, a member picker already on the parent stack under this tag is given
        // this view model; if none is found, the as? cast gives null and nothing is assigned.
        super.onViewCreated(view, savedInstanceState)
        (parentFragmentManager.findFragmentByTag("fragment_select_assign") as? ActionMembersFragment)?.viewModel = (
            viewModel
        )
    }

    override fun getRequestFrom(): String {
        return "NEW_APPROVAL"
    }


    override fun createViewModel(): ApprovalViewModel {
        return ViewModelProvider(requireActivity()).get(ApprovalViewModel::class.java)
    }

}
