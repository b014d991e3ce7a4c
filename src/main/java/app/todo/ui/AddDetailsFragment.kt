package app.todo.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.sync.SessionManager
import com.belrazo.binder.ui.action.ActionAssigneesFragment
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.talmelor.pestdaily.R

internal class AddDetailsFragment : BaseActionFragment<NewTodoViewModel>() {

    /**
     * Focus is cleared and the keyboard hidden before saveInputs so the text being edited is
     * stored. The picker is not opened while files are unfinished, and back returns from it to
     * this screen.
     */
    override fun submitAction() {
        val notifyBox =
            SessionManager.getInstance().messageManager.isAssigneeStepEnabled()

        if (notifyBox) {

            contentView?.clearFocus()
            AndroidUtils.hideSoftKeyboard2(requireContext(), nameInput)
            saveInputs()

            if (viewModel.hasUnfinishedFiles()) {
                showUnfinishedFilesAlert()
                return
            }


            // Pick assignees
            parentFragmentManager.beginTransaction()
                .add(
                    R.id.fragment_container,
                    ActionAssigneesFragment.create(viewModel),
                    ActionAssigneesFragment.TAG
                )
                .addToBackStack(null)
                .commit()
        } else
            super.submitAction()
    }

    override fun getIconRes(): Int = R.drawable.ic_todo

    /**
     * Shows create_todo only when there is neither a source object nor a current binder; otherwise
     * it shows add_details.
     */
    override fun getTitle(): String =
        requireContext().getString(
            if (viewModel.sourceObject == null
                && !viewModel.hasCurrentBinder()
            ) R.string.create_todo else R.string.add_details
        )

    override fun getRequestFrom() = "NEW_TODO"
    override fun isBlackListEnabled(): Boolean = false

    override fun createViewModel(): NewTodoViewModel {
        val activity = requireActivity()
        return ViewModelProvider(activity).get(NewTodoViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The options button is hidden when the current workflow runs in parallel, and gets a
        // click handler only when there is no workflow at all.
        additionalOptionsButton.visibility =
            if (viewModel.currentWorkflow?.isProcessInParallel == true) {
                View.GONE
            } else {
                View.VISIBLE
            }
        if (viewModel.currentWorkflow == null) {
            additionalOptionsButton.setOnClickListener {
                val nextFragment = AdditionalOptionsFragment.create(viewModel)
                parentFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, nextFragment, "fragment_additional_opts")
                    .addToBackStack(null)
                    .commit()
            }

        }
        // AdditionalOptionsFragment gets its view model only from create, so one already present
        // under this tag is given this one again and does not keep an unset view model.
        val frag: Fragment? = parentFragmentManager.findFragmentByTag("fragment_additional_opts")
        if (frag is AdditionalOptionsFragment) {
            frag.viewModel = viewModel
        }
    }

    companion object {
        fun newInstance(binderIdFrom: String?): Fragment {
            val todoFragment: Fragment = AddDetailsFragment()
            val args = Bundle()
            // A null binder id is stored as an empty string.
            args.putString("dest_binder_id", binderIdFrom ?: "")
            args.putString("REQUEST_FROM", "NEW_TODO")
            todoFragment.arguments = args
            return todoFragment
        }
    }
}
