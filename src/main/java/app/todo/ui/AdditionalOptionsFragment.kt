package app.todo.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import app.meet3.MyProfileInteractorImpl
import app.ui.base.BaseViewFragment
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import com.talmelor.pestdaily.R
import todo2.CustomButtonDialog

/**
 * Fragment to choice the options of create a new Todo
 */
internal class AdditionalOptionsFragment : BaseViewFragment(),
    CustomButtonDialog.OnCustomButtonListener {

    /**
     * Set by create and by AddDetailsFragment, not by this fragment.
     */
    lateinit var viewModel: NewTodoViewModel
    private lateinit var etRemindMe: TextInputEditText

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_additional_options, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first leaves the menu empty before the base class handles it.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Opting into the options menu makes onCreateOptionsMenu run for this fragment, which
        // empties it.
        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        etRemindMe = view.findViewById(R.id.et_remind_me)
        etRemindMe.setOnClickListener { v -> showReminderDatePicker(v) }
        // A stored time of 0 or less leaves the field blank.
        if (viewModel.reminderTime > 0) {
            updateRemindMeText()
        }
        val whoCanEdit = view.findViewById<RadioGroup>(R.id.who_can_edit_radio_group)
        val whoCanComplete = view.findViewById<RadioGroup>(R.id.who_can_complete_radio_group)

        val internalRadio: RadioButton = view.findViewById(R.id.radio_board_collaborators)
        // Board collaborators can be chosen when there are no assignees yet, or when the first
        // assignee has a user who is an owner; a first assignee with no user disables it.
        val canSelectInternal:Boolean =
            if (viewModel.assignees.isNotEmpty()) {
                val profile = viewModel.assignees[0].user
                profile != null && profile.isOwner()
            } else
            {
                true
            }
        Log.d(TAG, "onViewCreated: canSelectInternal="+canSelectInternal)


        internalRadio.setEnabled(canSelectInternal)


        // Listeners are attached before the stored values are checked below, so the first check
        // also calls them and writes the same codes back to the view model.
        whoCanEdit.setOnCheckedChangeListener { group, checkedId ->
            onReminderOptionChecked(
                group,
                checkedId
            )
        }
        whoCanComplete.setOnCheckedChangeListener { group, checkedId ->
            onRepeatOptionChecked(
                group,
                checkedId
            )
        }

        var checkedId = optionToCheckedId(REQUEST_EDITABLE, viewModel.editableControl)
        // A stored code with no matching button maps to 0, and then nothing is checked.
        if (checkedId != 0) {
            whoCanEdit.check(checkedId)
        }
        checkedId = optionToCheckedId(REQUEST_COMPLETABLE, viewModel.completableControl)
        if (checkedId != 0) {
            whoCanComplete.check(checkedId)
        }

        val withBinderGroup: Group = view.findViewById(R.id.add_details_with_binder_group)
        val showOptions =
            MyProfileInteractorImpl.getInstance().config.isVoiceMessageEnabled()
        withBinderGroup.setVisibility(if (showOptions) View.GONE else View.VISIBLE)

    }

    /**
     * Edit: restricted 0, collaborators 10. Complete: appointee 0, board collaborators 10,
     * requestor 20. Any other id, including -1 when a group is cleared, gives 0.
     */
    private fun checkedIdToOption(requestType: Int, checkedId: Int): Int {
        var editableControlType = 0
        if (requestType == REQUEST_EDITABLE) {
            if (checkedId == R.id.radio_edit_restricted) {
                editableControlType = 0
            } else if (checkedId == R.id.radio_edit_collaborators) {
                editableControlType = 10
            }
        } else if (requestType == REQUEST_COMPLETABLE) {
            if (checkedId == R.id.radio_appointee) {
                editableControlType = 0
            } else if (checkedId == R.id.radio_board_collaborators) {
                editableControlType = 10
            } else if (checkedId == R.id.radio_requestor) {
                editableControlType = 20
            }
        }
        return editableControlType
    }

    /**
     * The reverse of checkedIdToOption; for example REQUEST_COMPLETABLE with 20 gives
     * radio_requestor, and an unknown code gives 0.
     */
    private fun optionToCheckedId(requestType: Int, type: Int): Int {
        var checkedId = 0
        if (requestType == REQUEST_EDITABLE) {
            if (type == 0) {
                checkedId = R.id.radio_edit_restricted
            } else if (type == 10) {
                checkedId = R.id.radio_edit_collaborators
            }
        } else if (requestType == REQUEST_COMPLETABLE) {
            if (type == 0) {
                checkedId = R.id.radio_appointee
            } else if (type == 10) {
                checkedId = R.id.radio_board_collaborators
            } else if (type == 20) {
                checkedId = R.id.radio_requestor
            }
        }
        return checkedId
    }

    private fun showReminderDatePicker(v: View?) {
        Log.d(TAG, "onViewCreated: set reminder date")
        ReminderDialogs.showReminderPicker(
            context, this, viewModel.reminderTime,
            DATE_PICKER_TAG, this
        ) { time -> onReminderDateSelected(time) }
    }

    /**
     * The picker's custom button, identified by DATE_PICKER_TAG, removes the reminder by resetting
     * the time to 0.
     */
    override fun onCustomButtonClick(tag: String?, dialog: View?) {
        if (DATE_PICKER_TAG == tag) {
            viewModel.reminderTime = 0
            updateRemindMeText()
        }
    }

    private fun onReminderDateSelected(time: Long) {
        viewModel.reminderTime = time
        updateRemindMeText()
    }

    private fun updateRemindMeText() {
        // A nonzero time is shown through the reminder_at_time string; 0 empties the field.
        if (viewModel.reminderTime != 0L) {
            etRemindMe.setText(
                getString(
                    R.string.reminder_at_time,
                    AndroidUtils.formatSizeShort(viewModel.reminderTime)
                )
            )
        } else {
            etRemindMe.setText("")
        }
    }

    /**
     * Stores the who-can-edit code.
     */
    private fun onReminderOptionChecked(group: RadioGroup, checkedId: Int) {
        viewModel.editableControl = checkedIdToOption(REQUEST_EDITABLE, checkedId)
    }

    /**
     * Stores the who-can-complete code.
     */
    private fun onRepeatOptionChecked(group: RadioGroup, checkedId: Int) {
        viewModel.completableControl = checkedIdToOption(REQUEST_COMPLETABLE, checkedId)

    }

	companion object {
        const val REQUEST_EDITABLE = 1
        const val REQUEST_COMPLETABLE = 2
        private const val TAG = "AdditionalOptionsFragment"
        private const val DATE_PICKER_TAG = "REMIND_DATE_PICKER"

        fun <T : ActionViewModel<*>> create(viewModel: T): Fragment {
            val fragment = AdditionalOptionsFragment()
            // The cast throws ClassCastException for any other ActionViewModel type, so callers
            // must pass a NewTodoViewModel.
            fragment.viewModel = viewModel as NewTodoViewModel
            return fragment
        }
    }

}
