/*
 * Lists a binder's members in one RecyclerView section: a header row with a count title and an
 * optional edit button, one row per member, and an optional trailing divider row. When there are
 * no members, a single placeholder text row takes the place of the member rows. setMembers fills
 * the backing list and the edit flag, getItemCount and getItemViewType map positions onto that
 * layout, and onBindViewHolder dispatches to each row binder. Member rows derive permissions from
 * the current user's own membership and build popup menus when tapped. Every user action goes to
 * MembersAdapterListener, and isClient tells the listener which section it came from.
 */
package app.sharing

import android.content.Context
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.meet3.MyProfileInteractorImpl
import app.model.Board
import app.model.GroupMembership
import app.res.FeatureConfig
import com.talmelor.pestdaily.R
import app.util4.ActorNameUtils
import app.util4.BoardMeetUtil
import app.util5.SessionDisplayUtil

class MembersAdapter(
    private val context: Context,
    private val binderObject: Board,
    private val isClient: Boolean,
    private val listener: MembersAdapterListener,
    private val showBottomDivider: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter's own list; setMembers clears and refills it instead of keeping the caller's
     * reference.
     */
    private val members = ArrayList<GroupMembership>()

    private var showEditAction = false


    /**
     * Replaces the members and the edit flag without any notify call, so rows show the new data
     * only after a notify or a fresh layout pass.
     */
    fun setMembers(members: List<GroupMembership>, canEdit: Boolean, ) {
        this.members.clear()
        this.members.addAll(members)
        showEditAction = canEdit
    }

    /**
     * Counts the header, the member rows and the optional divider; an empty list still takes one
     * row, for the placeholder text. For example, 3 members with the divider give 1 + 3 + 1 = 5,
     * and no members without the divider give 1 + 1 = 2.
     */
    override fun getItemCount(): Int =
        1 + (if (members.isEmpty()) 1 else members.size) + (if (showBottomDivider) 1 else 0)

    /**
     * Position 0 is always the header. With no members, position 1 is the placeholder and position
     * 2, present only with the divider, is empty. Otherwise positions 1..size are members and
     * anything after them is the divider; with 3 members, position 4 is VIEW_TYPE_EMPTY.
     */
    override fun getItemViewType(position: Int): Int = when {
        position == 0 -> VIEW_TYPE_ACTION
        members.size == 0 -> if (position == 1) VIEW_TYPE_TEXT else VIEW_TYPE_EMPTY
        position <= members.size -> VIEW_TYPE_MEMBER
        else -> VIEW_TYPE_EMPTY
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // VIEW_TYPE_MEMBER and any unlisted type both get a member row.
        return when (viewType) {
            VIEW_TYPE_ACTION -> ActionViewHolder(parent)
            VIEW_TYPE_TEXT -> TextViewHolder(parent)
            VIEW_TYPE_EMPTY -> EmptyViewHolder(parent)
            else -> BinderMemberViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            holder is ActionViewHolder -> {
                // When sharing is restricted, the header receives only the binder: no title, no
                // button text and no click handler.
                if (MyProfileInteractorImpl.getInstance().config.isSharingRestricted) {
                    holder.bind(binderObject = binderObject)
                } else {
                    // The title is formatted with the member count, so 3 clients produce the
                    // client add title filled with 3.
                    val title = context.getString(
                        if (isClient) R.string.meet_title_add_clients else R.string.meet_title_add_internal,
                        members.size
                    )
                    // The edit button text is passed only when setMembers received canEdit = true;
                    // otherwise it is null.
                    val buttonTitle = if (showEditAction) context.getString(R.string.meet_title_edit) else null
                    holder.bind(title, null, buttonTitle, { view -> onAddButtonClick(holder, view) }, binderObject)
                }
            }

            holder is TextViewHolder -> {
                val title = context.getString(
                    if (isClient) R.string.meet_msg_no_clients else R.string.No_Members
                )
                holder.bindText(title)
            }

            holder is BinderMemberViewHolder -> {
                // Minus one skips the header row, so position 1 maps to members[0].
                val member = members[position - 1]
                bindMemberRow(holder, member)
            }
        }
    }

    private fun onAddButtonClick(holder: RecyclerView.ViewHolder, view: View) {
        // The cast holds because this handler is registered only from the ActionViewHolder branch
        // of onBindViewHolder.
        listener.onAddMember((holder as ActionViewHolder).actionView, isClient)
    }

    private fun bindMemberRow(holder: BinderMemberViewHolder, member: GroupMembership) {
        // Falls back to an empty membership when the binder has no self user, so the permission
        // checks below run against that object instead of null.
        val ownSelf = binderObject.getSelfBoardUser() ?: GroupMembership()
        // Presence status shows only when the feature is enabled and the member is neither deleted
        // nor disabled.
        val showStatus = FeatureConfig.isUserPresenceEnabled() &&
                !member.isBoardUserDeleted() && !member.isDisabled()
        CoverImageHelper.setMemberCover(holder.avatarView, member, showStatus)
        val name = ActorNameUtils.getMemberDisplayName(member)
        holder.extBadge.visibility =
            if (SessionDisplayUtil.isOwnedByOtherHost(member)) View.VISIBLE else View.GONE
        holder.titleView.text = if (member.isHost) context.getString(R.string.meet_msg_host, name) else name
        holder.ownerIcon.visibility = if (member.isExpired) View.VISIBLE else View.GONE
        // Click listeners are reset on every bind, so a recycled holder acts on its current member
        // and not on the one it showed before.
        holder.ownerIcon.setOnClickListener { onShowInfo() }
        if (member.isBoardUserDeleted() || member.isDisabled()) {
            holder.leftContent.alpha = 0.5f
        } else {
            holder.leftContent.alpha = 1f
        }
        val subtitleView = holder.subtitleView
        // Disabled members show deleted or suspended status text. Everyone else, including deleted
        // members who are not disabled, shows the fallback name.
        if (!member.isDisabled()) {
            val email = SessionDisplayUtil.resolveFallbackName(member)
            subtitleView.text = email
        } else {
            if (member.isBoardUserDeleted()) {
                subtitleView.setText(R.string.meet_online_status_deleted)
            } else {
                subtitleView.setText(R.string.meet_online_status_suspended)
            }
        }
        val labelLayout = holder.labelLayout
        labelLayout.visibility =
            if (member.getStatus() == 10 && !BoardMeetUtil.isConversationBlocked(binderObject)) View.VISIBLE else View.GONE
        // An alpha of 20 out of 255 draws the label background as a faint tint.
        labelLayout.background.alpha = 20

        // The arrow and the role menu appear only when the current user's own isExpired() is true
        // and the member is neither disabled nor deleted; otherwise the click listener is cleared.
        if (ownSelf.isExpired() && !member.isDisabled() && !member.isBoardUserDeleted()) {
            holder.labelArrow.visibility = View.VISIBLE
            labelLayout.setOnClickListener { view -> showRoleMenu(labelLayout, member, view) }
        } else {
            holder.labelArrow.visibility = View.GONE
            labelLayout.setOnClickListener(null)
        }
        // These four flags decide both whether the more icon shows and which items its menu gets.
        // The icon shows only when the conversation isn't blocked and at least one flag is true,
        // so a menu that opens always has at least one item.
        val canExportEmail = MemberPermissions.isShareable(member)
        val canRemoveUser = MemberPermissions.isRemovable(ownSelf, member)
        val isBinderOwner = MemberPermissions.isOwner(binderObject, member)
        val canChangeRole = MemberPermissions.isManageable(ownSelf, member)
        val canNotShowMenu = BoardMeetUtil.isConversationBlocked(binderObject)
                || !(canExportEmail || canRemoveUser || isBinderOwner || canChangeRole)
        holder.moreIcon.visibility = if (canNotShowMenu) View.GONE else View.VISIBLE
        holder.moreIcon.setOnClickListener { view ->
            showMemberMenu(canExportEmail, isBinderOwner, canRemoveUser, canChangeRole, member, view)
        }
        // A plain row tap reports the member the same way the export menu item does.
        holder.itemView.setOnClickListener { view -> onMemberRowClick(member, view) }
    }

    private fun onShowInfo() {
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.meet_ph_transfer_binder)
            .setMessage(R.string.meet_msg_transfer_binder_warning)
            .setPositiveButton(R.string.meet_ok, null)
            .show()
    }

    /**
     * Offers a single item with id 1, and any click on it goes to onMoreOptions.
     */
    private fun showRoleMenu(anchor: View, member: GroupMembership, view: View) {
        val popup = PopupMenu(anchor.context, view)
        popup.menu.add(0, 1, 0, R.string.meet_mm_learn_more)
        popup.setOnMenuItemClickListener { menuItem -> onRoleMenuItem(member, menuItem) }
        popup.show()
    }

    private fun showMemberMenu(
        canExportEmail: Boolean,
        isBinderOwner: Boolean,
        canRemoveUser: Boolean,
        canChangeRole: Boolean,
        member: GroupMembership,
        view: View
    ) {
        val popup = PopupMenu(context, view)
        // Items are added in this order: export (canExportEmail), set internal (isBinderOwner),
        // set client (canRemoveUser), delete (canChangeRole).
        if (canExportEmail) {
            popup.menu.add(0, MENU_ID_EXPORT, 0, R.string.meet_mm_export_member_email)
        }
        if (isBinderOwner) {
            popup.menu.add(0, MENU_ID_SET_INTERNAL, 0, R.string.meet_mm_set_as_internal)
        }
        if (canRemoveUser) {
            popup.menu.add(0, MENU_ID_SET_CLIENT, 0, R.string.meet_title_set_client)
        }
        if (canChangeRole) {
            val deleteItem = popup.menu.add(0, MENU_ID_DELETE, 0, R.string.meet_mm_delete)
            // A span over the whole title text draws the delete item in the text_delete color.
            val deleteText = SpannableString(deleteItem.title.toString())
            deleteText.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_delete)),
                0,
                deleteText.length,
                0
            )
            deleteItem.title = deleteText
        }
        popup.setOnMenuItemClickListener { menuItem -> onMemberMenuItem(member, menuItem) }
        popup.show()
    }

    /**
     * Returns true for every item, which marks the click as handled.
     */
    private fun onMemberMenuItem(member: GroupMembership, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            MENU_ID_EXPORT -> listener.onMemberSelected(member)
            MENU_ID_SET_INTERNAL -> listener.onSetInternal(member)
            MENU_ID_SET_CLIENT -> listener.onSetClient(member)
            MENU_ID_DELETE -> listener.onDelete(member)
        }
        return true
    }

    private fun onRoleMenuItem(member: GroupMembership, menuItem: MenuItem): Boolean {
        listener.onMoreOptions(member)
        return true
    }

    private fun onMemberRowClick(member: GroupMembership, view: View) {
        listener.onMemberSelected(member)
    }

    companion object {
        /**
         * The menu ids are distinct, so onMemberMenuItem can tell the items apart.
         */
        private const val MENU_ID_EXPORT = 2
        private const val MENU_ID_SET_INTERNAL = 3
        private const val MENU_ID_SET_CLIENT = 4
        private const val MENU_ID_DELETE = 5

        /**
         * The view types are distinct, so getItemViewType and onCreateViewHolder agree on which
         * holder each row gets.
         */
        private const val VIEW_TYPE_ACTION = 100
        private const val VIEW_TYPE_MEMBER = 200
        private const val VIEW_TYPE_TEXT = 300
        private const val VIEW_TYPE_EMPTY = 900
    }
}
