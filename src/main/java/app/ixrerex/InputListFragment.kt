/*
 * Shows the input fields of an integration as a vertical list and offers a Next action that is
 * enabled only while every input has text. onViewCreated observes two LiveData states from the
 * shared IntegrationViewModel. A completed input list rebuilds the input views through
 * populateInputs, and a completed preview result opens ActionPreviewFragment. On Next, performNext
 * records which fields changed and then either requests new preview data or navigates straight
 * away. The inputViews list and nextMenuItem are shared between the menu and the list, so
 * whichever of the two is built last sets the button's enabled state.
 */
package app.ixrerex

import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.LinearLayoutCompat
import app.ui.base.BaseViewFragment
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import app.model.docs.DropdownField
import app.model.docs.InputList
import model.JumioTransaction as PreviewData
import app.model.docs.TextFieldSpec
import app.inputfield.BaseInputView as ChatPresenter
import com.talmelor.pestdaily.R
import app.inputfield.DropdownInputView
import app.inputfield.TextInputView
import app.resource.LoadResult
import kotlin.math.roundToInt

class InputListFragment : BaseViewFragment() {

    /**
     * Filled by populateInputs in input-list order. It is read for validation, for change tracking
     * in refreshInputState and for text snapshots before navigation.
     */
    private val inputViews: ArrayList<ChatPresenter> = arrayListOf()
    /**
     * Stays null until onCreateOptionsMenu runs. Until then, the enabled-state updates in
     * populateInputs and in the change listener do nothing.
     */
    private var nextMenuItem: MenuItem? = null
    /**
     * Must be assigned, normally through newInstance, before onViewCreated runs, because that
     * method reads it immediately.
     */
    lateinit var viewModel: IntegrationViewModel

    companion object {
        val logTag: String = InputListFragment::class.java.simpleName

        fun newInstance(viewModel: IntegrationViewModel) = InputListFragment().apply {
            this.viewModel = viewModel
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        contentView = inflater.inflate(R.layout.fragment_integration_inputs, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)

        // Set the reference of the viewModel
        val previewFragment =
            parentFragmentManager.findFragmentByTag("action_preview_fragment")
        // A preview fragment added earlier by navigateToPreview under the same tag may still
        // exist, so it is handed this fragment's view model as well.
        if (previewFragment is ActionPreviewFragment) {
            previewFragment.viewModel = viewModel
        }

        val inputsContainer = view.findViewById<LinearLayoutCompat>(R.id.integration_inputs_container)
        val progressBar = view.findViewById<ProgressBar>(R.id.integration_progress)
        viewModel.inputListState.observe(viewLifecycleOwner) {
            onInputListState(progressBar, this, inputsContainer, it)
        }
        // When a preview already exists, its stored result is skipped once so returning here does
        // not navigate again; later results from a new request are still handled.
        var stalePreview = if (viewModel.hasPreviewData) viewModel.previewDataState.value else null
        viewModel.previewDataState.observe(viewLifecycleOwner) {
            if (stalePreview != null && it === stalePreview) {
                stalePreview = null
                return@observe
            }
            // The skip flag is cleared on the first emission whatever its value. A later emission
            // of the same object is then handled normally.
            stalePreview = null
            onPreviewDataState(progressBar, this, it)
        }
        // When the view model already holds a list, the list is re-emitted without a new request.
        viewModel.retrieveInputList()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Clearing first stops repeated menu creation from adding a second Next item.
        menu.clear()

        val textId = R.string.Next
        val nextItem = menu.add(
            2023, 316, 0, textId
        )
        // The MenuItem contentDescription setter exists only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            nextItem.contentDescription = getString(R.string.next_button_description)
        }
        nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        nextItem.actionView = MenuButton(requireContext()).apply {
            val actionTitle = getString(textId)
            setText(actionTitle)
            setOnClickListener { onNextClicked(this@InputListFragment, it) }
            // If the inputs are not built yet, inputViews is empty and all() returns true.
            // populateInputs recomputes the state once the views exist.
            isEnabled = allInputsValid()
        }
        nextMenuItem = nextItem
    }

