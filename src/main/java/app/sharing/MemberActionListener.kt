/*
 * Callback through which a member row reports an approve or decline tap for one membership.
 */
package app.sharing

import app.model.GroupMembership

interface MemberActionListener {
    fun onDecline(user: GroupMembership)

    fun onApprove(user: GroupMembership)
}
