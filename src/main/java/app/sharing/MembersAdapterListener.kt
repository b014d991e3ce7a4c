/*
 * Callbacks a members list raises for a member: selecting, adding, marking as client or internal,
 * more options, and deleting.
 */
package app.sharing

import android.view.View
import app.model.GroupMembership

interface MembersAdapterListener {
    fun onMemberSelected(member: GroupMembership)
    fun onAddMember(source: View, isClientMember: Boolean)
    fun onSetClient(member: GroupMembership)
    fun onSetInternal(member: GroupMembership)
    fun onMoreOptions(member: GroupMembership)
    fun onDelete(member: GroupMembership)
}
