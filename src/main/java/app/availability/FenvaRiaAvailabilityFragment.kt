/*
 * Shows and edits availability settings kept in a view model shared with the host activity: weekly
 * work hours, special-day overrides, the time zone, a buffer-time duration and linked Google and
 * Outlook calendar accounts. Two inner RecyclerView adapters read their rows straight from the
 * view model, and LiveData observers on the slot count and the weekday count trigger full rebinds
 * of the weekly and special-day lists. Editor screens open by replacing fragment_container with a
 * back-stack entry, while the time zone returns through an activity result launcher. Edits end in
 * updateSaveButton, which enables the toolbar Save button only while the view model reports
 * pending changes. Save calls commit, and the commit status observer then shows progress, finishes
 * the activity or rebuilds the menu.
 */
package app.availability

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.text.format.DateUtils.FORMAT_ABBREV_ALL
import android.text.format.DateUtils.FORMAT_SHOW_DATE
import android.text.format.DateUtils.FORMAT_SHOW_YEAR
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.talmelor.central.auth.OAuthViewModel.Companion.SERVICE_GOOGLE_CALENDAR
import com.talmelor.central.auth.OAuthViewModel.Companion.SERVICE_OUTLOOK_CALENDAR
import com.belrazo.binder.ui.action.CommitStatus
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.calendar.TimeZoneActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log

import app.ui.base.BaseViewFragment
import com.talmelor.pestdaily.R
import app.calendar.TimeZoneItem
import app.resource.LoadResult
import app.resource.LoadResult.LoadState.COMPLETED
import app.util4.DateTimeUtils
import app.calendar2.GoogleAccount
import app.calendar2.OutlookAccount
import util.StringUtils

/**
 * The host activity's layout must contain fragment_container, because every screen this fragment
 * opens as a fragment replaces that container through parentFragmentManager.
 */
class FenvaRiaAvailabilityFragment : BaseViewFragment() {

    /**
     * Scoped to the host activity in onCreate, so its state outlives this fragment's view while
     * the fragment is replaced and later popped back from the back stack.
     */
    private lateinit var viewModel: FenvaRiaAvailabilityViewModel
    private lateinit var weekRecyclerView: RecyclerView
    private lateinit var weekAdapter: WeekAdapter

    private lateinit var specialHoursRecyclerView: RecyclerView
    private lateinit var specialHoursAdapter: SpecialHoursAdapter
    private lateinit var timezoneTv: TextView

    private lateinit var bufferTimeSwitch: MaterialSwitch

    private lateinit var durationTv: TextView
    private lateinit var durationGroup: Group

    private lateinit var calendarLayout: ViewGroup
    /**
     * Inflated on first use and reused afterwards; a non-null parent is what marks the row as
     * currently shown in calendarLayout.
     */
    private var googleAccountView: View? = null
    private var outlookAccountView: View? = null

    /**
     * Remembers the last nonzero buffer while the switch is off. For example, with 30 minutes set,
     * switching off stores 30 and sets 0, and switching on restores 30. If the switch starts off,
     * the first switch-on uses 15.
     */
    private var bufferDuration: Long = 15L

