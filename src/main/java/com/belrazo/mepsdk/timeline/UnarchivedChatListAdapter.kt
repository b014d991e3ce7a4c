/*
 * Shows a list of chats, each row with a cover, a title (with the search keyword highlighted while
 * filtering), an optional edit icon, a last-active label, a divider and a checkbox. Checked chats
 * are tracked by session id in selectedIds. A row click toggles its checkbox and writes the same
 * ArraySet back to selectedIds, so observers are notified. updateChats swaps in a new list and
 * keyword. When there is no keyword, it also drops any selected ids that are no longer in the
 * list.
 */
package com.belrazo.mepsdk.timeline

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.collection.ArraySet
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.binder.ui.widget.HighlightBuilder
import com.belrazo.mepsdk.widget.CoverImageHelper
import app.timeline.filter.UnarchivedChatViewHolder
import com.talmelor.pestdaily.R
import theme.ThemeUtils
import app.util5.SessionDisplayUtil

class UnarchivedChatListAdapter(
    private val context: Context
) : RecyclerView.Adapter<UnarchivedChatViewHolder>() {

    /**
     * Is set up once in init with a transparent background and the theme's primary color, then
     * reused for every row's highlight.
     */
    private val placeholder = HighlightBuilder()
    /**
     * Starts with an empty set and is never set to null here, which the `!!` reads depend on. The
     * same set instance is changed in place and then reassigned.
     */
    val selectedIds = MutableLiveData(ArraySet<String>())

    private var chatWrappers = ArrayList<ChatWrapper>()
    private var keyword = ""
    private val isFiltering: Boolean
        get() = keyword.isNotEmpty()

    /**
     * When true, rows do not respond to clicks and their checkboxes are disabled.
     */
    var selectionEnabled = false

    init {
        placeholder.setBackgroundColor(Color.TRANSPARENT)
            .setTextColor(ThemeUtils.getColor(context, R.attr.colorPrimary, 0))
    }

    override fun getItemCount(): Int = chatWrappers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnarchivedChatViewHolder {
        return UnarchivedChatViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_conversation,
                parent,
                false
            )
        )
    }

    /**
     * Picks the largest unit that fits and rounds down. For example, 90 minutes (5,400,000 ms) is
     * under a day, so floorDiv by HOUR_IN_MILLIS gives "1h". Anything under a minute, including a
     * lastUpdateTime in the future, shows 1 minute.
     */
    private fun formatLastActive(session: ChatWrapper): String {
        val timeDiff = System.currentTimeMillis() - session.lastUpdateTime
        return when {
            timeDiff < DateUtils.MINUTE_IN_MILLIS -> {
                context.getString(R.string.Last_active_xm_ago, 1)
            }
            timeDiff < DateUtils.HOUR_IN_MILLIS -> {
                context.getString(
                    R.string.Last_active_xm_ago,
                    Math.floorDiv(
                        timeDiff,
                        DateUtils.MINUTE_IN_MILLIS
                    )
                )
            }
            timeDiff < DateUtils.DAY_IN_MILLIS -> {
                context.getString(
                    R.string.Last_active_xh_ago,
                    Math.floorDiv(
                        timeDiff,
                        DateUtils.HOUR_IN_MILLIS
                    )
                )
            }
            timeDiff < DateUtils.WEEK_IN_MILLIS -> {
                context.getString(
                    R.string.Last_active_xd_ago,
                    Math.floorDiv(
                        timeDiff,
                        DateUtils.DAY_IN_MILLIS
                    )
                )
            }
            // Four weeks is 28 days, so 20 days gives floorDiv = 2 weeks. From 28 days on, the
            // numeric date is shown instead.
            timeDiff < DateUtils.WEEK_IN_MILLIS * 4 -> {
                context.getString(
                    R.string.Last_active_xw_ago,
                    Math.floorDiv(
                        timeDiff,
                        DateUtils.WEEK_IN_MILLIS
                    )
                )
            }
            else -> {
                val date = DateUtils.formatDateTime(
                    context,
                    session.lastUpdateTime,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE
                )
                context.getString(R.string.Last_active_date, date)
            }
        }
    }

    override fun onBindViewHolder(holder: UnarchivedChatViewHolder, position: Int) {
        val session = chatWrappers[position]

        // Both covers' visibility is set on every bind because recycled holders keep whatever the
        // previous row set.
        if (session.isActive) {
            holder.chatCover.visibility = View.GONE
            holder.flowChatCover.visibility = View.VISIBLE
            CoverImageHelper.setBinderCover(holder.flowChatCover, session.session)
        } else {
            holder.chatCover.visibility = View.VISIBLE
            holder.flowChatCover.visibility = View.GONE
            CoverImageHelper.setBinderCoverDefault(holder.chatCover, session.session)
        }

        if (isFiltering) {
            placeholder.highlight(session.name, keyword)
                .into(holder.titleView)
        } else {
            holder.titleView.text = session.name
        }

        // Passing null when the chat is not editable clears a pencil icon left over from a
        // recycled row.
        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(
            if (SessionDisplayUtil.canEditItem(session.session)) {
                ContextCompat.getDrawable(context, R.drawable.ic_pencil_white_12dp)
            } else {
                null
            },
            null,
            null,
            null
        )

        holder.subtitleView.text = formatLastActive(session)
        holder.checkBox.isChecked = selectedIds.value!!.contains(session.session.id)
        holder.checkBox.isEnabled = !selectionEnabled
        // Hides the divider on the last row only.
        holder.divider.visibility = if (position != itemCount - 1) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (selectionEnabled) {
            holder.itemView.setOnClickListener(null)
        } else {
            holder.itemView.setOnClickListener {
                // Reads the checkbox's current state and flips it, so each click alternates
                // between adding and removing the id.
                val isSelected = !holder.checkBox.isChecked
                val set = selectedIds.value!!

                if (isSelected) {
                    set.add(session.session.id)
                } else {
                    set.remove(session.session.id)
                }

                // Reassigning the same set fires LiveData observers even though the set was
                // already changed in place.
                selectedIds.value = set

                holder.checkBox.isChecked = isSelected
            }
        }
    }

    fun updateChats(list: ArrayList<ChatWrapper>, keyword: String) {
        chatWrappers = list
        this.keyword = keyword

        // While filtering, selected chats hidden by the search are kept, so narrowing the search
        // does not lose them. Each selected id is checked against the whole list.
        if (!isFiltering) {
            val set = selectedIds.value!!
            val iterator = set.iterator()
            while (iterator.hasNext()) {
                val id = iterator.next()
                if (!list.any { chat -> chat.session.id == id }) {
                    iterator.remove()
                }
            }
            selectedIds.value = set
        }
    }
}