    /**
     * Rebuilds the container from scratch each time, so a second COMPLETED state does not
     * duplicate views.
     */
    private fun populateInputs(inputsContainer: ViewGroup) {
        inputsContainer.removeAllViews()
        inputViews.clear()

        // One listener is shared by all input views, and any change re-evaluates the whole list.
        val inputChangeListener = ChatPresenter.OnInputChangedListener {
            (nextMenuItem?.actionView)?.isEnabled = allInputsValid()
        }
        viewModel.inputList?.data?.forEach { item ->
            val field = item.field ?: return@forEach
            // The type string picks the view class. A "Dropdown" field must be a DropdownField and
            // a "TextInput" field a TextFieldSpec for the casts to succeed. Any other type yields
            // null and is left out.
            val inputView = when (field.type) {
                "Dropdown" -> {
                    val dropDownView = DropdownInputView(requireContext()).apply {
                        bindData(field as DropdownField)
                    }
                    dropDownView
                }
                "TextInput" -> {
                    val textInputView = TextInputView(requireContext()).apply {
                        bindData(field as TextFieldSpec)
                    }
                    textInputView
                }
                else -> {
                    null
                }
            }
            inputView?.let {
                inputViews.add(it)
            }
        }

        inputViews.forEach {
            it.onInputChangedListener = inputChangeListener
            val layoutParams = LinearLayoutCompat.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Each input gets a 24 dp top margin. For example, at density 2.0 this is 48 px.
                topMargin = dpToPx(24F).roundToInt()
            }
            it.layoutParams = layoutParams
            inputsContainer.addView(it)
        }
        (nextMenuItem?.actionView)?.isEnabled = allInputsValid()
    }

    /**
     * Returns true when there are no inputs, so an empty form can always proceed.
     */
    private fun allInputsValid(): Boolean {
        return inputViews.all {
            it.hasText()
        }
    }

    /**
     * FAILED hides the progress bar and shows the default error.
     */
    private fun onInputListState(
        progressBar: ProgressBar,
        fragment: InputListFragment,
        inputsContainer: LinearLayoutCompat,
        inputListState: LoadResult<InputList>
    ) {
        // Only COMPLETED rebuilds the inputs. Any state outside the three handled ones is only
        // logged.
        when (inputListState.state) {
            LoadResult.LoadState.REQUESTING -> {
                progressBar.visibility = View.VISIBLE
            }
            LoadResult.LoadState.COMPLETED -> {
                progressBar.visibility = View.GONE
                fragment.populateInputs(inputsContainer)
            }
            LoadResult.LoadState.FAILED -> {
                progressBar.visibility = View.GONE
                AndroidUtils.showDefaultError(fragment.requireContext(), null)
            }
            else -> {
                Log.d("InputList", "getInputListObserver: unknown state -> ${inputListState.state}")
            }
        }
    }

    private fun onPreviewDataState(
        progressBar: ProgressBar,
        fragment: InputListFragment,
        previewState: LoadResult<PreviewData>?
    ) {
        // A null value comes from the reset in the FAILED branch below, so it is ignored.
        if (previewState == null) {
            Log.w("InputList", "onViewCreated: state is reset!")
            return
        }
        when (previewState.state) {
            LoadResult.LoadState.REQUESTING -> {
                progressBar.visibility = View.VISIBLE
            }
            LoadResult.LoadState.COMPLETED -> {
                progressBar.visibility = View.GONE
                // Each view's text is snapshotted before the preview is shown.
                fragment.inputViews.forEach { inputView: ChatPresenter ->
                    inputView.snapshotText()
                }
                navigateToPreview()
            }
            LoadResult.LoadState.FAILED -> {
                progressBar.visibility = View.GONE
                Log.d("InputList", "getPreviewDataObserver: unknown state -> ${previewState.state}")
                // A 403 error code gets a permission-denied alert. Every other failure shows the
                // default error.
                if (previewState.errorCode == 403) {
                    AndroidUtils.showSimpleAlert(
                        fragment.requireContext(),
                        fragment.getString(R.string.permission_denied)
                    )
                } else {
                    AndroidUtils.showDefaultError(fragment.requireContext(), null)
                }
                // Resetting to null after the error keeps a re-attached observer from receiving
                // the failure again.
                fragment.viewModel.previewDataState.setValue(null)
            }
            else -> {}
        }
    }

    private fun onNextClicked(fragment: InputListFragment, view: View) {
        fragment.performNext()
    }

    /**
     * Checks run in order. Changed fields always trigger a new preview request, even in edit mode
     * or when a preview already exists. Otherwise, edit mode or an existing preview navigates
     * directly. Otherwise a first request is made. A requested result navigates later through the
     * previewDataState observer.
     */
    private fun performNext() {
        // Must run before the when, because it sets hasChangedFields, which the first branch
        // reads.
        refreshInputState()
        when {
            viewModel.hasChangedFields -> {
                Log.d(logTag, "performNext: get preview data, fields changed")
                viewModel.retrievePreviewData()
            }
            viewModel.isEditMode() || viewModel.hasPreviewData -> {
                Log.d(logTag, "performNext: go to preview page.")
                navigateToPreview()
            }
            else -> {
                Log.d(logTag, "performNext: get preview data, creating")
                viewModel.retrievePreviewData()
            }
        }
    }

    private fun navigateToPreview() {
        UiUtils.hideKeyboard(requireActivity())

        contentView.clearFocus()

        // The view model's steps are built before the preview fragment that displays them is
        // added.
        viewModel.prepareActionView()

        parentFragmentManager
            .beginTransaction()
            .add(
                R.id.action_container, ActionPreviewFragment.newInstance(viewModel),
                "action_preview_fragment"
            )
            .addToBackStack(null)
            .commit()
    }

    /**
     * any() is evaluated before commit is called on the views, so the flag reflects each view's
     * state before its commit.
     */
    private fun refreshInputState() {
        val changed = inputViews.any {
            it.hasChanges()
        }
        inputViews.forEach {
            it.commit()
        }
        viewModel.hasChangedFields = changed
    }

    /**
     * Uses the system display metrics rather than this fragment's context.
     */
    fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp, Resources.getSystem().displayMetrics
        )
    }
}
