package com.belrazo.binder.ui.action

import android.widget.ImageView
import android.widget.TextView
import com.belrazo.mepsdk.widget.MXCoverView
import app.model.BinderMember
import app.model.GroupMembership

/**
 * Supplies the layout and flags for a member row and binds one member into its views.
 */
interface MemberRowBinder {

    fun getLayoutResId(): Int

    fun isClickable(): Boolean

    fun isCheckable(): Boolean

    fun isDividerVisible(): Boolean

    fun bindView(member: BinderMember?, avatar: MXCoverView, title: TextView, status: TextView, badge: ImageView)

    /**
     * A group membership (a step's assignee) is bound as the binder member with the same object and
     * item id.
     */
    fun bindView(member: GroupMembership?, avatar: MXCoverView, title: TextView, status: TextView, badge: ImageView) {
        bindView(member as? BinderMember ?: member?.let { BinderMember(it.objectId, it.id) }, avatar, title, status, badge)
    }
}
