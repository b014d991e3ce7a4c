/*
 * Lets the user enter a title and description for a workflow step and commits them through
 * MilestoneViewModel. Fragment arguments carry a parcelled milestone, a parcelled step, a
 * destination binder id and a step position. initViewModel copies all four into the view model
 * once the view is created. The save button in the toolbar copies both text fields into the view
 * model's action config and calls commit. Two LiveData streams then drive the screen: commit state
 * swaps in a progress view, finishes the activity or rebuilds the menu, and upload failures show
 * an error dialog.
 */
package app.milestone

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.ui.base.BaseViewFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.CommitStatus
import com.belrazo.binder.ui.action.showCommitErrorDialog
import com.belrazo.binder.ui.vo.WorkflowMilestoneVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.binder.ui.widget.MenuButton
import app.model.Board
import app.model.WorkflowMilestone
import org.parceler.Parcels
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes

class WorkflowStepEditFragment : BaseViewFragment(), TextWatcher {
    /**
     * This is read fresh from the arguments on every access. API 33 and above use the typed
     * getParcelable overload, and older versions fall back to the deprecated untyped call.
     */
    private val currentStep: Parcelable?
        private get() {
            val bundle = requireArguments()
            return if (Build.VERSION.SDK_INT >= 33) {
                bundle.getParcelable(ARG_CURRENT_STEP, Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable(ARG_CURRENT_STEP)
            }
        }
    private val actionObj: Parcelable?
        private get() {
            val bundle = requireArguments()
            return if (Build.VERSION.SDK_INT >= 33) {
                bundle.getParcelable(ARG_ACTION_OBJ, Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable(ARG_ACTION_OBJ)
            }
        }

    /**
     * This stays null until the options menu is built, which is why onCommitStatusChanged uses a
     * safe call on it.
     */
    private var saveMenuItem: MenuItem? = null
    private lateinit var etTitle: TextInputEditText
    private lateinit var etDescription: TextInputEditText
    /**
     * Assigned in onViewCreated. Both the toolbar title and the menu label read currentBinder from
     * it.
     */
    private lateinit var viewModel: MilestoneViewModel

    private fun initViewModel() {
        Log.d("", "initViewModel: ")
        val milestoneVO = Parcels.unwrap<WorkflowMilestoneVO?>(actionObj)
        // A null unwrapped milestone leaves currentBinder null, which the toolbar and menu treat
        // as creating a step rather than editing one.
        viewModel.currentBinder = milestoneVO?.toMilestone()
        val stepVO = Parcels.unwrap<WorkflowStepVO?>(currentStep)
        viewModel.selectedStep = stepVO?.toWorkflowStep()
        viewModel.newStepPosition = newStepPosition
        // If the destination id argument is absent, the board is built from an empty string.
        viewModel.targetBinder = Board(destBinderId)
    }

    private fun onCommitStatusChanged(status: CommitStatus?) {
        when (status) {
            // While committing, the save button is replaced by a progress layout.
            CommitStatus.COMMITTING -> saveMenuItem?.setActionView(LayoutRes.icon_menu_progress)
            CommitStatus.COMMITTED -> requireActivity().finish()
            // Invalidating the menu makes onCreateOptionsMenu run again, which puts a fresh
            // MenuButton back in place of the progress view.
            CommitStatus.FAILED -> getHostActivity()?.invalidateOptionsMenu()
            else -> {
                Log.d("", "onViewCreated: unknown status!")
            }
        }
    }

    private fun performCreate() {
        Log.d("", "performCreate: ")
        // The field text is copied into the action config on every save, immediately before the
        // commit.
        viewModel.actionConfig.title = etTitle.text.toString()
        viewModel.actionConfig.description = etDescription.text.toString()
        viewModel.commit()
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // Clearing first keeps repeated invalidations from stacking duplicate save items.
        menu.clear()
        menuInflater.inflate(MenuRes.menu_save, menu)
        saveMenuItem = menu.findItem(IdRes.action_save)
        val context = requireContext()
        val menuButton = MenuButton(context)
        // The label reads Save when an existing milestone was passed in, and Create otherwise.
        menuButton.setText(getString(if (viewModel.currentBinder != null) StringRes.Save else StringRes.Create))
        menuButton.setOnClickListener { v: View -> this.onSaveClicked(v) }
        saveMenuItem!!.actionView = menuButton
        saveMenuItem!!.isVisible = true
        clearState()
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(LayoutRes.fragment_workflow_step_edit, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(this).get(
            MilestoneViewModel::class.java
        )
        initViewModel()
        // Both observers are tied to the view lifecycle, so they stop delivering updates once the
        // view is destroyed.
        viewModel.commitStateLiveData.observe(viewLifecycleOwner, { status: CommitStatus? -> this.onCommitStatusChanged(status) })
        viewModel.uploadFailureLiveData.observe(viewLifecycleOwner) { error: ActionCommitError? ->
            this.onSubmitResult(error)
        }
        val toolbar = view.findViewById<Toolbar>(IdRes.toolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        (requireActivity() as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { v: View -> this.onNavigationClicked(v) }
        // The same currentBinder null check as the menu label picks between the edit and new
        // titles.
        if (viewModel.currentBinder != null) {
            toolbar.title = getString(StringRes.Edit_Step)
        } else {
            toolbar.title = getString(StringRes.New_Step)
        }
        (view.findViewById<View>(IdRes.title_input_layout) as TextInputLayout).hint = getString(StringRes.Title) + "*"
        etTitle = view.findViewById(IdRes.et_title)
        etDescription = view.findViewById(IdRes.et_description)
        val milestone = viewModel.currentBinder
        // Prefilling from the milestone happens before the text listeners are attached, so these
        // setText calls do not reach them.
        milestone?.let {
            etTitle.setText(it.name)
            etDescription.setText(it.description)
        }
        etTitle.addTextChangedListener(this)
        etDescription.addTextChangedListener(this)
    }

    private fun clearState() {}

    private val destBinderId: String
        /**
         * Defaults to an empty string when the argument is missing.
         */
        private get() = requireArguments().getString(EXTRA_DEST_BINDER_ID, "")
    private val newStepPosition: Int
        /**
         * Defaults to 100 when the argument is missing.
         */
        private get() = requireArguments().getInt(ARG_NEW_STEP_POSITION, 100)

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

    override fun afterTextChanged(editable: Editable) {}

    private fun onSaveClicked(view: View) {
        performCreate()
    }

    private fun onSubmitResult(error: ActionCommitError?) {
        val context = requireContext()
        // The callback passed to the dialog helper finishes the activity.
        showCommitErrorDialog(error, context, viewModel) {
            requireActivity().finish()
        }
    }

    /**
     * Navigating back finishes the activity without committing anything.
     */
    private fun onNavigationClicked(view: View) {
        requireActivity().finish()
    }

    companion object {
        private const val ARG_ACTION_OBJ = "action_obj"
        private const val ARG_CURRENT_STEP = "current_step"
        private const val EXTRA_DEST_BINDER_ID = "dest_binder_id"
        private const val ARG_NEW_STEP_POSITION = "new_step_position"
    }
}
