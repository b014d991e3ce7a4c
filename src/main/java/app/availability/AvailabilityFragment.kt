/*
 * Edits one special day of the shared availability view model: a date range, open or closed, and
 * one time slot. onCreate copies the day the view model marks for editing into local fields, or
 * starts a new one for today. The pickers and the switch change only these fields and refresh the
 * labels through updateViews. Save builds a new RoutingSpecialDay, hands it to saveSpecialDay with
 * the original day so that day is replaced, and pops back.
 */
package app.availability

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.ui.base.BaseViewFragment
import com.belrazo.binder.ui.widget.MenuButton
import com.talmelor.pestdaily.R
import java.util.Calendar

/**
 * Edits one special day of the availability: a date range, closed or open, and its hours. The day
 * comes from the shared view model (null for a new one); Save puts it back there and closes.
 */
class AvailabilityFragment : BaseViewFragment() {

    private lateinit var viewModel: FenvaRiaAvailabilityViewModel
    /**
     * Kept so saveSpecialDay can find and replace the entry being edited. It is null when the day
     * is new.
     */
    private var original: RoutingSpecialDay? = null

    private lateinit var startDate: String
    private var endDate: String? = null
    private var isClose = false
    private lateinit var slot: TimeSlot

    private lateinit var startDateTv: TextView
    private lateinit var endDateTv: TextView
    private lateinit var startTimeTv: TextView
    private lateinit var endTimeTv: TextView
    private lateinit var timesLayout: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(FenvaRiaAvailabilityViewModel::class.java)
        original = viewModel.getSpecialDay()
        val day = original
        if (day != null) {
            startDate = day.startDate
            endDate = day.endDate
            isClose = day.isClose
            // Only the first slot is edited. A day with no slots starts at 9:00 to 17:00.
            slot = day.slots?.firstOrNull()?.clone() ?: TimeSlot("090000", "170000")
        } else {
            // A new day is today, as a one-day range, in the view model's "yyyyMMdd" format.
            startDate = viewModel.getDateFormat().format(Calendar.getInstance().time)
            endDate = startDate
            isClose = false
            slot = TimeSlot("090000", "170000")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.fragment_special_day, container, false)
        return contentView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Cleared first, so only this screen's Save shows.
        menu.clear()
        inflater.inflate(R.menu.menu_save, menu)
        menu.findItem(R.id.action_save)?.let { item ->
            MenuButton(requireContext()).apply {
                setText(getString(R.string.Save))
                setOnClickListener { save() }
            }.also { item.actionView = it }
            item.isVisible = true
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        startDateTv = view.findViewById(R.id.tv_start_date)
        endDateTv = view.findViewById(R.id.tv_end_date)
        startTimeTv = view.findViewById(R.id.tv_start_time)
        endTimeTv = view.findViewById(R.id.tv_end_time)
        timesLayout = view.findViewById(R.id.layout_times)
        val closedSwitch = view.findViewById<CompoundButton>(R.id.switch_closed)

        // Set before the listener is attached, so the first value does not trigger a refresh.
        closedSwitch.isChecked = isClose
        closedSwitch.setOnCheckedChangeListener { _, checked ->
            isClose = checked
            updateViews()
        }
        startDateTv.setOnClickListener { pickDate(true) }
        endDateTv.setOnClickListener { pickDate(false) }
        startTimeTv.setOnClickListener { pickTime(true) }
        endTimeTv.setOnClickListener { pickTime(false) }
        updateViews()
    }

    private fun updateViews() {
        startDateTv.text = formatDate(startDate)
        // An open-ended range shows its start as the end.
        endDateTv.text = formatDate(endDate ?: startDate)
        startTimeTv.text = formatTimeSlot(slot.startTime)
        endTimeTv.text = formatTimeSlot(slot.endTime)
        timesLayout.visibility = if (isClose) View.GONE else View.VISIBLE
    }

    private fun formatDate(date: String): String {
        // A date that fails to parse is shown as the raw string.
        val time = viewModel.getDateFormat().parse(date)?.time ?: return date
        return DateUtils.formatDateTime(
            requireContext(), time,
            DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
        )
    }

    /** The end date never falls before the start: moving one past the other moves both. */
    private fun pickDate(start: Boolean) {
        val calendar = Calendar.getInstance()
        // The dialog opens on the date being changed, and on today if that date fails to parse.
        viewModel.getDateFormat().parse(if (start) startDate else endDate ?: startDate)?.let { calendar.time = it }
        DatePickerDialog(requireContext(), { _, year, month, dayOfMonth ->
            val picked = Calendar.getInstance()
            picked.set(year, month, dayOfMonth)
            val date = viewModel.getDateFormat().format(picked.time)
            if (start) {
                startDate = date
                // Comparing "yyyyMMdd" strings follows calendar order. For example, moving the
                // start to the 15th while the end is the 10th of the same month moves the end to
                // the 15th too.
                if ((endDate ?: date) < date) endDate = date
            } else {
                endDate = date
                if (date < startDate) startDate = date
            }
            updateViews()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    /** End 00:00 means the end of the day ("240000"); the end must come after the start. */
    private fun pickTime(start: Boolean) {
        val calendar = parseTimeToCalendar(if (start) slot.startTime else slot.endTime)
        TimePickerDialog(requireContext(), { _, hourOfDay, minute ->
            val time = String.format("%02d%02d00", hourOfDay, minute)
            if (start) {
                // A start not before the end is dropped with no message. With an end of "170000",
                // picking 18:00 ("180000") changes nothing.
                if (time < slot.endTime) slot.startTime = time
            } else {
                val end = if (hourOfDay == 0 && minute == 0) "240000" else time
                // With "240000", a midnight end sorts after any start.
                if (end > slot.startTime) slot.endTime = end
            }
            updateViews()
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show()
    }

    private fun save() {
        // A closed day is saved with null slots.
        val day = RoutingSpecialDay(startDate, endDate, if (isClose) null else mutableListOf(slot), isClose)
        viewModel.saveSpecialDay(original, day)
        parentFragmentManager.popBackStack()
    }

    companion object {
        private const val LOG_TAG = "AvailabilityFragment"

        fun newInstance(): Fragment {
            val fragment: Fragment = AvailabilityFragment()
            // Arrives with an empty argument bundle.
            fragment.arguments = Bundle()
            return fragment
        }

        fun getLogTag(): String {
            return LOG_TAG
        }
    }
}