    /**
     * Registered when the fragment is constructed, as the Activity Result API requires
     * registration before the fragment is created; results arrive in onTimeZoneResult.
     */
    private val timeZoneLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            onTimeZoneResult(
                result
            )
        }

    /**
     * Null until onCreateOptionsMenu runs, so setSaveEnabled does nothing before then;
     * onCreateOptionsMenu calls updateSaveButton itself to catch up.
     */
    private var saveMenuItem: MenuItem? = null

    /**
     * Only RESULT_OK is handled. The picked TimeZoneItem comes from the Serializable extra "data",
     * and the Save state is refreshed even when no data intent came back. A cancelled picker
     * changes nothing.
     */
    private fun onTimeZoneResult(result: ActivityResult) {
        Log.d(TAG, "mTimeZoneLauncher result={}", result)
        if (result.resultCode == Activity.RESULT_OK) {
            if (result.data != null) {
                viewModel.setTimeZoneInfo(result.data!!.extras!!.getSerializable("data") as TimeZoneItem?)
                updateTimezoneText()
            }
            updateSaveButton()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onWeekChanged(integer: Int?) {
        updateSaveButton()
        weekAdapter.notifyDataSetChanged()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSpecialHoursChanged(integer: Int?) {
        updateSaveButton()
        specialHoursAdapter.notifyDataSetChanged()
    }

    private fun onSyncCompleted(result: LoadResult<*>?) {
        // Only a COMPLETED disconnect refreshes the rows; loading, failed and null results are
        // ignored. The refresh removes the row of an account that is no longer linked.
        if (result?.state == COMPLETED) {
            // disconnect account complete, refresh ui
            refreshGoogleAccount()
            refreshOutlookAccount()
        }
    }

    /**
     * Added to the back stack so Back returns here; the view parameter is unused.
     */
    private fun openWorkHours(view: View) {
        val beginTransaction = parentFragmentManager.beginTransaction()
        beginTransaction.replace(
            R.id.fragment_container,
            WeekScheduleFragment.newInstance(),
            WeekScheduleFragment.getLogTag()
        )
        beginTransaction.addToBackStack(null)
        beginTransaction.commit()
    }

    private fun openAddCalendar(view: View) {
        val bt = parentFragmentManager.beginTransaction()
        bt.replace(R.id.fragment_container, AddCalendarFragment.newInstance(), "AddCalendarFragment")
        bt.addToBackStack(null)
        bt.commit()
    }

    /**
     * The chosen zone comes back through timeZoneLauncher to onTimeZoneResult.
     */
    private fun openTimeZonePicker(view: View) {
        val intent = Intent(activity, TimeZoneActivity::class.java)
        timeZoneLauncher.launch(intent)
    }

    private fun openSpecialDayEditor(view: View) {
        // Clears the selected special day before opening the editor, unlike onEditClick, which
        // sets the tapped day before opening the same editor.
        viewModel.setSpecialDay(null)
        val beginTransaction = parentFragmentManager.beginTransaction()
        beginTransaction.replace(
            R.id.fragment_container,
            AvailabilityFragment.newInstance(),
            AvailabilityFragment.getLogTag()
        )
        beginTransaction.addToBackStack(null)
        beginTransaction.commit()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onBufferToggled(button: CompoundButton, isChecked: Boolean) {
        // The backup has to happen before the view model is set to 0; otherwise the 0 would be all
        // that remained to restore.
        if (!isChecked) {  // backup the old value
            bufferDuration = viewModel.getDurationMinutes()
        }
        durationGroup.visibility = if (isChecked) View.VISIBLE else View.GONE
        // set the new value
        viewModel.setDurationMinutes(if (isChecked) bufferDuration else 0)

        updateDurationText()
        updateSaveButton()
    }

    /**
     * COMMITTING swaps the Save button for a progress layout. COMMITTED finishes the whole host
     * activity, not just this fragment. FAILED invalidates the options menu, so
     * onCreateOptionsMenu rebuilds the Save button and re-checks whether it is enabled. Null and
     * other states do nothing.
     */
    private fun onActionStateChanged(status: CommitStatus?) {
        when (status) {
            CommitStatus.COMMITTING -> {
                saveMenuItem?.setActionView(R.layout.layout_menu_progress)
            }
            CommitStatus.COMMITTED -> {
                requireActivity().finish() // finish page after commit completed
            }
            CommitStatus.FAILED -> {
                activity?.invalidateOptionsMenu() // refresh the menu action view
                // failed to save
            }

            else -> {}
        }
    }

    /**
     * Any state other than COMPLETED, null included, is only logged as a warning.
     */
    private fun onCalendarStateChanged(result: LoadResult<*>?) {
        when (result?.state) {
            COMPLETED -> {
                refreshGoogleAccount()
                refreshOutlookAccount()
            }

            else -> {
                Log.w(TAG, "observe: unknown state!")

            }
        }
    }

    /**
     * When Google is linked and its row is not attached, fills the row and adds it; the parent
     * check keeps the same view from being added twice, which addView would reject. When Google is
     * unlinked, the attached row is removed but the view is kept for reuse. Text is set only while
     * attaching, and a missing saved login shows an empty account name.
     */
    private fun refreshGoogleAccount() {
        Log.d(TAG, "refreshGoogleAccount: ");
        if (GoogleAccount.isLinked) {
            if (googleAccountView == null) {
                googleAccountView =
                    layoutInflater.inflate(R.layout.item_calendar_account, calendarLayout, false)
            }
            if (googleAccountView?.parent == null) {
                googleAccountView?.let { accountView ->
                    val serviceNameTv = accountView.findViewById<TextView>(R.id.tv_title)
                    val userNameTv = accountView.findViewById<TextView>(R.id.tv_subtitle)
                    val imageView = accountView.findViewById<ImageView>(R.id.iv_icon)
                    serviceNameTv.setText(R.string.Google_Calendar)
                    val data = viewModel.getSavedLoginInfo(SERVICE_GOOGLE_CALENDAR)
                    val accountName = data?.accountName ?: ""
                    userNameTv.text = accountName
                    imageView.setImageResource(R.drawable.ic_google_calendar)

                    // Tapping the row opens the disconnect screen for this account.
                    accountView.setOnClickListener { v: View -> onDisconnectGoogle(v) }
                    calendarLayout.addView(accountView)
                }
            }
        } else if (googleAccountView?.parent != null) {
            calendarLayout.removeView(googleAccountView)
        }
    }

    /**
     * Passes the type key and the saved Google login info, which may be null, to the disconnect
     * screen. This fragment observes disconnectResult to refresh the rows afterwards.
     */
    private fun onDisconnectGoogle(view: View) {
        val bt = parentFragmentManager.beginTransaction()
        bt.replace(
            R.id.fragment_container,
            DisconnectCalendarFragment.newInstance(
                "calendar_type_google", viewModel.getSavedLoginInfo(SERVICE_GOOGLE_CALENDAR)
            ),
            "DisconnectCalendarFragment"
        )
        bt.addToBackStack(null)
        bt.commit()
    }

    /**
     * Works the same way as refreshGoogleAccount, with its own cached row, title, icon and login
     * key.
     */
    private fun refreshOutlookAccount() {
        Log.d(TAG, "refreshOutlookAccount: ");
        if (OutlookAccount.isLinked) {
            if (outlookAccountView == null) {
                outlookAccountView =
                    layoutInflater.inflate(R.layout.item_calendar_account, calendarLayout, false)

            }
            if (outlookAccountView?.parent == null) {
                outlookAccountView?.let { accountView ->
                    val serviceNameTv = accountView.findViewById<TextView>(R.id.tv_title)
                    val userNameTv = accountView.findViewById<TextView>(R.id.tv_subtitle)
                    val imageView = accountView.findViewById<ImageView>(R.id.iv_icon)
                    serviceNameTv.setText(R.string.Outlook_Calendar)
                    val data = viewModel.getSavedLoginInfo(SERVICE_OUTLOOK_CALENDAR)
                    val accountName = data?.accountName ?: ""
                    userNameTv.text = accountName
                    imageView.setImageResource(R.drawable.ic_outlook_calendar)

                    accountView.setOnClickListener { v: View -> onDisconnectOutlook(v) }
                    calendarLayout.addView(accountView)
                }
            }
        } else if (outlookAccountView?.parent != null) {
            calendarLayout.removeView(outlookAccountView)
        }
    }

    /**
     * Same as onDisconnectGoogle, but with the Outlook type key and saved Outlook login info.
     */
    private fun onDisconnectOutlook(view: View) {
        val bt = parentFragmentManager.beginTransaction()
        bt.replace(
            R.id.fragment_container,
            DisconnectCalendarFragment.newInstance(
                "calendar_type_outlook", viewModel.getSavedLoginInfo(SERVICE_OUTLOOK_CALENDAR)
            ),
            "DisconnectCalendarFragment"
        )
        bt.addToBackStack((null))
        bt.commit()
    }

    /**
     * Parses both strings with the view model's date format. A single day, or an end that is empty
     * or equal to the start string, shows one abbreviated date with its year. For a longer range
     * the end always shows its year, and the start shows it only when the two years differ. A
     * range inside one year reads "month day - month day, year", and one that crosses a year shows
     * a year on both sides.
     */
    fun formatDateRange(startDate: String, endDate: String?): String {
        val start = viewModel.getDateFormat().parse(startDate)

        // These base flags have no year and are used only for the start of a multi-day range.
        val flags = FORMAT_ABBREV_ALL or FORMAT_SHOW_DATE
        var shortStr = DateUtils.formatDateTime(
            requireContext(), start.time,
            FORMAT_ABBREV_ALL or FORMAT_SHOW_DATE or FORMAT_SHOW_YEAR
        )
        // The check compares the raw strings, so only identical start and end strings count as a
        // single day.
        if (!TextUtils.isEmpty(endDate) && startDate != endDate) {
            val end = viewModel.getDateFormat().parse(endDate)
            val start2 = DateUtils.formatDateTime(
                requireContext(), start.time,
                if (DateTimeUtils.isSameYear(
                        start.time,
                        end.time
                    )
                ) flags else FORMAT_SHOW_YEAR or flags
            )
            val end2 = DateUtils.formatDateTime(
                requireContext(), end.time,
                FORMAT_SHOW_YEAR or FORMAT_SHOW_DATE or FORMAT_ABBREV_ALL
            )
            shortStr = String.format("%s - %s", start2, end2)
        }

        return shortStr
    }

    /**
     * While the field is empty, the dialog's OK button stays disabled. Entered values are held
     * between 1 and 180 minutes: "0" becomes "1" and "250" becomes "180".
     */
    private class DurationTextWatcher(
        private val dialog: AlertDialog,
        private val text: TextInputEditText
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            if (s == null || s.length == 0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                return
            } else {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            }
            val minute = s.toString().toInt()
            // only for min and max
            if (minute == 0) {
                text.setText("1")
                text.setSelection(text.text.toString().length)
            } else if (minute > 180) {
                text.setText(180.toString())
                text.setSelection(
                    text.text.toString().length
                )
            }
        }
    }

    /**
     * The view model is fetched here because onViewCreated and the options menu both read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activityVm = ViewModelProvider(requireActivity())
        viewModel = activityVm.get(FenvaRiaAvailabilityViewModel::class.java)
    }

    /**
     * Clears the menu first so only the save menu remains. The save item's action view is replaced
     * with a MenuButton so taps reach onSaveClicked, and its enabled state is then set from
     * hasPendingChanges. This also runs again after invalidateOptionsMenu, which replaces the
     * progress view.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_save, menu)

        saveMenuItem = menu.findItem(R.id.action_save)

        if (saveMenuItem != null) {
            val button = MenuButton(requireContext()).also {
                it.setText(getString(R.string.Save))
                it.setOnClickListener { v: View -> onSaveClicked(v) }
            }
            saveMenuItem?.setActionView(button)
            saveMenuItem?.isVisible = true
        }

        updateSaveButton()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The inflated view is also stored in contentView, a field inherited from
        // BaseViewFragment.
        return inflater.inflate(R.layout.fragment_meet_request_availability, container, false).also {
            contentView = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this flag, onCreateOptionsMenu is never called and no Save button appears.
        super.setHasOptionsMenu(true)

        // initData runs before any observer is attached and before the durations and time zone are
        // read below.
        viewModel.initData()
        viewModel.slotCount.observe(viewLifecycleOwner) { e: Int? -> onWeekChanged(e) }
        viewModel.weekdayCount.observe(viewLifecycleOwner) { e: Int? ->
            onSpecialHoursChanged(
                e
            )
        }

        // add for work hours
        weekRecyclerView = view.findViewById(R.id.recyclerview_week)
        weekRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        weekAdapter = WeekAdapter()
        weekRecyclerView.adapter = weekAdapter


        view.findViewById<View>(R.id.tv_edit_work_hours)
            .setOnClickListener { v: View -> openWorkHours(v) }
        view.findViewById<View>(R.id.tv_add_calendar)
            .setOnClickListener { v: View -> openAddCalendar(v) }
        view.findViewById<View>(R.id.layout_timezone)
            .setOnClickListener { v: View -> openTimeZonePicker(v) }
        timezoneTv = view.findViewById(R.id.tv_timezone)
        updateTimezoneText()

        // add for special days
        specialHoursRecyclerView = view.findViewById(R.id.recyclerview_special_hours)
        specialHoursRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        specialHoursAdapter = SpecialHoursAdapter()
        specialHoursRecyclerView.adapter = specialHoursAdapter

        view.findViewById<View>(R.id.tv_add_special_hours)
            .setOnClickListener(this::openSpecialDayEditor)

        bufferTimeSwitch = view.findViewById(R.id.switch_buffer_time)
        durationTv = view.findViewById(R.id.tv_duration)
        durationGroup = view.findViewById(R.id.mr_duration_group)
        val duration = viewModel.getDurationMinutes()
        // The switch is set before its listener is attached, so this first value does not fire
        // onBufferToggled and does not overwrite bufferDuration.
        bufferTimeSwitch.isChecked = duration > 0
        durationGroup.visibility = if (bufferTimeSwitch.isChecked) View.VISIBLE else View.GONE
        bufferTimeSwitch.setOnCheckedChangeListener { b: CompoundButton, ic: Boolean ->
            onBufferToggled(
                b, ic
            )
        }
        durationTv.setOnClickListener(this::onDurationClicked)
        updateDurationText()

        viewModel.getCommitStatus().observe(viewLifecycleOwner) { e: CommitStatus ->
            onActionStateChanged(
                e
            )
        }

        // Add for connected account
        calendarLayout = view.findViewById(R.id.calendar_layout)
        viewModel.loginResult.observe(viewLifecycleOwner) { e: LoadResult<*>? ->
            onCalendarStateChanged(
                e
            )
        }
        viewModel.disconnectResult.observe(viewLifecycleOwner) { e: LoadResult<*>? ->
            onSyncCompleted(e)
        }
        // Builds rows for accounts that are already linked when the view opens; later changes
        // arrive through the two observers above.
        refreshGoogleAccount()
        refreshOutlookAccount()
    }

    private fun onSaveClicked(view: View) {
        saveAvailability()
    }

    private fun onDurationClicked(view: View) {
        showDurationDialog()
    }

    private fun saveAvailability() {
        viewModel.commit()
    }

    /**
     * When there is no time zone info, the label keeps whatever text it already shows.
     */
    private fun updateTimezoneText() {
        val info = viewModel.getTimeZoneInfo()
        if (info != null) {
            timezoneTv.text = info.getReadableName()
        }
    }

    private fun updateDurationText() {
        durationTv.text =
            getString(R.string.x_minutes, viewModel.getDurationMinutes())
    }

    /**
     * Called after each change made on this screen, so Save is enabled only while the view model
     * reports unsaved edits.
     */
    private fun updateSaveButton() {
        if (viewModel.hasPendingChanges()) {
            setSaveEnabled(true)
        } else {
            setSaveEnabled(false)
        }
    }

    private fun setSaveEnabled(enabled: Boolean) {
        // Acts on the current action view, which is either the MenuButton or the progress layout,
        // and does nothing before the menu exists.
        saveMenuItem?.actionView?.isEnabled = enabled
    }

    /**
     * The current minutes are filled in before the watcher is attached, so the watcher only reacts
     * to the user's edits. The watcher is added after create() because it needs the dialog whose
     * OK button it toggles.
     */
    private fun showDurationDialog() {
        val inflater = requireActivity().layoutInflater
        val customView = inflater.inflate(R.layout.dialog_text_input, null)

        val text: TextInputEditText = customView.findViewById(R.id.text_input_edit_text)
        text.setText(viewModel.getDurationMinutes().toString())
        val alertDialog: AlertDialog = MaterialAlertDialogBuilder(requireContext()).apply {
            setTitle(R.string.Buffer_Time)
            setView(customView)
            setPositiveButton(getString(R.string.OK)) { dialog: DialogInterface, _: Int ->
                onDurationConfirmed(text, dialog)
            }
        }.create()
        text.addTextChangedListener(DurationTextWatcher(alertDialog, text))

        alertDialog.show()
    }

    /**
     * Stores the entered minutes (for example "45" gives 45), then refreshes the duration label
     * and the Save state. It does not change the switch or bufferDuration.
     */
    private fun onDurationConfirmed(editText: TextInputEditText, dialog: DialogInterface) {
        // an empty or zero input falls back to one minute
        val duration: Long =
            if (!TextUtils.isEmpty(editText.text) && editText.text.toString().toLong() != 0L)
                editText.text.toString().toLong() else 1
        viewModel.setDurationMinutes(duration)
        updateDurationText()

        updateSaveButton()
    }

    /**
     * Keeps no copy of the data; each bind reads getWeekdays() from the view model, so
     * notifyDataSetChanged after a view-model change is enough.
     */
    inner class WeekAdapter : RecyclerView.Adapter<WeekViewHolder>() {
        override fun onBindViewHolder(holder: WeekViewHolder, position: Int) {
            val weekDay = viewModel.getWeekdays().get(position)
            var dayString: String = getString(R.string.Sunday)
            // dayOfWeek runs from 0 for Sunday to 6 for Saturday (for example, 3 gives Wednesday);
            // any value outside that range is labelled Sunday.
            dayString = when (weekDay.dayOfWeek) {
                0 -> getString(R.string.Sunday)
                1 -> getString(R.string.Monday)
                2 -> getString(R.string.Tuesday)
                3 -> getString(R.string.Wednesday)
                4 -> getString(R.string.Thursday)
                5 -> getString(R.string.Friday)
                6 -> getString(R.string.Saturday)

                else -> getString(R.string.Sunday)
            }
            holder.titleView.text = dayString

            // Holders are recycled, so the old slot views must be cleared, or they would pile up
            // on each rebind.
            holder.timesLayout.removeAllViews()

            // Add available times
            if (!weekDay.slots.isNullOrEmpty() && !weekDay.isClose) {
                weekDay.slots?.forEach { slot -> addSlotView(holder.timesLayout, slot) }
            } else {  // Add close
                addSlotView(holder.timesLayout, null)
            }
        }

        /**
         * A null slot produces the "Closed" row; otherwise the row shows "start - end" formatted
         * by formatTimeSlot.
         */
        private fun addSlotView(layout: LinearLayout, slot: TimeSlot?) {
            val slotTv = LayoutInflater.from(requireContext()).inflate(R.layout.item_time_slot, null)
            val timeTv = slotTv.findViewById<TextView>(R.id.tv_time)
            if (slot == null) {
                timeTv.text = getString(R.string.Closed)
            } else {
                val start = formatTimeSlot(slot.startTime)
                val end = formatTimeSlot(slot.endTime)
                timeTv.text = String.format("%s - %s", start, end)
            }
            layout.addView(slotTv)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeekViewHolder {
            val weekView = LayoutInflater.from(requireContext()).inflate(R.layout.item_week_day, parent, false)
            return WeekViewHolder(weekView)
        }

        override fun getItemCount(): Int {
            return viewModel.getWeekdays().size
        }
    }

    inner class WeekViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val timesLayout: LinearLayout = itemView.findViewById(R.id.layout_times)
    }

    /**
     * Like WeekAdapter, it reads getSpecialDays() from the view model on every bind and count.
     */
    inner class SpecialHoursAdapter : RecyclerView.Adapter<SpecialHoursViewHolder>() {
        override fun onBindViewHolder(holder: SpecialHoursViewHolder, position: Int) {
            holder.bind(viewModel.getSpecialDays()[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpecialHoursViewHolder {
            val weekView =
                LayoutInflater.from(requireContext()).inflate(R.layout.item_special_hours, parent, false)
            return SpecialHoursViewHolder(weekView)
        }

        override fun getItemCount(): Int {
            return viewModel.getSpecialDays().size
        }
    }

    inner class SpecialHoursViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val titleTv: TextView = itemView.findViewById(R.id.tv_title)
        val infoTv: TextView = itemView.findViewById(R.id.tv_info)
        val closeIcon: ImageView = itemView.findViewById(R.id.iv_close)

        /**
         * Removes the first equal entry from the view model's own mutable list, then redraws the
         * list and re-checks Save.
         */
        fun onDeleteClick(specialDay: RoutingSpecialDay, v: View) {
            viewModel.getSpecialDays().remove(specialDay)
            specialHoursAdapter.notifyDataSetChanged()

            updateSaveButton()
        }

        /**
         * Sets the tapped day as the one being edited before opening the editor with a back-stack
         * entry.
         */
        fun onEditClick(specialDay: RoutingSpecialDay, v: View) {
            viewModel.setSpecialDay(specialDay)
            val beginTransaction = parentFragmentManager.beginTransaction()
            beginTransaction.replace(
                R.id.fragment_container,
                AvailabilityFragment.newInstance(),
                AvailabilityFragment.getLogTag()
            )
            beginTransaction.addToBackStack(null)
            beginTransaction.commit()
        }

        /**
         * Listeners are set again on each bind, so a recycled holder always acts on the day it
         * currently shows. Two open slots show as "a - b, c - d", and no slots or isClose shows
         * "Closed".
         */
        fun bind(specialDay: RoutingSpecialDay) {
            titleTv.text = formatDateRange(specialDay.startDate, specialDay.endDate)

            if (specialDay.slots.isNullOrEmpty() || specialDay.isClose) {
                infoTv.text = getString(R.string.Closed)
            } else {
                val ranges: MutableList<String> = ArrayList()
                specialDay.slots?.forEach { slot ->
                    val start = formatTimeSlot(slot.startTime)
                    val end = formatTimeSlot(slot.endTime)
                    ranges.add(String.format("%s - %s", start, end))
                }
                infoTv.text = StringUtils.join(ranges, ", ")
            }

            closeIcon.setOnClickListener { v: View -> onDeleteClick(specialDay, v) }
            itemView.setOnClickListener { v: View -> onEditClick(specialDay, v) }
        }
    }

    companion object {
        private const val TAG = "FenvaRiaAvailabilityFragment"

        /**
         * Returns the fragment with an empty arguments bundle.
         */
        fun newInstance(): Fragment {
            val args = Bundle()
            val fragment: Fragment = FenvaRiaAvailabilityFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
