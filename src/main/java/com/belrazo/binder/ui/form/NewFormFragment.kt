/*
 * Defines the action-creation screen for a new form on top of BaseActionFragment, using an
 * activity-scoped NewFormViewModel. It disables adding files and picks its title from whether a
 * source object or a current binder exists. It also hands its view model to a member picker
 * fragment found by tag.
 */
package com.belrazo.binder.ui.form

import android.os.Bundle
import android.view.View
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.ActionMembersFragment
import com.belrazo.binder.ui.action.BaseActionFragment
import app.res.DrawableResources
import app.res.StringRes

class NewFormFragment : BaseActionFragment<NewFormViewModel>() {

    override fun getTitle(): String {
        // For example, creating from a template source shows the review title, while a blank form
        // with no binder shows the add title.
        return if (viewModel.sourceObject != null || viewModel.hasCurrentBinder()) {
            requireContext().getString(StringRes.review_form_details)
        } else {
            requireContext().getString(StringRes.add_form_details)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If a member picker is already in the parent manager, it gets this same view model
        // instance.
        val f: Fragment? = parentFragmentManager.findFragmentByTag("fragment_select_assign")
        if (f is ActionMembersFragment) {
            f.viewModel = viewModel
        }
    }

    override fun getRequestFrom(): String {
        return "NEW_FORM_REQUEST"
    }

    override fun createViewModel(): NewFormViewModel {
        return ViewModelProvider(requireActivity()).get(NewFormViewModel::class.java)
    }

    override fun isAddFileAllowed(): Boolean {
        return false
    }

    @DrawableRes
    override fun getIconRes(): Int {
        return DrawableResources.ic_form
    }

    companion object NewFormFragmentFactory {
        /**
         * A null destination id is stored as an empty string, and REQUEST_FROM matches what
         * getRequestFrom returns.
         */
        fun newInstance(destBinderId: String?): Fragment {
            return NewFormFragment().apply {
                var args = Bundle()
                args.putString("dest_binder_id", destBinderId
                        ?: "")
                args.putString("REQUEST_FROM", "NEW_FORM_REQUEST")
                arguments = args
            }
        }

    }
}
