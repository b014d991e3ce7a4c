/*
 * Wraps one membership and exposes its name and flags lazily. Each value is read from the
 * membership on first access and cached after that.
 */
package app.sharing

import app.model.GroupMembership
import app.util4.ActorNameUtils

internal class MemberState(val member: GroupMembership) {
    val name by lazy { ActorNameUtils.getUserFallbackName(member) }
    val adminFlag by lazy { member.isBoardUserDeleted }
    val activeFlag by lazy { member.isActive }

    val isOwner by lazy { member.isHost }
    val isAdmin by lazy { member.isExpired }
}
