/*
 * Shows groups as checkbox rows and decides which group ids may be selected. setTeams fills an
 * ordered list and an id index together, and setEnabledIds and setAllowedIds supply the lists that
 * the enabled and allowed checks read. A group is enabled when its id is in enabledIds or it has
 * fewer than 40 members, and allowed when allowedIds is empty or contains its id. The tracker must
 * be assigned before any row is bound, because onBindViewHolder asks it whether each id is
 * selected.
 */
package app.clientgroup.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView
import app.model.Group
import com.talmelor.pestdaily.R
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView

class ClientGroupsAdapter(private val context: Context) : RecyclerView.Adapter<ClientGroupsAdapter.ViewHolder>() {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so it must
     * be set before the first bind.
     */
    lateinit var tracker: SelectionTracker<String>
    /**
     * Ids that count as enabled regardless of member count.
     */
    private val enabledIds: MutableList<String> = ArrayList()
    /**
     * Whitelist of ids; when it is empty, every id is allowed.
     */
    private val allowedIds: MutableList<String> = ArrayList()
    private val items: MutableList<Group> = ArrayList(3)
    /**
     * Lookup from groupId to group; if two groups share an id, the later one in the list wins.
     */
    private val teamsById: MutableMap<String, Group> = HashMap()

    /**
     * Clears and refills both collections in one call, so the list and the index stay in step.
     */
    fun setTeams(teams: List<Group>) {
        items.clear()
        teamsById.clear()
        items.addAll(teams)
        teams.forEach{
            teamsById[it.groupId] = it
        }
    }

    fun setAllowedIds(ids: List<String>){
        allowedIds.clear()
        allowedIds.addAll(ids)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.group_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val team = items[position]
        holder.bind(team, tracker.isSelected(team.groupId))
    }

    /**
     * A position at or past the end gives an empty string instead of throwing, but a negative
     * position still throws.
     */
    fun getTeamIdAt(position: Int): String {
        return if (position < items.size) {
            items[position].groupId
        } else ""
    }

    fun isPositionEnabled(position: Int): Boolean {
        val team = items[position]
        // items holds non-null Group, so the null check is always true; a position out of range
        // throws.
        if (team != null && enabledIds.contains(team.groupId)) {
            return true
        }
        // For example, 39 members passes and 40 does not.
        return 40 > team.memberCount
    }

    /**
     * Applies the same rule as isPositionEnabled but by id, and an id missing from the index
     * counts as disabled.
     */
    fun isKeyEnabled(key: String): Boolean {
        val team = teamsById[key]
        if (team != null) {
            if (enabledIds.contains(team.groupId)) {
                return true
            }
            if (40 > team.memberCount) {
                return true
            }
        }
        return false
    }

    /**
     * For example, with allowedIds set to "a" only, "b" is refused, while with no ids set any key
     * passes.
     */
    fun isKeyAllowed(key: String): Boolean {
        return if(allowedIds.isNotEmpty()){
            allowedIds.contains(key)
        }else{
            true
        }
    }

    /**
     * indexOf compares with equals, so an equal but different Group earlier in the list would
     * return the wrong index.
     */
    fun indexOfKey(key: String): Int {
        val team = teamsById[key]
        // An unknown id gives -1, which the selection library treats as no position.
        return if (team != null) items.indexOf(team) else -1
    }

    /**
     * Results follow the tracker's selection order, not list order, and skip keys that are no
     * longer in the index.
     */
    fun getSelectedTeams(): List<Group> {
        val selectedList = ArrayList<Group>()
        val selection = tracker.selection
        for (key in selection) {
            teamsById[key]?.let {
                selectedList.add(it)
            }
        }
        return selectedList
    }

    inner class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var group: Group? = null
        private val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
        private val titleView: TextView = itemView.findViewById(R.id.tv_title)
        private val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
        private val avatarView: MXCoverView = itemView.findViewById(R.id.user_avatar)
        private val externalIndicator = itemView.findViewById<View>(R.id.external_indicator)

        init {
            checkBox.visibility = View.VISIBLE
            externalIndicator.visibility = View.GONE
            subtitleView.visibility = View.VISIBLE
        }

        /**
         * The key comes from the group last passed to bind, so calling this before bind throws at
         * the !!. The whole row is the hotspot, so a touch anywhere on it selects the item.
         */
        fun itemDetails(): ItemDetailsLookup.ItemDetails<String> {

            return object : ItemDetailsLookup.ItemDetails<String>() {
                override fun getPosition(): Int {
                    return bindingAdapterPosition
                }

                override fun getSelectionKey(): String {
                    return group!!.groupId
                }

                override fun inSelectionHotspot(e: MotionEvent): Boolean {
                    return true
                }
            }
        }

        /**
         * A null group throws at the first !!.
         */
        fun bind(group: Group?, checked: Boolean) {
            this.group = group
            titleView.text = group!!.groupName
            val memberCount: Int = this.group!!.memberCount
            subtitleView.text = context.resources.getQuantityString(R.plurals.member_count,
                    memberCount, memberCount)
            CoverImageHelper.setRoomCover(avatarView, group)
            checkBox.isChecked = checked
            val key = group.groupId
            // Only a row that is both enabled and allowed gets full opacity and enabled views. Any
            // other case falls through to the dimmed, disabled state.
            if (isKeyEnabled(key)) {
                if (isKeyAllowed(key)) {
                    avatarView.alpha = 1f
                    titleView.alpha = 1f
                    subtitleView.alpha = 1f
                    checkBox.isEnabled = true
                    itemView.isEnabled = true
                    return
                }
            }
            avatarView.alpha = 0.3f
            titleView.alpha = 0.3f
            subtitleView.alpha = 0.3f
            itemView.isEnabled = false
            checkBox.isEnabled = false
        }
    }

    /**
     * Replaces the override list that lets groups with 40 or more members stay selectable.
     */
    fun setEnabledIds(ids: List<String>){
        enabledIds.clear()
        enabledIds.addAll(ids)
    }

}
