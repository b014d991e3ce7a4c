/*
 * Lets the user edit a weekly schedule of time slots per weekday and commit it to an
 * activity-scoped view model. When the view is created, the view model snapshots its weekdays. The
 * adapter then binds one row per snapshot weekday, each with an open/closed switch, a list of
 * editable slot rows and an add button. Every edit (switch, add, delete, time pick) changes that
 * snapshot in place and then rebinds. The save action is enabled from hasPendingChanges. It
 * refuses to commit while any slot has invalidState 1, 2 or 3; otherwise it copies the snapshot
 * back to weekdays and leaves the screen.
 */
package app.availability

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.res.ColorRes
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import theme.ThemeUtils
import app.ui.base.BaseViewFragment
import app.util4.TimeSetListenerProxy
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import java.util.Calendar

class WeekScheduleFragment : BaseViewFragment() {

    companion object {
        private val LOG_TAG: String = WeekScheduleFragment::class.java.simpleName

        /**
         * The returned fragment has an empty arguments Bundle, so arguments is non-null.
         */
        fun newInstance(): Fragment {
            val fragment: Fragment = WeekScheduleFragment()
            fragment.arguments = Bundle()

            return fragment
        }

        fun getLogTag(): String {
            return LOG_TAG
        }
    }

    // ViewModel
    private lateinit var viewModel: FenvaRiaAvailabilityViewModel

    // Save Button
    private var saveMenuItem: MenuItem? = null

    // RecyclerView
    private lateinit var weekRecyclerView: RecyclerView

    // Adapter
    private lateinit var weekAdapter: WeekAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so the same instance, with its weekdays and snapshot, is shared
        // with other fragments of that activity and outlives this fragment's view.
        viewModel = ViewModelProvider(requireActivity()).get(FenvaRiaAvailabilityViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(LayoutRes.fragment_week_schedule, container, false)
        return contentView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes items that other menu contributors added, so only the save item
        // is left.
        menu.clear()
        inflater.inflate(MenuRes.menu_save, menu)

        saveMenuItem = menu.findItem(IdRes.menu_save)
        // The item is drawn as a custom MenuButton action view, so it is clicks on that view that
        // reach validateAndSave.
        saveMenuItem?.let { item ->
            MenuButton(requireContext()).apply {
                setText(getString(StringRes.Save))
                setOnClickListener { validateAndSave() }
            }.also { item.actionView = it }
            item.isVisible = true
        }

        // Runs after the action view is attached, because setSaveEnabled acts on that view. Calls
        // made before the menu exists do nothing, since saveMenuItem is still null.
        refreshSaveButton()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)

        // Must run before the adapter is attached, because getItemCount and every bind read
        // weekdaysSnapshot.
        viewModel.snapshotWeekdays()

        weekRecyclerView = view.findViewById(IdRes.recyclerview_week)
        weekRecyclerView.layoutManager = LinearLayoutManager(requireContext())

