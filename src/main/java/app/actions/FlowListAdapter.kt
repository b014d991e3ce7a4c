/*
 * Shows two lists of boards in one RecyclerView, followed by a single load-more row. setFlows
 * fills the lists, setFilter sets the search text and showLoadMore toggles the spinner.
 * getItemViewType picks a row kind from the position and the entry's boardId, onCreateViewHolder
 * inflates that kind, and onBindViewHolder sends the row to bindFlowItem or bindMemberItem.
 * Positions at or past flows.size index memberFlows after subtracting flows.size, so both lists
 * and getItemCount must agree on that layout. Tapping a board row opens it through OpenChat.
 */
package app.actions

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model.UserBoard
import app.model.GroupMembership
import app.model.UserBinder
import app.res.ColorRes
import app.res.LayoutRes
import app.res.StringRes
import app.sync.SessionManager
import theme.ThemeUtils
import app.util4.ActorNameUtils
import app.util4.BoardMeetUtil
import app.util4.DateTimeUtils
import app.util4.StatusMessages
import app.util4.WorkflowUtil
import com.belrazo.binder.ui.widget.HighlightBuilder
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.widget.CoverImageHelper
import java.util.Locale

class FlowListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val VIEW_TYPE_FILTER_TITLE = 0
        private const val VIEW_TYPE_PROCESS = 1
        private const val VIEW_TYPE_VIRTUAL_PROCESS = 2
        private const val VIEW_TYPE_LOAD_MORE = 3
        /**
         * Both open helpers build a fresh OpenChat on the adapter's context and open the tapped
         * board. The view argument is not read.
         */
        private fun openMemberFlow(adapter: FlowListAdapter, binder: UserBoard, view: View) {
            val actionHandler = OpenChat(adapter.context, null)
            actionHandler.open(binder)
        }

        private fun openFlow(adapter: FlowListAdapter, flow: UserBoard, view: View) {
            val actionHandler = OpenChat(adapter.context, null)
            actionHandler.open(flow)
        }
    }

    /**
     * Rows 0 until flows.size come from this list. Entries with an empty boardId render as section
     * titles rather than cards.
     */
    private val flows = ArrayList<UserBinder>()
    /**
     * Rows from flows.size up to getItemCount minus 2 come from this list, at index position minus
     * flows.size.
     */
    private val memberFlows = ArrayList<UserBinder>()
    /**
     * This is the current search text. It is highlighted in titles and member lists and decides
     * which members are listed first.
     */
    private var filter: String = ""
    private val imageLoader: HighlightBuilder
    private var loadMoreVisible: Boolean = false
    /**
     * A single highlighter is shared by every bind. It uses a transparent background and the theme
     * colour, and each call passes the filter to mark.
     */
    init {
        imageLoader = HighlightBuilder()
        imageLoader.setBackgroundColor(Color.TRANSPARENT)
                .setTextColor(ThemeUtils.getColor(context, ColorRes.m, 0))
    }

    /**
     * Fills a card from the first list. The title is highlighted with the filter, and the tag
     * state is chosen from the workflow's due date and step.
     */
    private fun bindFlowItem(holder: TaggedFlowViewHolder, binder: UserBinder) {
        CoverImageHelper.setBinderCoverBadged(holder.cover, binder)
        val displayName = BoardMeetUtil.buildMeetTitle(binder)
        imageLoader.highlight(displayName, filter).into(holder.title)
        holder.unreadBadge.setUnreadCount(binder.feedUnreadCount)
        val flow = binder.workflow
        if (flow == null) {
            holder.tag.visibility = View.GONE
        } else {
            val due = WorkflowUtil.getFlowDueDate(flow)
            // A due value of 0 or less means no due date, so both date branches below are skipped.
            val isDueToday = 0L < due && DateTimeUtils.isToday(due)
            // Tag states are checked in priority order. A date already past but not today is
            // secondary, today's date is normal, and otherwise the user's turn is highlighted. For
            // example, a date earlier today counts as today rather than overdue.
            if (0L < due && due <= System.currentTimeMillis() && !isDueToday) {
                holder.tag.visibility = View.VISIBLE
                holder.tag.setSecondaryState()
            } else if (isDueToday) {
                holder.tag.visibility = View.VISIBLE
                holder.tag.setNormalState()
            } else if (WorkflowUtil.hasStepYourTurn(flow)) {
                holder.tag.visibility = View.VISIBLE
                holder.tag.setHighlightState()
            } else {
                holder.tag.visibility = View.GONE
            }
        }

        var feedback = StatusMessages.getFeedbackMessage(binder)

        holder.subtitle.setText(feedback)

        holder.itemView.setOnClickListener { view -> openFlow(this, binder, view) }
    }

    /**
     * Fills a card from the second list. Cover, title and feedback come from the synced copy of
     * the board, and when findBinder returns null those views keep whatever they showed before.
     * The subtitle is then replaced by the member names when any exist.
     */
    private fun bindMemberItem(holder: FlowViewHolder, binder: UserBoard) {
        val board = SessionManager.getInstance().syncManager.findBinder(binder.boardId)
        if (board != null) {
            CoverImageHelper.setBinderCoverBadged(holder.cover, board)
            val displayName = BoardMeetUtil.buildMeetTitle(board)
            holder.title.setText(displayName)
            holder.unreadBadge.setUnreadCount(board.feedUnreadCount)
            var feedback = StatusMessages.getFeedbackMessage(board)
            holder.subtitle.setText(feedback)
        }
        val members = binder.board.members
        var membersStr: String? = ""
        var member: GroupMembership
        // Members matching the filter are listed first
        var i = members.iterator()
        while (i.hasNext()) {
            member = i.next()
            if (matchesMember(member, filter)) {
                membersStr += ActorNameUtils.getDisplayName(member).toString() + ", "
                i.remove()
            }
        }
        i = members.iterator()
        while (i.hasNext()) {
            member = i.next()
            membersStr += ActorNameUtils.getDisplayName(member).toString() + ", "
        }
        if (!TextUtils.isEmpty(membersStr)) {
            // Drops the trailing ", " left by the last append.
            membersStr = membersStr!!.substring(0, membersStr.length - 2)
            holder.subtitle.visibility = View.VISIBLE
            imageLoader.highlight(membersStr, filter, true).into(holder.subtitle)
        } else {
            holder.subtitle.setText("")
        }
        holder.itemView.setOnClickListener { view -> openMemberFlow(this, binder, view) }
    }

    /**
     * Dispatches on the holder type that getItemViewType chose. A title row shows S4 when it sits
     * in the first list and R4 when it sits in the second.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FilterTitleHolder) {
            if (flows.size > 0 && position < flows.size) {
                holder.title.setText(StringRes.S4)
            } else {
                holder.title.setText(StringRes.R4)
            }
        } else if (holder is LoadMoreHolder) {
            holder.progressBar.visibility = if (loadMoreVisible) View.VISIBLE else View.GONE
        } else if (holder is TaggedFlowViewHolder) {
            val binder = flows[position]
            bindFlowItem(holder, binder)
        } else if (holder is FlowViewHolder) {
            val binder = memberFlows[position - flows.size]
            bindMemberItem(holder, binder)
        }
    }

    /**
     * Any view type other than the three named ones inflates the load-more row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_FILTER_TITLE) {
            return FilterTitleHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.u7, parent, false))
        } else if (viewType == VIEW_TYPE_PROCESS) {
            return TaggedFlowViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.e7, parent, false))
        } else if (viewType == VIEW_TYPE_VIRTUAL_PROCESS){
            return FlowViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.f7, parent, false))
        } else {
            return LoadMoreHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.p8, parent, false))
        }
    }

    /**
     * The last position is always load-more, so the member branch below only receives indexes that
     * are inside memberFlows. Entries in either list with an empty boardId become title rows.
     */
    override fun getItemViewType(position: Int) : Int {
        val countItem = getItemCount()
        if (position == countItem - 1) {
            return VIEW_TYPE_LOAD_MORE
        } else {
            var viewType = VIEW_TYPE_PROCESS
            if (flows.size > 0 && position < flows.size) {
                val flow = flows[position]
                if (TextUtils.isEmpty(flow.boardId)) {
                    viewType = VIEW_TYPE_FILTER_TITLE
                }
            } else {
                val binder = memberFlows[position - flows.size]
                if (!TextUtils.isEmpty(binder.boardId)) {
                    viewType = VIEW_TYPE_VIRTUAL_PROCESS
                } else {
                    viewType = VIEW_TYPE_FILTER_TITLE
                }
            }
            return viewType
        }
    }

    /**
     * A null or empty first list leaves only member rows and the load-more row. Both lists are
     * copied, and the whole list is then redrawn.
     */
    fun setFlows(allFlows: List<UserBinder>?, allMemberFlows: List<UserBinder>) {
        flows.clear()
        if (allFlows != null && !allFlows.isEmpty()) {
            flows.addAll(allFlows)
        }
        memberFlows.clear()
        memberFlows.addAll(allMemberFlows)
        notifyDataSetChanged()
    }

    /**
     * Unlike setLoadMoreVisible, this triggers a redraw so the spinner row updates immediately.
     */
    fun showLoadMore(show: Boolean) {
        loadMoreVisible = show
        notifyDataSetChanged()
    }

    /**
     * Does not redraw; the new filter shows up only on rows bound after this call, for example
     * after the next setFlows.
     */
    fun setFilter(filter: String) {
        this.filter = filter
    }

    /**
     * Only stores the flag, which the load-more row reads the next time it is bound.
     */
    fun setLoadMoreVisible(visible: Boolean) {
        loadMoreVisible = visible
    }

    // The last item is always the load-more row
    override fun getItemCount(): Int {
        return flows.size + memberFlows.size + 1
    }

    /**
     * Checks the name against the filter as typed and without case. Contact fields are checked
     * against the filter with single spaces removed, so "12 34" matches a phone number containing
     * "1234". Phone fields are not lowercased, only the filter is. The first field that matches
     * ends the search.
     */
    private fun matchesMember(member: GroupMembership, keywords: String): Boolean {
        val name = ActorNameUtils.getDisplayName(member)
        if (name.lowercase(Locale.getDefault()).contains(keywords.lowercase(Locale.getDefault()))) {
            return true
        }
        // Spaces are ignored when matching contact details
        val spacePattern = " "
        var compactKeywords = keywords
        if (!TextUtils.isEmpty(keywords)) {
            compactKeywords = Regex(spacePattern).replace(keywords, "")
        }
        var info = member.email
        if (!TextUtils.isEmpty(info) && info.lowercase(Locale.getDefault()).contains(compactKeywords.lowercase(Locale.getDefault()))) {
            return true
        }
        info = member.displayEmail
        if (!TextUtils.isEmpty(info) && info.lowercase(Locale.getDefault()).contains(compactKeywords.lowercase(Locale.getDefault()))) {
            return true
        }
        info = member.phoneNumber
        if (!TextUtils.isEmpty(info) && info.contains(compactKeywords.lowercase(Locale.getDefault()))) {
            return true
        }
        info = member.displayPhoneNumber
        if (!TextUtils.isEmpty(info) && info.contains(compactKeywords.lowercase(Locale.getDefault()))) {
            return true
        }
        info = member.uniqueId
        if (!TextUtils.isEmpty(info) && info.lowercase(Locale.getDefault()).contains(compactKeywords.lowercase(Locale.getDefault()))) {
            return true
        }
        info = member.displayId
        if (!TextUtils.isEmpty(info)) {
            return if (info.lowercase(Locale.getDefault()).contains(compactKeywords.lowercase(Locale.getDefault()))) {
                true
            } else false
        }
        return false
    }

}
