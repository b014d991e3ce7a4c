/*
 * Holds stateless checks that decide which actions the current user may take on a group
 * membership. Each public method delegates to one private predicate. The predicates combine
 * membership flags with global settings from SessionManager, FeatureConfig, FeatureToggles and the
 * profile config, so the same inputs can give different results when those settings change.
 */
package app.sharing

import feature.FeatureToggles
import app.meet3.MyProfileInteractorImpl
import app.model.Board
import app.model.GroupMembership
import app.res.FeatureConfig
import app.res.FeatureFlags
import app.sync.SessionManager
import app.util4.BoardMeetUtil
import app.util4.BinderActionUtil

/**
 * Permissions for actions on a group membership.
 *
 */
object MemberPermissions {

  fun isOwner(binderObject: Board, member: GroupMembership): Boolean {
    return hasOwnership(binderObject, member)
  }

  fun isManageable(me: GroupMembership, member: GroupMembership): Boolean {
    return canManageMember(me, member)
  }

  fun isRemovable(me: GroupMembership, member: GroupMembership): Boolean {
    return canRemoveMember(me, member)
  }

  fun isShareable(member: GroupMembership): Boolean {
    return canShareMember(member)
  }

  /**
   * Member management must be enabled, and me must be an editor or owner delegate. If me comes
   * from a team, a member who belongs to one of the profile's teams cannot be managed. Expired,
   * deleted or host members are never manageable.
   */
  private fun canManageMember(me: GroupMembership, member: GroupMembership): Boolean {
    return SessionManager.getInstance().messageManager.isMemberManagementEnabled() &&
      (me.isEditor || me.isOwnerDelegate) &&
      (!me.isFromTeam || !isInSharedGroup(member)) &&
      !member.isExpired &&
      !member.isBoardUserDeleted &&
      !member.isHost
  }

  private fun canRemoveMember(me: GroupMembership, member: GroupMembership): Boolean {
    return FeatureConfig.isMemberRemovalEnabled() &&
      me.isExpired &&
      me.isEditor &&
      !member.isHost &&
      member.isEditor &&
      !member.isPending &&
      !member.isBoardUserDeleted &&
      !member.isSelf
  }

  /**
   * Because && binds tighter than ||, the self member is always shareable. Any other member needs
   * the memberSharing toggle and must be neither pending nor deleted.
   */
  private fun canShareMember(member: GroupMembership): Boolean {
    return member.isSelf || FeatureToggles.getInstance()
      .isEnabled(FeatureFlags.memberSharing) && !member.isPending && !member.isBoardUserDeleted
  }

  /**
   * Ownership needs an editable chat, permission to reassign from the board owner to this member,
   * and the member's user being involved in the board.
   */
  private fun hasOwnership(binderObject: Board, member: GroupMembership): Boolean {
    return BoardMeetUtil.isEditableChat(binderObject) &&
      BinderActionUtil.canReassignAction(binderObject.owner, null, member, true) &&
      BinderActionUtil.isUserInvolved(binderObject, member.userId)
  }

  /**
   * Compares the member's tally id with the ids of the teams in the current profile config.
   */
  private fun isInSharedGroup(member: GroupMembership): Boolean {
    return member.isFromTeam && MyProfileInteractorImpl.getInstance().config.teams.any { it.id == member.tally.id }
  }
}
