/*
 * Runs the new-envelope step of an action flow on top of BaseActionFragment. It shares an
 * activity-scoped NewEnvelopeViewModel with the preview screen. On submit it saves the field
 * inputs, applies custom data, builds the preview and pushes EnvelopePreviewFragment under the tag
 * "action_preview_fragment". When the view is created again, it hands its view model to any
 * preview fragment found under that tag, fills in the due date and shows the file-saving group if
 * an edit message exists. When the view is destroyed, it saves the inputs again and writes the
 * title and description back through the view model.
 */
package docusign

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.util.Log
import com.talmelor.pestdaily.R

class EnvelopeFragment : BaseActionFragment<NewEnvelopeViewModel>() {
    /**
     * Taking the view model from the activity's provider means any fragment of the same activity
     * that asks for NewEnvelopeViewModel gets this same instance.
     */
    override fun createViewModel(): NewEnvelopeViewModel {
        val provider = ViewModelProvider(requireActivity())
        return provider.get(NewEnvelopeViewModel::class.java)
    }

    override fun isAddFileAllowed(): Boolean {
        return false
    }

    override fun submitAction() {
        // Focus is cleared and the keyboard hidden first. saveInputs then runs before
        // applyCustomData and preparePreview, so those steps work from the values just saved.
        contentView?.clearFocus()
        // Hide keyboard
        val view = view
        // The token is null while the view is detached, and hiding the keyboard is then skipped.
        val token = view?.rootView?.windowToken
        if (token != null) {
            val inputMethodManager =
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(token, 0)
        }
        saveInputs()
        viewModel.applyCustomData()
        viewModel.preparePreview()
        val transaction = parentFragmentManager.beginTransaction()
        val fragment = EnvelopePreviewFragment.createFragment(viewModel)
        // The preview is added rather than swapped in, so this fragment stays underneath. The tag
        // must match the lookup in onViewCreated.
        transaction.add(R.id.fragment_preview_container, fragment, "action_preview_fragment")
        // Back pops the preview and returns to this screen.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun refreshNextButton() {
        // Next stays disabled until a name is entered.
        if (isNameEmpty()) {
            setNextMenuEnabled(false)
        } else {
            setNextMenuEnabled(true)
        }
    }

    override fun getIconRes(): Int {
        return R.drawable.ic_new_envelope
    }

    override fun getTitle(): String {
        return requireContext().getString(R.string.review_details)
    }

    override fun getRequestFrom(): String {
        return "NEW_ESIGN"
    }

    override fun onDestroyView() {
        // Inputs are saved first so that actionData holds the current values before the title and
        // description are pushed back.
        saveInputs()
        viewModel.updateTitle(viewModel.actionData.title)
        viewModel.updateDescription(viewModel.actionData.description)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val typedValue = TypedValue()
        // If the context is null or the attribute does not resolve, typedValue.data stays 0 and
        // that value is used as the background.
        context?.theme?.resolveAttribute(R.attr.pageBackgroundColor, typedValue, true)
        view.setBackgroundColor(typedValue.data)
        // A preview added earlier can outlive this view, so it is pointed back at this fragment's
        // view model.
        val fragment = parentFragmentManager.findFragmentByTag("action_preview_fragment")
        if (fragment is ActionPreviewFragment) {
            fragment.viewModel = viewModel
        }
        loadDateFromTemplate()
        if (viewModel.getEditMessage() != null) {
            val groupFileSaving: ConstraintLayout = view.findViewById(R.id.group_file_saving)
            groupFileSaving.visibility = View.VISIBLE
            viewModel.loadEditMessage()
        }
    }

    private fun loadDateFromTemplate() {
        // An expirationDate of 0 means no due date, and the field is left empty. A relative due
        // time shows interval text. Any other value is shown as an absolute numeric date with the
        // year.
        if (viewModel.actionData.expirationDate == 0L) {
            // Don't show due time by default
        } else {
            if (viewModel.isRelativeDueTime()) {
                updateTimeIntervalText()
            } else if (viewModel.actionData.expirationDate != 0L) {
                Log.d("fragment_new_envelope", "loadDataFromTemplate: show real timestamp")
                dueDateInput.setText(
                    DateUtils.formatDateTime(
                        requireContext(), viewModel.actionData.expirationDate,
                        (DateUtils.FORMAT_NUMERIC_DATE
                                or DateUtils.FORMAT_SHOW_YEAR)
                    )
                )
            }
        }
    }

    companion object Factory {
        fun newInstance(destBinderId: String?): EnvelopeFragment {
            // The destination binder id may be null and is stored under "dest_binder_id".
            val args = Bundle()
            args.putString("dest_binder_id", destBinderId)
            val fragment = EnvelopeFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
