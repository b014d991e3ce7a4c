/*
 * Shows a RecyclerView list of ActionEntity rows held in `actions`, and picks each row's layout
 * from the entry's string type. getItemViewType turns the type into a number, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it. Rows that reach the final branch
 * take their title, tag, dates and members from a SignDocument, BinderTransaction or WorkflowTask.
 * Clicks go out through the optional Listener set by setListener. The context given at
 * construction is dereferenced with !! in that branch, so it must be non-null when those rows
 * bind.
 */
package app.action

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.kit.ApplicationDelegate
import app.feed.message.ActivityTextFactory
import app.feed.message.IconKind
import app.model.BinderTransaction
import app.model.Board
import app.model.SignDocument
import app.model.GroupMembership
import app.model.WorkflowTask
import resourceids.DimenIds
import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.util4.ActorNameUtils
import app.util4.DateTimeUtils
import app.util4.DateFormatter
import app.model.UserProfile
import app.util4.SharedPrefsUtil
import app.util4.BinderActionUtil
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView

class ActionListAdapter(
    private var context: Context?,
    private val isFromOverView: Boolean = false
) : RecyclerView.Adapter<ActionListAdapter.ViewHolder>() {

    companion object

    /**
     * Receives user actions from the rows. onLoadMore gets the row's read flag as true only when
     * it is exactly true, so null counts as false.
     */
    interface Listener {
        fun onActionSelected(entity: ActionEntity)
        fun onLoadMore(read: Boolean)
        fun onBottomClicked()
    }

    /**
     * Each lookup is nullable because one holder class serves all seven layouts, and each layout
     * holds only some of these ids; binding uses ?. so absent views are skipped.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView? = itemView.findViewById(IdRes.tv_action_title)
        val countView: TextView? = itemView.findViewById(IdRes.tv_action_count)
        val infoView: TextView? = itemView.findViewById(IdRes.tv_action_info)
        val iconView: ImageView? = itemView.findViewById(IdRes.iv_action_icon)
        val tagView: TextView? = itemView.findViewById(IdRes.tv_action_tag)
        val dueView: TextView? = itemView.findViewById(IdRes.tv_action_due)
        val overdueView: TextView? = itemView.findViewById(IdRes.tv_action_overdue)
        val reminderView: TextView? = itemView.findViewById(IdRes.tv_action_reminder)
        val dividerView: View? = itemView.findViewById(IdRes.action_divider)
        val bottomView: View? = itemView.findViewById(IdRes.action_bottom)
        val coverView: MXCoverView? = itemView.findViewById(IdRes.action_cover)
        val closeView: ImageView? = itemView.findViewById(IdRes.iv_action_close)
        val measureView: TextView? = itemView.findViewById(IdRes.tv_action_measure)
        val workflowView: WorkFlowIndicator? = itemView.findViewById(IdRes.action_workflow_indicator)
        val loadMoreView: TextView? = itemView.findViewById(IdRes.tv_action_load_more)
        val progressView: CircularProgressIndicator? = itemView.findViewById(IdRes.action_progress)
    }

    /**
     * Read by position during binding, and the guide row removes index 0 itself; callers that
     * change it must call a notify method for the list to redraw.
     */
    val actions: MutableList<ActionEntity> = mutableListOf()
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * The numbers must match the branches in onCreateViewHolder; any type not listed here is
     * inflated with the item_action layout (2).
     */
    override fun getItemViewType(position: Int): Int {
        return when (actions[position].type) {
            "header" -> 1
            "bottom" -> 3
            "load_more" -> 6
            "data_load_more" -> 7
            "empty" -> 4
            "guide" -> 5
            else -> 2
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val actionEntity = actions[position]
        // Runs for every row type; rows without an entity build the Board from a null id.
        if (Board(actionEntity.entity?.binderId).isUserType) {
            holder.workflowView?.visibility = View.VISIBLE
        } else {
            holder.workflowView?.visibility = View.GONE
        }
        when (actionEntity.type) {
            "header" -> {
                holder.titleView?.text = actionEntity.name
                // For example, label "5" becomes " (5)".
                holder.countView?.text = " (%1\$s)".format(actionEntity.label)
            }
            "bottom" -> {
                holder.bottomView?.setOnClickListener(::onBottomClick)
            }
            "data_load_more" -> {
                // The local copy gives the click lambda a non-null reference. After a click the
                // link stays hidden and the progress indicator stays shown until the row is bound
                // again, which resets both.
                val loadMoreView = holder.loadMoreView
                if (loadMoreView != null) {
                    loadMoreView.visibility = View.VISIBLE
                    holder.progressView?.visibility = View.GONE
                    holder.loadMoreView?.setOnClickListener { view ->
                        holder.progressView?.visibility = View.VISIBLE
                        loadMoreView.visibility = View.GONE
                        listener?.onLoadMore(actionEntity.read == true)
                    }
                }
            }
            "empty" -> {
                holder.titleView?.text = actionEntity.name
            }
            "guide" -> {
                // Stores false under that preferences key and removes index 0, so the guide row
                // must be first in the list; notifyDataSetChanged then redraws every row.
                holder.closeView?.setOnClickListener { view ->
                    SharedPrefsUtil.putValue(holder.closeView?.context, "show_action_overview_guide_message", false)
                    actions.removeAt(0)
                    notifyDataSetChanged()
                }
            }
            else -> {
                // The bottom view set below reports the same selection through onActionSelected.
                holder.itemView.setOnClickListener { onItemClick(actionEntity) }
                var title = ""
                var tagLabel = ""
                val members = mutableListOf<UserProfile>()
                // A value of 0 means the date is not set. Each entity branch sets either
                // completedDate or dueDate but not both, and an entity of any other type leaves
                // all dates at 0 and members empty.
                var dueDate: Long = 0
                var completedDate: Long = 0
                var createDate: Long = 0
                var creator: GroupMembership? = null
                when (val entity = actionEntity.entity) {
                    is SignDocument -> {
                        title = entity.name
                        tagLabel = context!!.getString(StringRes.E_Sign)
                        createDate = entity.createdTime
                        creator = entity.creator
                        // Signed or rejected documents count as finished, and their last update
                        // time is used as the completion date.
                        if (entity.isSigned || entity.isRejected) {
                            completedDate = entity.updatedTime
                        } else {
                            dueDate = entity.dueDate
                        }
                        entity.orderedSignees.forEach {
                            it.actor?.let { it1 -> members.add(it1) }
                        }
                        holder.iconView?.setImageResource(DrawableResources.ic_action_esign)
                    }
                    is BinderTransaction -> {
                        title = entity.title
                        tagLabel = BinderActionUtil.getTransactionDisplayName(entity)
                        if (ActivityTextFactory.isIntegration(entity)) {
                            // Integration transactions load a logo into the icon, so iconView must
                            // exist here or !! throws.
                            ActivityTextFactory.loadLogo(context!!, entity, holder.iconView!!, IconKind.ACTION_ICON)
                        } else {
                            holder.iconView?.setImageResource(BinderActionUtil.getTransactionTypeIconRes(entity))
                        }
                        createDate = entity.createdTime
                        creator = entity.creator
                        // Past drafts are treated as completed, like finished tasks and documents.
                        if (entity.isPastDraft) {
                            completedDate = entity.updatedTime
                        } else {
                            dueDate = entity.expirationDate
                        }
                        entity.fetchSteps().forEach {
                            if (it.assignee != null) {
                                members.add(it.assignee)
                            }
                        }
                    }
                    is WorkflowTask -> {
                        title = entity.name
                        tagLabel = context!!.getString(StringRes.To_Do_)
                        createDate = entity.createdTime
                        creator = entity.creator
                        if (entity.isCompleted) {
                            completedDate = entity.updatedTime
                        } else {
                            dueDate = entity.dueDate
                        }
                        if (entity.assignee != null) {
                            members.add(entity.assignee)
                        }
                        holder.iconView?.setImageResource(DrawableResources.ic_action_todo)
                    }
                }
                // With no members the cover is hidden rather than left showing a recycled row's
                // faces.
                if (members.isEmpty()) {
                    holder.coverView?.visibility = View.GONE
                } else {
                    holder.coverView?.visibility = View.VISIBLE
                    CoverImageHelper.setTwoMemberCover(holder.coverView!!, members)
                }
                holder.titleView?.text = title
                holder.tagView?.text = tagLabel
                // Produces text such as "<created date> • <creator name>".
                holder.infoView?.text = "%1\$s • %2\$s".format(DateTimeUtils.formatDateTime(createDate), ActorNameUtils.getUserDisplayName(creator))
                // A due date in the future shows its text in overdueView ("tomorrow" or a
                // formatted date). A due date that has passed shows "today" or "overdue" in
                // reminderView. A date of 0 hides both. For example, a due time of 09:00 today
                // read at 15:00 takes the second branch and shows Due_Today.
                if (dueDate > System.currentTimeMillis()) {
                    // Due date still ahead
                    holder.reminderView?.visibility = View.GONE
                    holder.overdueView?.visibility = View.VISIBLE
                    if (DateTimeUtils.isTomorrow(dueDate)) {
                        holder.overdueView?.text = context?.resources?.getString(StringRes.Due_Tomorrow)
                    } else {
                        holder.overdueView?.text = context?.resources?.getString(StringRes.Due_Date, DateFormatter.formatRelativeDate(dueDate, false, true))
                    }
                } else if (dueDate != 0L && dueDate <= System.currentTimeMillis()) {
                    // Due date has passed
                    if (DateTimeUtils.isToday(dueDate)) {
                        holder.reminderView?.text = context?.resources?.getString(StringRes.Due_Today)
                    } else {
                        holder.reminderView?.text = context?.resources?.getString(StringRes.Overdue)
                    }
                    holder.reminderView?.visibility = View.VISIBLE
                    holder.overdueView?.visibility = View.GONE
                } else {
                    holder.reminderView?.visibility = View.GONE
                    holder.overdueView?.visibility = View.GONE
                }
                // The due view shows for read or completed rows; it gets a completion date and
                // icon only when completedDate is set, otherwise the icon and text are
                // cleared.
                if (actionEntity.read == true || completedDate > 0) {
                    if (completedDate > 0) {
                        holder.dueView?.text = DateTimeUtils.formatShortDate(completedDate)
                        holder.dueView?.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_action_completed, 0, 0, 0)
                    } else {
                        holder.dueView?.text = ""
                        holder.dueView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    }
                    holder.dueView?.visibility = View.VISIBLE
                } else {
                    holder.dueView?.visibility = View.GONE
                }
                // Shown only when a next row exists and is not a data row (type 2), so it marks
                // the last data row before a header, bottom or other row. The final item gets no
                // divider. For example, with five rows, position 3 shows a divider when position 4
                // is a bottom row.
                if (position < itemCount - 1 && getItemViewType(position + 1) != 2) {
                    holder.dividerView?.visibility = View.VISIBLE
                } else {
                    holder.dividerView?.visibility = View.GONE
                }
                // Posting waits until layout has run, so measureView's measuredWidth holds a real
                // value.
                holder.measureView?.post {
                    updateTagVisibility(holder, actionEntity, tagLabel)
                }
                holder.bottomView?.setOnClickListener { onActionClick(actionEntity) }
            }
        }
    }

    /**
     * A view type outside 1–7 leaves view null, and the !! below throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view: View? = null
        when (viewType) {
            1 -> {
                LayoutInflater.from(parent.context).inflate(LayoutRes.item_action_header, parent, false)?.also {
                    view = it
                }
            }
            2 -> {
                LayoutInflater.from(parent.context).inflate(LayoutRes.item_action, parent, false)?.also {
                    view = it
                }
            }
            3 -> {
                LayoutInflater.from(parent.context).inflate(LayoutRes.item_action_bottom, parent, false)?.also {
                    view = it
                }
            }
            4 -> {
                LayoutInflater.from(parent.context).inflate(LayoutRes.item_action_empty, parent, false)?.also {
                    view = it
                }
            }
            5 -> {
                LayoutInflater.from(parent.context).inflate(LayoutRes.item_action_guide, parent, false)?.also {
                    view = it
                }
            }
            6 -> {
                LayoutInflater.from(parent.context).inflate(LayoutRes.item_load_more, parent, false)?.also {
                    view = it
                }
            }
            7 -> {
                LayoutInflater.from(parent.context).inflate(LayoutRes.item_action_data_load_more, parent, false)?.also {
                    view = it
                }
            }
        }
        return ViewHolder(view!!)
    }

    /**
     * Takes a View so it can be passed as an OnClickListener method reference.
     */
    private fun onBottomClick(view: View) {
        listener?.onBottomClicked()
    }

    private fun onItemClick(entity: ActionEntity) {
        listener?.onActionSelected(entity)
    }

    /**
     * Same callback as onItemClick; only the view that was clicked differs.
     */
    private fun onActionClick(entity: ActionEntity) {
        listener?.onActionSelected(entity)
    }

    override fun getItemCount(): Int {
        return actions.count()
    }

    // Shows the tag only when the row is wide enough to hold it next to the title
    private fun updateTagVisibility(viewHolder: ViewHolder, entity: ActionEntity, tag: String) {
        // Throws through !! if measureView or context is null when the posted check runs.
        val measureWidth = viewHolder.measureView?.measuredWidth
        val maxWidth = context?.resources?.getDimension(DimenIds.action_title_min_width)?.toInt()
        // The holder's tagView tag remembers the entity last checked, compared with equals. The
        // width check therefore runs once per entity per holder, and rebinding the same entity
        // skips it.
        if (viewHolder.tagView?.tag != entity) {
            viewHolder.tagView?.tag = entity
            if (measureWidth!! <= maxWidth!!) {
                viewHolder.tagView?.visibility = View.GONE
            } else if (viewHolder.tagView?.visibility == View.GONE) {
                // A hidden tag reappears only if the row is wider than the minimum title width
                // plus the tag text plus padding on both sides. For example, 100 + 40 + 2×8 means
                // the row must be wider than 156 px. A tag that is already visible is left as it
                // is.
                val width = maxWidth + viewHolder.tagView?.paint?.measureText(tag)!!.toInt() +
                        2 * ApplicationDelegate.getDimensionPixelSize2(DimenIds.action_tag_padding)
                if (measureWidth > width) {
                    viewHolder.tagView?.visibility = View.VISIBLE
                }
            }
        }
    }
}
