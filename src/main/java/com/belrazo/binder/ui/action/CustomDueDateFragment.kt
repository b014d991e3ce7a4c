/*
 * Lets the user type a count from 1 to 99 and choose days or weeks as a custom due period. On
 * Done, the period is converted to milliseconds and written to the shared view model's
 * expiryLiveData; empty input writes 0. The screen then pops itself off the back stack. The view
 * model is set only by newInstance, so the fragment must be created through it.
 */
package com.belrazo.binder.ui.action

import android.os.Bundle
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.fragment.app.Fragment
import app.ui.base.BaseViewFragment
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes

class CustomDueDateFragment : BaseViewFragment() {

    private lateinit var viewModel: ActionViewModel<*>
    private lateinit var mNumberEt: TextInputEditText
    private lateinit var mDaysOrWeeksTv: AutoCompleteTextView
    /**
     * Position in the Days/Weeks list. It stays 0 (days) until the user picks an entry.
     */
    private var selectedIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(MenuRes.menu_done, menu)
        // The Done item shows as a MenuButton, and its click calls submitDueDate directly.
        menu.findItem(IdRes.action_done)?.let { item ->
            val button = MenuButton(requireContext()).apply {
                setText(getString(StringRes.Done))
                setOnClickListener { submitDueDate() }
            }
            item.actionView = button
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            IdRes.action_done -> {
                submitDueDate()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mNumberEt = view.findViewById(IdRes.et_number)
        // Allows only text that stays a number from 1 to 99 once edited, or empty text.
        mNumberEt.filters = arrayOf(DaysInputFilter())

        mDaysOrWeeksTv = view.findViewById(IdRes.tv_days_weeks)
        val days_weeks = listOf(
            getString(StringRes.Days), getString(StringRes.Weeks)
        )
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, days_weeks)
        mDaysOrWeeksTv.setAdapter(adapter)

        // The position follows the list order: 0 is Days, 1 is Weeks.
        mDaysOrWeeksTv.setOnItemClickListener { parent, view, position, id ->
            selectedIndex = position
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutRes.fragment_custom_due_date, container, false)
    }

    private fun submitDueDate() {
        if (!TextUtils.isEmpty(mNumberEt.text?.trim())) {
            // The input filter only keeps text that parses to 1–99, so this parse stays in that
            // range.
            val count = Integer.parseInt(mNumberEt.text?.toString()?.trim())
            Log.d(TAG, "onOptionsItemSelected: input=$count, selectionIndex=$selectedIndex")
            var days = count
            // Weeks become days. For example, 3 weeks gives 21 days, and 21 × 86,400,000 =
            // 1,814,400,000 ms. Multiplying by the Long dayMillis keeps the result a Long.
            if (selectedIndex != 0) days *= 7
            viewModel.expiryLiveData.value = days * DueDateOptions.dayMillis
            Log.d(TAG, "onOptionsItemSelected: converted due date -> ${viewModel.expiryLiveData.value}")
        } else {
            Log.d(TAG, "onOptionsItemSelected: clear due date")
            // 0L matches DueDateOptions.zeroValue, which is listed as the zero-days option.
            viewModel.expiryLiveData.value = 0L
        }
        // Returns to the previous screen whether a value was set or cleared.
        parentFragmentManager.popBackStack()
    }

    /**
     * Checks the text the edit would produce, with the typed text put in place of the replaced
     * range. Empty text is allowed. If the resulting text is not a number from min to max, the
     * edit is rejected.
     */
    class DaysInputFilter : InputFilter {
        private val min = 1
        private val max = 99

        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
            try {
                val destText = dest?.toString() ?: ""
                // Builds the text the edit would produce. With "9" in the field, typing "5" at the
                // end gives "95", which is kept; typing "0" next gives "950", which is undone.
                val newVal = destText.substring(0, dstart) + (source?.subSequence(start, end) ?: "") + destText.substring(dend)
                if (newVal.isEmpty()) return null
                val input = Integer.parseInt(newVal)
                // Returning null keeps the edit as typed; returning the replaced text undoes it.
                if (max >= input && input >= min) return null
            } catch (e: NumberFormatException) {
                // Text that does not parse as an Int, such as letters, ends up here and the edit
                // is rejected.
                e.printStackTrace()
            }
            return dest?.subSequence(dstart, dend) ?: ""
        }
    }

    companion object {
        private const val TAG = "CustomDueDateFragment"

        /**
         * Sets the view model that submitDueDate writes to.
         */
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            val fragment = CustomDueDateFragment()
            fragment.viewModel = viewModel
            return fragment
        }
    }
}
