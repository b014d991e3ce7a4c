/*
 * Edits the name and description of a conversation in the create-flow sequence and hands them on
 * through an activity-scoped CreateFlowViewModel. The fields are prefilled from the view model. A
 * text watcher on both fields re-checks the title on each change and enables or disables the Next
 * button. Next stores both texts in the view model and replaces the shared container with
 * FlowPreviewFragment on the back stack, so the preview reads the values written here.
 */
package flow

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
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.flow.CreateFlowViewModel
import app.flow.FlowPreviewFragment
import com.talmelor.pestdaily.R
import app.ui.base.BaseViewFragment
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log

/**
 * The create-flow details step for users who can invite: the conversation's name and description,
 * then the preview. Like AddDetailsFragment, Next stays disabled while the name is blank.
 */
class FlowDetailsFragment : BaseViewFragment(), TextWatcher {

    /**
     * Shared with the activity, so the values stored here reach the preview step and outlive this
     * fragment's replacement.
     */
    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var etTitle: TextInputEditText
    private lateinit var etDescription: TextInputEditText

    /**
     * Null until the options menu is built; until then validateTitle has nothing to enable.
     */
    private var nextMenuItem: MenuItem? = null

    companion object {
        private const val TAG = "FlowDetailsFragment"

        fun newInstance(): Fragment = FlowDetailsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        contentView = inflater.inflate(R.layout.fragment_flow_details, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)

        etTitle = view.findViewById(R.id.et_title)
        etDescription = view.findViewById(R.id.et_description)
        // A conversation being switched to another template starts from its present name and
        // description; a new one from the values entered before, if any.
        if (viewModel.isConversationNameSet) {
            etTitle.setText(viewModel.binderName)
            etDescription.setText(viewModel.binderDescription)
        } else {
            etTitle.setText(viewModel.conversationTopic)
            etDescription.setText(viewModel.conversationDescription)
        }
        // The watchers are added after prefilling, so the prefill does not fire them; the menu's
        // validateTitle call sets the first state instead.
        etTitle.addTextChangedListener(this)
        etDescription.addTextChangedListener(this)
    }

    override fun onDestroyView() {
        // The fragment itself is the watcher, so removing it stops callbacks into a fragment whose
        // view is gone.
        etTitle.removeTextChangedListener(this)
        etDescription.removeTextChangedListener(this)
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        val nextResId = R.string.Next
        // The menu item is handled as nullable, so the action view is attached only when add
        // returns an item.
        nextMenuItem = menu.add(1, 1000, 0, nextResId)?.apply {
            val btnNext = MenuButton(requireContext()).apply {
                setText(getString(nextResId))
                setOnClickListener { performNext() }
            }
            setActionView(btnNext)
        }
        nextMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // No text has changed yet when the menu is built, so this sets Next's first state from the
        // prefilled title.
        validateTitle()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.groupId == 1 && item.itemId == 1000) {
            performNext()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun validateTitle() {
        // Trimming makes a title of only spaces count as blank: "  " disables Next, and " a "
        // enables it.
        nextMenuItem?.actionView?.isEnabled = !TextUtils.isEmpty(etTitle.text?.trim())
    }

    private fun performNext() {
        // Focus and keyboard are cleared before the fragment is replaced, so the keyboard does not
        // stay open over the preview.
        contentView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), etTitle)

        // The text is stored untrimmed, with any surrounding spaces kept.
        viewModel.conversationTopic = etTitle.text.toString()
        viewModel.conversationDescription = etDescription.text.toString()
        Log.d(TAG, "performNext: topic=${viewModel.conversationTopic}, " +
                "description=${viewModel.conversationDescription}")

        // Being on the back stack, Back returns to this step, and its fields are prefilled again
        // from the view model.
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, FlowPreviewFragment.newInstance(viewModel.binder), "flow_preview")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Edits to the description also land here; only the title decides whether Next is enabled.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        validateTitle()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable) {
    }
}
