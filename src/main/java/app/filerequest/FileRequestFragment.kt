/*
 * Shows the file request screen on top of the shared action screen base. Its view model is scoped
 * to the hosting activity, so other fragments in that activity share the same state. After the
 * view is created, it passes that view model to the assignee picker fragment found by tag, if one
 * is present, and shows the extra options button. The title depends on whether the view model
 * already holds a source object or a current binder.
 */
package app.filerequest

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.DrawableResources
import app.res.StringRes
import com.belrazo.binder.ui.action.ActionMembersFragment
import com.belrazo.binder.ui.action.BaseActionFragment

class FileRequestFragment : BaseActionFragment<FileRequestViewModel>() {

    override fun createViewModel(): FileRequestViewModel {
        // Scoped to the activity, so the assignee picker in onViewCreated receives this same
        // instance.
        return ViewModelProvider(requireActivity())[FileRequestViewModel::class.java]
    }

    override fun isAddFileAllowed(): Boolean {
        return false
    }

    override fun getIconRes(): Int = DrawableResources.fileRequestIcon

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fragment = parentFragmentManager.findFragmentByTag(
            "fragment_select_assignee")
        if (fragment is ActionMembersFragment) {
            fragment.viewModel = viewModel
        }
        additionalOptionsButton.isVisible = true
    }

    override fun getTitle(): String {
        val resId = if (viewModel.sourceObject != null || viewModel.hasCurrentBinder()) {
            // file request details
            StringRes.viewFileRequestDetails
        } else {
            StringRes.describeYourFileRequest
        }
        return requireContext().getString(resId)
    }

    override fun getRequestFrom(): String = "NEW_FILE_REQUEST"

    companion object {
        fun newInstance(binderIdFrom: String?): Fragment {
            val fragment = FileRequestFragment()
            val args = Bundle().apply {
                // A null binder id is stored as an empty string, and REQUEST_FROM matches the
                // value returned by getRequestFrom.
                putString("dest_binder_id", binderIdFrom ?: "")
                putString("REQUEST_FROM", "NEW_FILE_REQUEST")
            }
            fragment.arguments = args
            return fragment
        }
    }
}
