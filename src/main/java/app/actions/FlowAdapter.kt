/*
 * Shows each UserBinder as a card row with cover, title, unread count, status subtitle and an
 * optional deadline/turn tag, and opens the flow's chat on tap. The list is owned by the adapter
 * and is replaced wholesale through setFlows, which redraws every row.
 */
package app.actions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model.UserBinder
import app.res.LayoutRes
import app.util4.BoardMeetUtil
import app.util4.DateTimeUtils
import app.util4.StatusMessages
import app.util4.WorkflowUtil
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.widget.CoverImageHelper

class FlowAdapter(private val context: Context) : RecyclerView.Adapter<FlowCardViewHolder>() {

    /**
     * Rows in display order; index in onBindViewHolder maps straight into this list.
     */
    private val flows = mutableListOf<UserBinder>()

    override fun onBindViewHolder(holder: FlowCardViewHolder, index: Int) {
        val flow = flows[index]
        CoverImageHelper.setBinderCoverBadged(holder.cover, flow)
        holder.title.text = BoardMeetUtil.getDisplayTitle(flow)
        holder.unreadBadge.setUnreadCount(flow.feedUnreadCount)

        val workflow = flow.workflow
        // Tag priority: overdue (secondary), due today (normal), your step pending (highlight),
        // otherwise hidden; a binder with no workflow never shows a tag.
        if(workflow == null) {
            holder.tag.visibility = View.GONE
        } else {
            val dueDate = WorkflowUtil.getFlowDueDate(workflow)
            // A dueDate of zero or less means no due date, so both date branches are skipped and
            // only the your-turn check can show the tag.
            val today = 0L < dueDate && DateTimeUtils.isToday(dueDate)
            // Overdue needs a past due date that is not today; e.g. a due time earlier this
            // morning counts as today, not overdue.
            if (0L < dueDate && dueDate <= System.currentTimeMillis() && !today) {
                holder.tag.visibility = View.VISIBLE
                holder.tag.setSecondaryState()
            } else if (today) {
                holder.tag.visibility = View.VISIBLE
                holder.tag.setNormalState()
            } else {
                val yourTurn = WorkflowUtil.hasStepYourTurn(workflow)
                if(yourTurn) {
                    holder.tag.visibility = View.VISIBLE
                    holder.tag.setHighlightState()
                } else {
                    holder.tag.visibility = View.GONE
                }
            }
        }

        holder.subtitle.text = StatusMessages.getFeedbackMessage(flow)

        // The listener is reset on every bind, so a recycled view opens the binder it currently
        // shows.
        holder.itemView.setOnClickListener {
            onFlowClick(this, flow, it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlowCardViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val v = inflater.inflate(LayoutRes.item_flows, parent, false)
        return FlowCardViewHolder(v)
    }
    
    override fun getItemCount(): Int = flows.size

    /**
     * Copies the given items, so later changes to the caller's collection do not reach the
     * adapter.
     */
    fun setFlows(flows: Collection<UserBinder>) {
        this.flows.clear()
        this.flows.addAll(flows)
        notifyDataSetChanged()
    }
    
    private fun onFlowClick(adapter: FlowAdapter, userBinder: UserBinder, view: View) {
        val transition = OpenChat(adapter.context, null)
        transition.open(userBinder)
    }
}
