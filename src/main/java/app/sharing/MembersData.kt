/*
 * Pairs client and internal member lists with add flags, both flags defaulting to true.
 */
package app.sharing

import app.model.GroupMembership

data class MembersData(
    val clientUsers: List<GroupMembership> = ArrayList(),
    val canAddClient: Boolean = true,
    val internalUsers: List<GroupMembership> = ArrayList(),
    val canAddInternal: Boolean = true
)
