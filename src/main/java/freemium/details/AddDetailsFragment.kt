/*
 * Collects a title and description for a flow being created, stores them in the activity-scoped
 * CreateFlowViewModel, then opens the preview screen. onViewCreated fills both fields from the
 * view model and registers the fragment as their text watcher, and onDestroyView removes it again.
 * Each text change re-checks the title, so the toolbar's Next button is enabled only while the
 * trimmed title is non-empty. Both the button click and selection of its menu item call
 * performNext, which saves the fields and pushes FlowPreviewFragment onto the back stack.
 */
package freemium.details

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.flow.CreateFlowViewModel
import app.flow.FlowPreviewFragment
import com.talmelor.pestdaily.R
import app.ui.base.BaseViewFragment
import app.util4.FlowIllustrationLink
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log

class AddDetailsFragment : BaseViewFragment(), TextWatcher {

    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var etTitle: TextInputEditText
    private lateinit var etDescription: TextInputEditText

    /**
     * Null until onCreateOptionsMenu runs, so text changes before then leave the button state
     * untouched.
     */
    private var nextMenuItem: MenuItem? = null

    companion object {
        private const val TAG = "AddDetailsFragment(Freemium)"

        fun newInstance(): Fragment = AddDetailsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        contentView = inflater.inflate(R.layout.fragment_add_details, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)
        // Keeps the host window from resizing or panning when the keyboard opens over this form.
        getHostActivity()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        // Scoped to the activity, so values written in performNext outlive this fragment after it
        // is replaced.
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)

        if (!viewModel.workflowId.isNullOrEmpty()) {
            view.findViewById<View>(R.id.progress_overlay).visibility = View.VISIBLE
        }

        etTitle = view.findViewById(R.id.et_title)
        // Uses the stored workflow name once a name has been set, otherwise the binder's name, or
        // an empty field when binder is null.
        etTitle.setText(if (viewModel.isConversationNameSet) viewModel.workflowName else viewModel.binder?.name)

        etDescription = view.findViewById(R.id.et_description)
        if (viewModel.isConversationNameSet) {
            etDescription.setText(viewModel.binderDescription)
        }

        etTitle.addTextChangedListener(this)
        etDescription.addTextChangedListener(this)

        FlowIllustrationLink(requireContext(), view)
    }

    override fun onDestroyView() {
        etTitle.removeTextChangedListener(this)
        etDescription.removeTextChangedListener(this)
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        @StringRes val nextResId = R.string.Next
        // Group 1 and id 1000 are the values onOptionsItemSelected checks before calling
        // performNext.
        nextMenuItem = menu.add(1, 1000, 0, nextResId)?.apply {
            val btnNext = MenuButton(requireContext()).apply {
                setText(getString(nextResId))
                setOnClickListener { onNextClicked(this@AddDetailsFragment, it) }
            }
            setActionView(btnNext)
        }
        nextMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Applies the current title state now, because text changes seen before the menu existed
        // had no button to update.
        validateTitle()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.groupId != 1) {
            return super.onOptionsItemSelected(item)
        }

        when (item.itemId) {
            1000 -> performNext()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun onNextClicked(fragment: AddDetailsFragment, v: View) {
        fragment.performNext()
    }

    private fun validateTitle() {
        // Trimming makes a title of only spaces count as empty, so "  " disables Next.
        if (TextUtils.isEmpty(etTitle.text?.trim())) {
            setNextMenuEnabled(false)
        } else {
            setNextMenuEnabled(true)
        }
    }

    private fun performNext() {
        contentView?.clearFocus()

        val ctx = requireContext()
        AndroidUtils.hideSoftKeyboard2(ctx, etTitle)

        // The title text is stored as conversationTopic and the description as flowTitle.
        viewModel.conversationTopic = etTitle.text.toString()
        viewModel.flowTitle = etDescription.text.toString()
        Log.d(TAG, "performNext: topic=${viewModel.conversationTopic}, " +
                "description=${viewModel.flowTitle}")

        val fm = parentFragmentManager
        val fragment = FlowPreviewFragment.newInstance(viewModel.binder)
        // Replacing the fragment with a back stack entry lets Back return to this form, and
        // onViewCreated rebuilds its view.
        fm.beginTransaction()
            .replace(R.id.fragment_container, fragment, "flow_preview")
            .addToBackStack(null)
            .commit()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        validateTitle()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }
    override fun afterTextChanged(s: Editable) {
    }

    private fun setNextMenuEnabled(enabled: Boolean) {
        Log.d(TAG, "updateNextMenu: enabled=$enabled")
        // Only the action view button is enabled or disabled; the menu item itself stays enabled.
        nextMenuItem?.actionView?.isEnabled = enabled
    }
}
