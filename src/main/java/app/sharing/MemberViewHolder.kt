/*
 * Row view for one membership request, inflated from the member-request layout, with its child
 * views looked up once in init. bind fills in the avatar, name and email and wires the approve and
 * decline buttons to the listener. It hides both buttons when the board's conversation is blocked.
 * Every visible state is set on each bind, so a reused holder shows nothing left over from its
 * previous member.
 */
package app.sharing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView

import app.model.Board
import app.model.GroupMembership

import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes

import app.util4.ActorNameUtils
import app.util4.BoardMeetUtil

internal class MemberViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(LayoutRes.item_member_request, parent, false)
) {
    private val divider: View
    private val avatar: MXCoverView
    private val titleView: TextView
    private val subtitleView: TextView
    private val declineButton: Button
    private val approveButton: Button

    init {
        divider = itemView.findViewById<View>(IdRes.divider)
        avatar = itemView.findViewById<MXCoverView>(IdRes.cv_avatar)
        titleView = itemView.findViewById<TextView>(IdRes.tv_title)
        subtitleView = itemView.findViewById<TextView>(IdRes.tv_subtitle)
        declineButton = itemView.findViewById<Button>(IdRes.btn_decline)
        approveButton = itemView.findViewById<Button>(IdRes.btn_approve)
    }

    /**
     * visible controls only the divider. The adapter passes false for the first member row.
     */
    fun bind(visible: Boolean, user: GroupMembership, binderObject: Board, listener: MemberActionListener) {
        this.divider.setVisibility(if (visible) View.VISIBLE else View.GONE)

        val userId = user.userId
        // A null or empty user id gets a colored default avatar instead of a member cover.
        if (userId == null || userId.isEmpty()) {
            CoverImageHelper.setColorCover(avatar, intArrayOf(DrawableResources.drawableDefaultAvatar))
        } else {
            CoverImageHelper.setMemberCover(avatar, user, false)
        }

        titleView.setText(ActorNameUtils.getFallbackName(user))
        // A null email is shown as empty text, so a recycled row does not keep the previous
        // member's address.
        subtitleView.setText(user.email ?: "")

        // Click listeners are reassigned on every bind, so a tap always reports the member
        // currently bound to this row.
        declineButton.setOnClickListener { view ->
            dispatchDecline(listener, user, view)
        }
        approveButton.setOnClickListener { view ->
            dispatchApprove(listener, user, view)
        }
        // Both buttons use GONE rather than INVISIBLE, so a blocked conversation frees their space
        // in the row.
        declineButton.setVisibility(if (!BoardMeetUtil.isConversationBlocked(binderObject)) View.VISIBLE else View.GONE)
        approveButton.setVisibility(if (!BoardMeetUtil.isConversationBlocked(binderObject)) View.VISIBLE else View.GONE)
    }

    /**
     * The clicked view is accepted but not used; only the membership is forwarded to the listener.
     */
    private fun dispatchDecline(listener: MemberActionListener, user: GroupMembership, view: View) {
        listener.onDecline(user)
    }

    private fun dispatchApprove(listener: MemberActionListener, user: GroupMembership, view: View) {
        listener.onApprove(user)
    }
}