        weekAdapter = WeekAdapter()
        weekRecyclerView.adapter = weekAdapter
    }

    private fun refreshSaveButton() {
        setSaveEnabled(viewModel.hasPendingChanges())
    }

    private fun setSaveEnabled(enabled: Boolean) {
        val actionView = saveMenuItem?.actionView
        actionView?.isEnabled = enabled
    }

    private fun validateAndSave() {
        // Weekdays are checked in snapshot order, and the first weekday with any bad slot decides
        // the dialog. Within one weekday, state 1 wins over 2 and 2 over 3. For example, an
        // earlier weekday with a state-3 slot and a later one with a state-1 slot shows only the
        // conflict dialog.
        viewModel.weekdaysSnapshot.forEach { weekday ->
            when {
                weekday.slots?.any { it.invalidState == 1 } == true -> {
                    showInvalidStateDialog(1)
                    return
                }
                weekday.slots?.any { it.invalidState == 2 } == true -> {
                    showInvalidStateDialog(2)
                    return
                }
                weekday.slots?.any { it.invalidState == 3 } == true -> {
                    showConflictDialog()
                    return
                }
            }
        }

        // weekdays receives clone() of each snapshot entry rather than the snapshot objects
        // themselves.
        viewModel.weekdays = viewModel.weekdaysSnapshot.map { it.clone() }.toMutableList()
        viewModel.slotCount.setValue(1)
        // Reached only when no slot failed the checks; each early return keeps the user on this
        // screen with weekdays untouched.
        requireActivity().onBackPressed()
    }

    private fun showInvalidStateDialog(invalidState: Int) {
        // State 1 gets the slot message; any other value passed, which from validateAndSave is 2,
        // gets the periods message.
        val message = getString(
            if (invalidState == 1) StringRes.invalid_slot_message else StringRes.invalid_periods_message
        )

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(StringRes.invalid_time_title)
            .setCancelable(false)
            .setMessage(message)
            .setPositiveButton(getString(StringRes.dialog_ok)) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            .show()
    }

    private fun showConflictDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setCancelable(false)
            .setMessage(getString(StringRes.time_slot_conflict_message))
            .setPositiveButton(getString(StringRes.dialog_ok)) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            .show()
    }

    // DayViewHolder
    inner class DayViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

        val titleView: TextView = rootView.findViewById(IdRes.tv_title)

        val timesLayout: LinearLayout = rootView.findViewById(IdRes.layout_times)

        val switchView: MaterialSwitch = rootView.findViewById(IdRes.switch_view)

        val addButton: TextView = rootView.findViewById(IdRes.tv_add)

        val divider: MaterialDivider = rootView.findViewById(IdRes.divider)
    }

    /**
     * Reads weekdaysSnapshot at bind time instead of keeping its own list, so the view model's
     * list is the only source and each change is shown by rebinding.
     */
    inner class WeekAdapter : RecyclerView.Adapter<DayViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
            return LayoutInflater.from(requireContext())
                .inflate(LayoutRes.item_week_day, parent, false)
                .let { DayViewHolder(it) }
        }

        override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
            val weekday = viewModel.weekdaysSnapshot[position]
            // dayOfWeek 0 to 6 maps Sunday to Saturday; any other value falls back to Sunday.
            holder.titleView.text = when (weekday.dayOfWeek) {
                0 -> getString(StringRes.Sunday)

                1 -> getString(StringRes.Monday)

                2 -> getString(StringRes.Tuesday)

                3 -> getString(StringRes.Wednesday)

                4 -> getString(StringRes.Thursday)

                5 -> getString(StringRes.Friday)

                6 -> getString(StringRes.Saturday)
                else -> getString(StringRes.Sunday)
            }
            // Clear in case of reused ViewHolder
            holder.timesLayout.removeAllViews()

            // Setup Switch status
            holder.switchView.visibility = View.VISIBLE
            // The switch shows an open day, and the add button and slot list are only visible
            // while it is on.
            holder.switchView.isChecked = !weekday.isClose
            holder.addButton.visibility = if (holder.switchView.isChecked) View.VISIBLE else View.GONE
            holder.timesLayout.visibility = if (holder.switchView.isChecked) View.VISIBLE else View.GONE

            // Listen to the status changed.
            holder.switchView.setOnClickListener { view -> onSwitchChanged(weekday, holder, position, view) }

            // Create Time Slot UI
            weekday.slots?.takeIf { it.isNotEmpty() }?.let { slots ->
                slots.forEachIndexed { index: Int, timeSlot: TimeSlot ->
                    addTimeSlotRow(position, index, holder.timesLayout, weekday, timeSlot)
                }
               // Adding stays enabled only with fewer than 4 slots and when the last slot's
               // endTime, read as a number, is below 234500. For example, three slots ending at
               // 170000 enable it, while an end stored as 240000 disables it.
               val endsBeforeLimit = slots.last().endTime.toLong() < 234500L
               if (slots.size < 4 && endsBeforeLimit) {
                   holder.addButton.isEnabled = true
               } else {
                   holder.addButton.isEnabled = false
               }
            }

            // Add another Time Slot
            holder.addButton.setOnClickListener {
                // A null result is only logged and causes no rebind; the save state is refreshed
                // either way.
                val added = viewModel.addTimeSlotToWeekday(weekday)
                persistWeek()
                if (null != added) {
                    notifyDataSetChanged()
                } else {
                    Log.w(getLogTag(), "Invalid Time")
                }
                refreshSaveButton()
            }

            // Add Divider
            holder.divider.visibility = if (position != viewModel.weekdaysSnapshot.size - 1) View.VISIBLE else View.GONE
        }

        override fun getItemCount(): Int {
            return viewModel.weekdaysSnapshot.size
        }

        /**
         * Turning a day off is refused if one of its slots is marked 3 or the view model reports
         * it as a single long slot weekday; the dialog shows and the switch is forced back on,
         * leaving isClose unchanged. Turning on a day with no slots adds one slot and draws its
         * row.
         */
        fun onSwitchChanged(weekday: RoutingWeekday, holder: DayViewHolder, position: Int, view: View) {
            val isChecked = (view as MaterialSwitch).isChecked
            var hasConflict = false

            if (!isChecked) {
                if (weekday.slots?.any { it.invalidState == 3 } == true) {
                    hasConflict = true
                } else if (viewModel.isSingleLongSlotWeekday(weekday)) {
                    hasConflict = true
                }
            }

            if (hasConflict) {
                showConflictDialog()
                holder.switchView.isChecked = true
                return
            }

            holder.addButton.visibility = if (isChecked) View.VISIBLE else View.GONE
            holder.timesLayout.visibility = if (isChecked) View.VISIBLE else View.GONE

            if (weekday.slots.isNullOrEmpty() && isChecked) {
                val added = viewModel.addTimeSlotToWeekday(weekday)
                if (null != added) {
                    addTimeSlotRow(
                        position,
                        weekday.slots!!.size - 1,
                        holder.timesLayout,
                        weekday,
                        added
                    )
                }
            }

            // Slots are kept when a day is closed, so reopening it shows the earlier times and
            // adds no new slot.
            weekday.isClose = !isChecked

            persistWeek()

            // Rebinds every day, rebuilding visibility and slot rows, including the one added
            // above, from weekdaysSnapshot.
            notifyDataSetChanged()
            refreshSaveButton()
        }

        /**
         * index is the slot's place within weekday.slots, which showTimePicker uses to find
         * neighbouring slots; position is the adapter row rebound after a delete.
         */
        private fun addTimeSlotRow(
            position: Int,
            index: Int,
            timesLayout: LinearLayout,
            weekday: RoutingWeekday,
            timeSlot: TimeSlot
        ) {
            // With a null parent the row root's layout params are not applied, so it takes
            // LinearLayout defaults when added.
            val view = LayoutInflater.from(requireContext()).inflate(LayoutRes.item_time_slot, null)
            val startEd: EditText = view.findViewById(IdRes.ed_start)
            val endEd: EditText = view.findViewById(IdRes.ed_end)
            val startLayout: TextInputLayout = view.findViewById(IdRes.input_start)
            val endLayout: TextInputLayout = view.findViewById(IdRes.input_end)
            // The row's fields and delete control start gone: Availability's read-only list shares the layout.
            startLayout.visibility = View.VISIBLE
            endLayout.visibility = View.VISIBLE
            val deleteButton: ImageView = view.findViewById(IdRes.iv_close)
            deleteButton.visibility = View.VISIBLE
            val errorTxt: TextView = view.findViewById(IdRes.tv_error)

            deleteButton.setOnClickListener {
                // A slot marked as a conflict, or the only slot the view model knows of, cannot be
                // deleted.
                if (timeSlot.invalidState == 3 || viewModel.isOnlyTimeSlot(timeSlot)) {
                    showConflictDialog()
                    return@setOnClickListener
                }

                weekday.slots?.remove(timeSlot)
                // Removing the last slot closes the day, so the rebind shows its switch off.
                weekday.isClose = weekday.slots.isNullOrEmpty()

                // Rebinding this row removes and recreates all its slot rows, so every listener
                // gets a fresh index after the list shrank.
                notifyItemChanged(position)
                refreshSaveButton()
            }

            startEd.setText(formatTimeSlot(timeSlot.startTime))
            endEd.setText(formatTimeSlot(timeSlot.endTime))
            timesLayout.addView(view)

            startEd.setOnClickListener {
                // weekday.slots is the list timeSlot belongs to; with index it lets the picker
                // bound the time by the neighbouring slots.
                showTimePicker(index, timeSlot, 1, startEd, weekday.slots!!)
            }

            endEd.setOnClickListener {
                showTimePicker(index, timeSlot, 2, endEd, weekday.slots!!)
            }

            if (timeSlot.invalidState != 0) {
                // A blank but non-empty error puts the field in error styling without text under
                // it; the message goes to errorTxt instead, and the icon is removed.
                startLayout.error = " "
                startLayout.isErrorEnabled = true
                startLayout.errorIconDrawable = null
                endLayout.error = " "
                endLayout.isErrorEnabled = true
                endLayout.errorIconDrawable = null
                errorTxt.visibility = View.VISIBLE
                // State 2 is a range error, 3 a conflict, and 1 or any other non-zero value the
                // generic invalid message.
                errorTxt.text = when (timeSlot.invalidState) {
                    2 -> getString(StringRes.time_slot_range_error)
                    3 -> getString(StringRes.time_slot_conflict_error)
                    else -> getString(StringRes.time_slot_invalid_error)
                }
            } else {
                startLayout.isErrorEnabled = false
                endLayout.isErrorEnabled = false
                errorTxt.visibility = View.GONE
            }
        }
    }

    /**
     * which is 1 for the start field and 2 for the end field; startEd is the tapped field in both
     * cases. Bounds keep the slot at least 5 minutes long and clear of its neighbours.
     */
    private fun showTimePicker(index: Int, timeSlot: TimeSlot, which: Int, startEd: EditText, timeSlots: MutableList<TimeSlot>) {
        val timeCalendar = parseTimeToCalendar(if (which == 1) timeSlot.startTime else timeSlot.endTime)
        val listener = TimeSetListenerProxy.createProxy { hour: Int, minute: Int, second: Int ->
            onTimeSet(timeSlot, startEd, which, hour, minute, second)
        } as TimePickerDialog.OnTimeSetListener

        val timePicker = TimePickerDialog.newInstance(listener, timeCalendar.get(Calendar.HOUR_OF_DAY), timeCalendar.get(Calendar.MINUTE), false)

        timePicker.enableSeconds(false)
        // Hours step by 1 and minutes by 5, matching the 5-minute offsets used for the bounds
        // below.
        timePicker.setTimeInterval(1, 5)
        timePicker.setAccentColor(ThemeUtils.resolveColor(requireContext(), ColorRes.colorAccent, 0))
        // A start may not precede the previous slot's end and must be at least 5 minutes before
        // its own end. For example, previous end 12:00 and own end 17:00 allow 12:00 to 16:55.
        if (which == 1) {
            if (index > 0) {
                val startBeforeCalendar = parseTimeToCalendar(timeSlots[index - 1].endTime)
                timePicker.setMinTime(startBeforeCalendar.get(Calendar.HOUR_OF_DAY), startBeforeCalendar[Calendar.MINUTE], startBeforeCalendar[Calendar.SECOND])
            }
            val startEndCalendar = parseTimeToCalendar(timeSlot.endTime)
            startEndCalendar.add(Calendar.MINUTE, -5)
            timePicker.setMaxTime(startEndCalendar.get(Calendar.HOUR_OF_DAY), startEndCalendar.get(Calendar.MINUTE), startEndCalendar.get(Calendar.SECOND))
        } else {
            val endStartCalendar = parseTimeToCalendar(timeSlot.startTime)
            endStartCalendar.add(Calendar.MINUTE, 5)
            // A slot that is not last ends between its start plus 5 minutes and the next slot's
            // start. For example, start 09:00 and next start 13:00 allow 09:05 to 13:00.
            if (index < timeSlots.size - 1) {
                timePicker.setMinTime(endStartCalendar.get(Calendar.HOUR_OF_DAY), endStartCalendar.get(Calendar.MINUTE), endStartCalendar.get(Calendar.SECOND))
                val endAfterCalendar = parseTimeToCalendar(timeSlots[index + 1].startTime)
                timePicker.setMaxTime(endAfterCalendar.get(Calendar.HOUR_OF_DAY), endAfterCalendar.get(Calendar.MINUTE), endAfterCalendar.get(Calendar.SECOND))
            } else {
                // For the last slot, each 5-minute point from 00:05 up to, but not including,
                // start plus 5 is disabled. setMinTime would also exclude 00:00. For example,
                // start 09:00 disables 00:05 through 09:00, leaving 00:00 and 09:05 onward.
                val endFriendlyCalendar = Calendar.getInstance().apply {
                    time = endStartCalendar.time
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 5)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                val disabledTimes = mutableListOf<Timepoint>()
                while (endFriendlyCalendar.before(endStartCalendar)) {
                    disabledTimes.add(Timepoint(endFriendlyCalendar.get(Calendar.HOUR_OF_DAY), endFriendlyCalendar.get(Calendar.MINUTE)))
                    endFriendlyCalendar.add(Calendar.MINUTE, 5)
                }

                timePicker.setDisabledTimes(disabledTimes.toTypedArray())
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Dark theme follows the system setting only on Android 10 and later.
            timePicker.setThemeDark(AndroidUtils.isDarkMode(context))
        }

        AndroidUtils.showTimePicker(this, timePicker, "Timepickerdialog")
    }

    /**
     * Writes the picked time into the slot and field, then resets every slot marked 3 anywhere in
     * the snapshot to 0. The edited slot alone is marked 3 again when longTimeSlots is empty.
     * Seconds are always stored as zero; second only feeds the midnight check.
     */
    private fun onTimeSet(_timeSlot: TimeSlot, startEd: EditText, which: Int, hourOfDay: Int, minute: Int, second: Int) {
        viewModel.isOnlyTimeSlot(_timeSlot)
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hourOfDay)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        startEd.setText(formatTime(cal.timeInMillis))
        if (which == 1) { // Start
            _timeSlot.startTime = formatTimeCompact(cal.timeInMillis)
        } else { // End
            if (hourOfDay == 0 && minute == 0 && second == 0) {
                // An end picked at 00:00 is stored as 240000 rather than the formatTimeCompact
                // result, so it compares above every other end, for instance against the 234500
                // limit in onBindViewHolder.
                _timeSlot.endTime = "240000"
            } else {
                _timeSlot.endTime = formatTimeCompact(cal.timeInMillis)
            }
        }
        // Clear conflict marks on every slot of the week
        viewModel.weekdaysSnapshot.forEach { weekday ->
            weekday.slots?.forEach { slot ->
                if (slot.invalidState == 3) {
                    slot.invalidState = 0
                }
            }
        }

        if (viewModel.longTimeSlots.isEmpty()) _timeSlot.invalidState = 3

        persistWeek()
        // Every day is rebound so marks cleared on other weekdays disappear from the screen too.
        weekAdapter.notifyDataSetChanged()
        refreshSaveButton()
    }

    /**
     * Its only step is clearLongSlotFlags on the view model; it runs after add, switch and time
     * edits.
     */
    private fun persistWeek() {
        viewModel.clearLongSlotFlags()
    }
}
