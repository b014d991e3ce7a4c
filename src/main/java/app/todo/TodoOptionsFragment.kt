package app.todo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.todo.ui.ReminderDialogs
import app.ui.base.BaseViewFragment
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import todo2.CustomButtonDialog

class TodoOptionsFragment : BaseViewFragment(), CustomButtonDialog.OnCustomButtonListener {

    private lateinit var etRemindMe: TextInputEditText
    /**
     * Set from outside and never restored by this class, so reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: TodoViewModel

    private fun onReminderClick(view: View) {
        Log.d(TAG, "onViewCreated: set reminder date")
        // This fragment is passed both as host and as the custom-button listener, so the picker's
        // extra button reaches onCustomButtonClick. The current reminderTime is passed along as
        // well.
        ReminderDialogs.showReminderPicker(
            context,
            this,
            viewModel.actionConfig.reminderTime,
            "REMIND_DATE_PICKER",
            this
        ) { onDateSelected(it) }
    }

    private fun onDateSelected(date: Long) {
        viewModel.actionConfig.reminderTime = date
        updateRemindText()
    }

    private fun updateRemindText() {
        // Zero counts as no reminder and empties the field. Any other value, such as a picked
        // date, is put into the remindMeAt text after going through AndroidUtils.formatSizeShort.
        if (viewModel.actionConfig.reminderTime != 0L) {
            val str = getString(StringRes.remindMeAt, AndroidUtils.formatSizeShort(viewModel.actionConfig.reminderTime))
            etRemindMe.setText(str)
        } else {
            etRemindMe.setText("")
        }
    }

    /**
     * Clearing before super removes any items already in the menu from the activity or other
     * fragments.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        etRemindMe = view.findViewById(IdRes.et_remind_me)
        etRemindMe.setOnClickListener {
            onReminderClick(it)
        }
        // The text is filled only for positive times; for zero or below, the field keeps its
        // inflated content.
        if (viewModel.actionConfig.reminderTime > 0) {
            updateRemindText()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutRes.fragmentTodoOptions, container, false)
    }

    /**
     * Only the reminder picker's tag resets the time; other tags are ignored.
     */
    override fun onCustomButtonClick(tag: String?, view: View?) {
        if ("REMIND_DATE_PICKER" == tag) {
            viewModel.actionConfig.reminderTime = 0L
            updateRemindText()
        }
    }

    companion object Factory {
        private const val TAG = "TransactionToDoOptionsFragment"

        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            return TodoOptionsFragment().apply {
                this.viewModel = viewModel as TodoViewModel
            }
        }
    }
}
