/*
 * Shows a list of meets (UserBinder) in a RecyclerView, reading rows from an AsyncListDiffer whose
 * current list sets the count and position lookups. Each MeetViewHolder fills a row with title,
 * day and month, time range and colours, then shows either one action button or an accept/decline
 * container. Every action view carries a CalendarEventViewHolder.EventTag holding the meet and a
 * numeric actionType. All clicks go to the single listener passed in, which can tell the actions
 * apart by that tag. The separate items list marks meets that should be offered a restart.
 */
package app.meets

import android.content.Context
import android.graphics.Paint
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.calendar.CalendarEventViewHolder
import app.res.ColorRes
import app.res.ColorResources
import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.util4.BoardMeetUtil
import theme.ThemeUtils
import app.model.UserBinder
import java.util.Calendar

internal class MeetsAdapter(context: Context, clickListener: View.OnClickListener?) :
    RecyclerView.Adapter<MeetsAdapter.MeetViewHolder>() {

    companion object {
        private val ASCENDING_ORDER = Comparator<UserBinder> { leftBinderObj, rightBinderObj ->
            compareStartTime(leftBinderObj, rightBinderObj)
        }
        private val DESCENDING_ORDER = Comparator<UserBinder> { leftBinderObj, rightBinderObj ->
            compareStartTimeDescending(leftBinderObj, rightBinderObj)
        }

        /**
         * Public accessor that always hands out the ascending comparator; the descending one is
         * not reachable through it.
         */
        val comparator
            get() = ASCENDING_ORDER

        /**
         * Orders by BoardMeetUtil.getSortTime; sort times 100 and 200 give a negative result, so
         * the left meet sorts first.
         */
        private fun compareStartTime(leftBinderObj: UserBinder, rightBinderObj: UserBinder): Int {
            val leftST = BoardMeetUtil.getSortTime(leftBinderObj)
            val rightST = BoardMeetUtil.getSortTime(rightBinderObj)
            return leftST.compareTo(rightST)
        }

        private fun compareStartTimeDescending(
            leftBinderObj: UserBinder,
            rightBinderObj: UserBinder
        ): Int {
            val leftST = BoardMeetUtil.getSortTime(leftBinderObj)
            val rightST = BoardMeetUtil.getSortTime(rightBinderObj)
            // Negating flips the order: for 100 and 200, compareTo is negative, the negated value
            // is positive, and the meet at 200 sorts first.
            return -leftST.compareTo(rightST)
        }
    }

    private class DiffCallback : DiffUtil.ItemCallback<UserBinder>() {
        override fun areItemsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
            // Returns false for every pair, so the differ matches no old item to a new one and
            // areContentsTheSame is never reached; a new list is dispatched as removal of the old
            // rows plus insertion of the new ones.
            return false
        }

        override fun areContentsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
            return oldItem == newItem
        }
    }

    private val diffCallback = DiffCallback()
    /**
     * The differ owns the displayed list; getItemCount and onBindViewHolder both read its
     * currentList, so a row index from one is valid for the other.
     */
    val differ = AsyncListDiffer(this, diffCallback)
    /**
     * Context and listener are assigned in the init block at the end of the class; view holders
     * read both when they are created.
     */
    private val context: Context
    private val clickListener: View.OnClickListener?
    val items: MutableList<UserBinder> = ArrayList()

    override fun onBindViewHolder(holder: MeetViewHolder, position: Int) {
        val item = differ.currentList[position]
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeetViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(context).inflate(LayoutRes.meetItem, parent, false)
        return MeetViewHolder(view)
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    inner class MeetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Every view lookup is nullable, so every later use goes through a null check and a layout
         * without a given view simply skips that part.
         */
        private val titleView: TextView? = itemView.findViewById(IdRes.meetTitle)
        private val subtitleView: TextView? = itemView.findViewById(IdRes.meetSubtitle)
        private val joinButton: Button? = itemView.findViewById(IdRes.btnJoin)
        private val statusContainer: View? = itemView.findViewById(IdRes.statusContainer)
        private val declineButton: Button? = itemView.findViewById(IdRes.btnDecline)
        private val acceptButton: Button? = itemView.findViewById(IdRes.btnAccept)
        private val monthView: TextView? = itemView.findViewById(IdRes.dateMonth)
        private val dayView: TextView? = itemView.findViewById(IdRes.dateDay)
        /**
         * Theme colours are resolved once per holder and then reused by each bind.
         */
        private val pastColor = ThemeUtils.getColor(itemView, ColorRes.pastDateColor)
        private val accentColor = ThemeUtils.getColor(itemView, ColorRes.accentColor)

        private val defaultColor: Int

        init {
            defaultColor = context.resources.getColor(ColorResources.defaultTextColor)
            // The row and all three buttons share one listener: the row's tag is the meet itself,
            // while each button's tag is an EventTag set in refreshButtons.
            itemView.setOnClickListener(clickListener)
            if (joinButton != null) {
                joinButton.setOnClickListener(clickListener)
            }
            if (declineButton != null) {
                declineButton.setOnClickListener(clickListener)
            }
            if (acceptButton != null) {
                acceptButton.setOnClickListener(clickListener)
            }
        }

        /**
         * Picks at most one action, checking in this order: restart (actionType 4), join or rejoin
         * (1 or 2), start (0), then accept/decline (3 and 5). If no branch matches, the button and
         * the container stay hidden as bind left them.
         */
        private fun refreshButtons(meet: UserBinder, restart: Boolean) {
            if (restart) {
                joinButton?.let {
                    it.visibility = View.VISIBLE
                    val tag = CalendarEventViewHolder.EventTag()
                    tag.event = meet
                    tag.actionType = 4
                    it.tag = tag
                    it.setText(StringRes.restart)
                    Log.d("MeetsAdapter", "refreshButtons: restart")
                }
            } else if (BoardMeetUtil.canJoinMeetNow(meet, false, false)) {

                joinButton?.let {
                    it.visibility = View.VISIBLE
                    val tag = CalendarEventViewHolder.EventTag()
                    tag.event = meet
                    it.tag = tag
                    // Rejoin is offered when this meet's session key is the one the MeetManager
                    // reports as current; otherwise a plain join.
                    if (MeetManager.isCurrentMeet(meet.meetSessionKey)) {
                        tag.actionType = 2
                        it.setText(StringRes.rejoin)
                        Log.d("MeetsAdapter", "refreshButtons: rejoin")
                    } else {
                        tag.actionType = 1
                        it.setText(StringRes.join)
                        Log.d("MeetsAdapter", "refreshButtons: join")
                    }
                }
            } else if (BoardMeetUtil.isScheduledMeetStartable(meet)) {
                joinButton?.let {
                    it.visibility = View.VISIBLE
                    it.setText(StringRes.start)
                    val tag = CalendarEventViewHolder.EventTag()
                    tag.actionType = 0
                    tag.event = meet
                    it.tag = tag
                    Log.d("MeetsAdapter", "refreshButtons: start")
                }
            } else if (BoardMeetUtil.isAutoJoinPending(meet)) {
                // Accept and decline tags are set only when the container exists, and each button
                // receives its own tag.
                statusContainer?.let {
                    it.visibility = View.VISIBLE
                    val accept = CalendarEventViewHolder.EventTag()
                    accept.actionType = 3
                    accept.event = meet
                    acceptButton?.tag = accept
                    val decline = CalendarEventViewHolder.EventTag()
                    decline.actionType = 5
                    decline.event = meet
                    declineButton?.tag = decline
                    Log.d("MeetsAdapter", "refreshButtons: accept / decline")
                }
            }
        }

        /**
         * Holders are recycled, so bind resets every visual property a previous meet may have
         * changed: icons, strike-through, colours, subtitle and button visibility.
         */
        fun bind(meet: UserBinder) {
            val isPast = BoardMeetUtil.isExpired(meet)
            Log.d("MeetsAdapter", "bind: meet=$meet, isPast=$isPast")
            itemView.tag = meet
            // Set display name.
            titleView?.text = meet.displayName
            // The scheduled icon needs a meet that has a scheduled start, has not actually
            // started, has no participants and is not expired. The past branch below may still
            // replace it with the recording icon.
            if (meet.isMeet() &&
                meet.scheduledStartTime > 0 && meet.meetStartTime <= 0
                && !meet.hasParticipants() && !isPast
            ) {
                titleView?.setCompoundDrawablesWithIntrinsicBounds(
                    DrawableResources.icMeetScheduled,
                    0,
                    0,
                    0
                )
            } else {
                titleView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }

            val stime = BoardMeetUtil.getStartTime(meet)
            val etime = BoardMeetUtil.getEndTime(meet)
            // Start and end are formatted as time of day, combined with the app's time-format
            // flags from AndroidUtils.
            val sdate =
                DateUtils.formatDateTime(
                    context,
                    stime,
                    AndroidUtils.getTimeFormat(context) or DateUtils.FORMAT_SHOW_TIME
                )
            val edate =
                DateUtils.formatDateTime(
                    context,
                    etime,
                    AndroidUtils.getTimeFormat(context) or DateUtils.FORMAT_SHOW_TIME
                )

            // day and month of the start date
            val cal = Calendar.getInstance()
            cal.timeInMillis = stime
            dayView?.let {
                // %td gives the two-digit day of the month (the 5th becomes "05") and %tb the
                // abbreviated month name in the default locale.
                it.text = String.format("%td", cal)
            }
            monthView?.let {
                it.text = String.format("%tb", cal)
            }
            // Both action areas start hidden; refreshButtons shows again only the one it selects.
            joinButton?.visibility = View.GONE
            statusContainer?.visibility = View.GONE

            titleView?.let {
                // Clears any strike-through left over from a previous bind.
                it.paintFlags = it.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }

            val found = items.find {
                it == meet
            }

            // A meet found in items counts as restartable, which overrides the past styling and
            // selects the restart button.
            val restart = found != null
            // Past meets that are not restartable get the past colours and the time range; a
            // recording icon, tinted from the theme, is added only when a record resource is
            // present.
            if (isPast && !restart) {
                monthView?.setTextColor(pastColor)
                dayView?.setTextColor(pastColor)
                subtitleView?.text = context.getString(StringRes.meetTimeRange, sdate, edate)
                if (meet.meetRecordResource != null) {
                    titleView?.setCompoundDrawablesWithIntrinsicBounds(
                        DrawableResources.icMeetRecording,
                        0,
                        0,
                        0
                    )
                    titleView?.let {
                        it.compoundDrawables?.let { drawables ->
                            drawables[0]?.let { drawable ->
                                DrawableCompat.setTint(
                                    drawable,
                                    ThemeUtils.getColor(titleView, ColorRes.recordingIconTint)
                                )
                            }
                        }
                    }
                }
            } else if (meet.rsvpStatus == 20) {
                // When rsvpStatus is 20, both date parts use the past colour, the title is struck
                // through and the subtitle shows the declined text instead of times.
                monthView?.setTextColor(pastColor)
                dayView?.setTextColor(pastColor)
                titleView?.let {
                    it.paintFlags = it.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                subtitleView?.text = context.getString(StringRes.meetDeclined)
            } else {
                // Upcoming meets keep the month in the default text colour and highlight the day
                // with the accent colour.
                monthView?.setTextColor(defaultColor)
                dayView?.setTextColor(accentColor)
                subtitleView?.text = context.getString(StringRes.meetTimeRange, sdate, edate)
            }
            // Runs last so the button state uses the restart flag computed above and overrides the
            // GONE reset.
            refreshButtons(meet, restart)
        }
    }

    /**
     * Runs after the property initializers above, before any view holder can be created.
     */
    init {
        this.context = context
        this.clickListener = clickListener
    }
} // end class MeetsAdapter
