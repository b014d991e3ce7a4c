package app.todo

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.feed.message.ActionFactories
import app.res.DrawableResources
import app.res.IdRes
import com.belrazo.binder.ui.action.ActionAssigneesFragment
import com.belrazo.binder.ui.action.ActionMembersFragment
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.AndroidUtils

class NewTodoFragment : BaseActionFragment<TodoViewModel>() {

    /**
     * Both branches build the same type-info object. The new-title text is used only when there is
     * neither a source object nor a current binder, as when starting fresh, and the edit label is
     * used otherwise.
     */
    override fun getTitle(): String {
        return if (viewModel.sourceObject == null && !viewModel.hasCurrentBinder()) {
            ActionFactories.forType(79)
            .createTypeInfo(context = requireContext(), null).getNewTitle()
        } else {
            ActionFactories.forType(79)
            .createTypeInfo(context = requireContext(), null).getEditLabel()
        }
    }

    override fun getIconRes(): Int {
        return DrawableResources.todoIcon
    }

    override fun getRequestFrom(): String {
        return "NEW_TODO"
    }

    override fun createViewModel(): TodoViewModel {
        return ViewModelProvider(requireActivity()).get(TodoViewModel::class.java)
    }

    /**
     * The fragment is added rather than replaced, so this screen stays underneath. The tag lets
     * onViewCreated find the options fragment again, and the back stack entry lets Back close it.
     */
    private fun openAdditionalOptions(view: View) {
        parentFragmentManager
            .beginTransaction()
            .add(
                IdRes.fragmentContainer,
                TodoOptionsFragment.newInstance(viewModel),
                "fragment_additional_opts")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Focus is cleared and the keyboard hidden before saveInputs runs. When files are still
     * unfinished, an alert is shown and no assignee screen is pushed.
     */
    override fun submitAction() {
        contentView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), nameInput)
        saveInputs()
        if (viewModel.hasUnfinishedFiles()) {
            showUnfinishedFilesAlert()
            return
        }

        parentFragmentManager.beginTransaction()
            .add(IdRes.fragmentContainer, ActionAssigneesFragment.create(viewModel), ActionAssigneesFragment.TAG)
            .addToBackStack(null)
            .commit()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(additionalOptionsButton) {
            // The button is visible unless a current workflow exists and processes in parallel; a
            // null workflow counts as not parallel.
            visibility = if (viewModel.currentWorkflow?.isProcessInParallel != true) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // The click handler is attached only when there is no current workflow.
        if (viewModel.currentWorkflow == null) {
            additionalOptionsButton.setOnClickListener { openAdditionalOptions(it) }
        }

        val fragmentManager = parentFragmentManager
        // Child fragments found by their tags get this fragment's view model, because the options
        // fragment receives its viewModel only through newInstance.
        with(fragmentManager) {
            findFragmentByTag("fragment_select_assign")?.let {
                if (it is ActionMembersFragment) {
                    it.viewModel = viewModel
                }
            }

            findFragmentByTag("fragment_additional_opts")?.let {
                if (it is TodoOptionsFragment) {
                    it.viewModel = viewModel
                }
            }
        }
    }

    companion object Factory {

        /**
         * A null destBinderId is stored as an empty string. REQUEST_FROM matches the value
         * returned by getRequestFrom.
         */
        fun newInstance(destBinderId: String?): Fragment {
            return NewTodoFragment().apply {
                arguments = Bundle().apply {
                    putString("dest_binder_id", destBinderId ?: "")
                    putString("REQUEST_FROM", "NEW_TODO")
                }
            }
        }
    }
}
