/*
 * Adapts a list of pending group memberships for a RecyclerView. Position 0 is a header row
 * showing the pending count. Positions 1 to n are member rows, and the last position is a trailing
 * row of type 900. getItemViewType supplies the type codes that onCreateViewHolder switches on,
 * and onBindViewHolder maps each member position back into the users list.
 */
package app.sharing

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.model.Board
import app.model.GroupMembership

import app.res.StringRes

class MemberListAdapter(private val context: Context, private val binderObject: Board, private val listener: MemberActionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val users = ArrayList<GroupMembership>()

    /**
     * The incoming list's elements are copied into the adapter's own list, so later changes to the
     * caller's list do not affect it.
     */
    fun setUsers(users: List<GroupMembership>) {
        this.users.clear()
        this.users.addAll(users)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ActionViewHolder) {
            val title = context.getString(StringRes.Pending_requests_count, users.size)
            holder.bind(title, StringRes.Pending_requests_info)
        } else if (holder is MemberViewHolder) {
            // Positions are shifted by one for the header. With 3 users, positions 1 to 3 bind
            // indices 0 to 2, and only index 0 is bound with its divider hidden.
            val index = position - 1
            holder.bind(index != 0, users.get(index), binderObject, listener)
        }
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            100 -> return ActionViewHolder(parent)
            900 -> return EmptyViewHolder(parent)
            else -> return MemberViewHolder(parent)
        }
    }

    override fun getItemCount(): Int {
        // An empty list shows nothing, not even the header. Otherwise two extra rows are added, so
        // 3 users give 5 items.
        if (users.isEmpty()) {
            return 0
        }
        return users.size + 2
    }

    /**
     * With 3 users, position 0 gives 100, position 4 gives 900 and positions 1 to 3 give 200. The
     * value 200 reaches the else branch of onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 100
        } else if (position == users.size + 1) {
            return 900
        } else {
            return 200
        }
    }
}
