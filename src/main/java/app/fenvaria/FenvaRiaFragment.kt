/*
 * Sets up a BaseActionFragment screen for a meeting request. It supplies the title, icon,
 * request-source tag and a view model scoped to the hosting activity, and turns off adding files.
 * newInstance packs the destination binder id and the request source into the arguments bundle.
 * onViewCreated then gives the same view model to an ActionMembersFragment already registered
 * under the assignee-picker tag, so both screens read and write one shared state.
 */
package app.fenvaria

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.ActionMembersFragment
import com.belrazo.binder.ui.action.BaseActionFragment
import app.res.DrawableResources
import app.res.StringRes
import com.belrazo.binder.ui.meetingrequest.FenvaRiaViewModel as ScheduleViewModel

/**
 * Create a new Meeting Request from binder
 */
class FenvaRiaFragment : BaseActionFragment<ScheduleViewModel>() {
        override fun getTitle(): String {
                // The "new" title is used only when there is no current binder and the view model
                // is not in edit mode. Either condition on its own switches to the edit title.
                return if (viewModel.currentBinder == null && ! viewModel.isEditMode()) {
                    requireContext().getString(StringRes.new_meeting_request_details)
                } else requireContext().getString(StringRes.edit_meeting_request_details)
            }

        companion object {
            fun newInstance(binderIdFrom: String?): Fragment {
                val f = FenvaRiaFragment()
                // pass the params
                val arg = Bundle()
                // A null binder id is stored as an empty string, so the key is always present in
                // the arguments.
                arg.putString("dest_binder_id", binderIdFrom ?: "")
                // This is the same value getRequestFrom returns, so the arguments and the override
                // agree.
                arg.putString("REQUEST_FROM", "NEW_MEET_REQUEST")
                f.arguments = arg
                return f
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // The picker is looked up in the parent fragment manager by tag. If it is absent or of
            // another type, nothing is wired.
            val fragment: Fragment? = parentFragmentManager.findFragmentByTag("fragment_select_assignee")
            if (fragment is ActionMembersFragment) {
                fragment.viewModel = viewModel
            }
        }

        override fun getRequestFrom(): String {
                return "NEW_MEET_REQUEST"
            }

            override fun createViewModel(): ScheduleViewModel {
                    // Scoped to requireActivity(), so every fragment of the activity that asks for
                    // this class gets the same instance. That shared instance is what
                    // onViewCreated passes to the member picker.
                    return ViewModelProvider(requireActivity())[ScheduleViewModel::class.java]
                }

            override fun isAddFileAllowed(): Boolean {
                return false
            }

            override fun getIconRes(): Int {
                    return DrawableResources.ic_meet_request
                }
}
