/*
 * Shows a header row followed by one row per team, or by a single empty-state row when there are
 * no teams. getItemViewType maps position 0 to the header type and every later position to either
 * the empty type or the team type, and onCreateViewHolder inflates the layout that matches.
 * setTeams sorts teams by case-insensitive name and then replaces the backing list, which team
 * rows index with position minus one. Clicks on the header's edit button go to the ActionListener
 * passed to the constructor.
 */
package com.belrazo.mepsdk.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Group
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView
import java.util.ArrayList
import java.util.Collections

/**
 * The team list adapter
 */
class ProfileTeamsAdapter(private var listener: ActionListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Kept in the order set by setTeams; the row at position n (n ≥ 1) shows element n - 1.
     */
    private val teams: MutableList<Group> = ArrayList()
    /**
     * Read each time the header is bound; it decides whether the edit button shows.
     */
    private var showEditGroups = false

    /**
     * Receives clicks from the header's edit button.
     */
    interface ActionListener {
        fun onEditClick()
    }

    /**
     * One header row plus either one row per team or one empty-state row, so an empty list gives 2
     * and three teams give 4.
     */
    override fun getItemCount(): Int {
        return if (teams.isEmpty()) {
            2
        } else {
            1 + teams.size
        }
    }

    fun setShowEditGroups(show: Boolean) {
        showEditGroups = show
        // Only position 0, the header, is rebound, since this flag changes nothing else.
        notifyItemRangeChanged(0, 1)
    }

    /**
     * Dispatches on the holder class rather than the view type; EmptyViewHolder carries no data,
     * so nothing is bound for it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MessageViewHolder) {
            holder.messageView.text = holder.messageView.resources.getString(StringRes.profile_teams_message)
            if (showEditGroups) {
                holder.editButton.visibility = View.VISIBLE
                holder.editButton.setOnClickListener(this::onEditGroupsClick)
            } else {
                // GONE rather than INVISIBLE, so the hidden button takes no space in the header.
                holder.editButton.visibility = View.GONE
            }
        } else if (holder is TeamViewHolder) {
            // Position 1 maps to teams[0] because the header sits at position 0.
            val team = teams[position - 1]
            CoverImageHelper.setRoomCover(holder.avatarView, team)
            holder.groupTitleView.text = team.groupName
        }
    }

    private fun onEditGroupsClick(view: View?) {
        listener.onEditClick()
    }

    /**
     * Type 0 inflates the header, 2 the empty state, and any other value a team row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        viewHolder = when (viewType) {
            0 -> {
                val view: View =
                    LayoutInflater.from(parent.context).inflate(LayoutRes.item_profile_teams_header, parent, false)
                MessageViewHolder(view)
            }
            2 -> {
                val view: View =
                    LayoutInflater.from(parent.context).inflate(LayoutRes.item_profile_teams_empty, parent, false)
                EmptyViewHolder(view)
            }
            else -> {
                val view: View =
                    LayoutInflater.from(parent.context).inflate(LayoutRes.item_profile_team, parent, false)
                TeamViewHolder(view)
            }
        }
        return viewHolder
    }

    fun setTeams(teams: List<Group>) {
        // The list passed in is itself sorted in place before its elements are copied, so the
        // caller also sees the new order.
        Collections.sort(teams) { team1: Group, team2: Group ->
            compareTeamsByName(
                team1,
                team2
            )
        }
        this.teams.clear()
        this.teams.addAll(teams)
    }

    /**
     * Position 0 is always the header; after it, type 2 when there are no teams, otherwise 1.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else if (teams.size == 0) {
            2
        } else {
            1
        }
    }

    class TeamViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val avatarView: MXCoverView = itemView.findViewById(IdRes.profile_client_avatar)
        val groupTitleView: AppCompatTextView = itemView.findViewById(IdRes.profile_client_group_title)
    }

    class MessageViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val messageView: AppCompatTextView = itemView.findViewById(IdRes.tv_message)
        val editButton: Button = itemView.findViewById(IdRes.button_edit_groups)
    }

    class EmptyViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    companion object {
        /** compare 2 team items by their names */
        private fun compareTeamsByName(team1: Group, team2: Group): Int {
            // Ignores case, so "alpha" sorts before "Beta".
            return team1.groupName.compareTo(team2.groupName, true)
        }
    }
}
