package com.belrazo.mepsdk.timeline

import app.model.GroupMembership
import app.model.UserBinder
import app.util4.ActorNameUtils
import app.util4.DateTimeUtils

/**
 * A chat of the timeline lists: the user's board, with the members, client members and teams the
 * lists group, filter and search it by. preload reads the members when the wrapper is made,
 * otherwise on first use.
 */
class ChatWrapper private constructor(val session: UserBinder) {
    val id: String get() = session.binderId
    val binderId: String get() = id
    val name: String get() = session.name ?: ""
    val unreadCount: Int get() = session.unreadCount
    /** The last feed's time; with no feed yet, when the chat was made (as Chat has it). */
    val lastUpdateTime: Long get() = session.lastFeedTimestamp.takeIf { it > 0 } ?: session.createdTime
    val isActive: Boolean get() = session.isWorkflowChat
    /** The time of the chat's last update as its row shows it: the time today, else the date. */
    val chatKey: String get() = DateTimeUtils.formatTimeOrDate(lastUpdateTime)
    val members: List<GroupMembership> by lazy { session.board?.members.orEmpty() }
    val teams: List<GroupMembership> by lazy { session.board?.teams.orEmpty() }
    val clientMembers: List<GroupMembership> by lazy { members.filter { it.isRestricted } }
    val teamIds: List<String> by lazy { teams.map { it.groupId } }
    val client2Teams: Map<String, Set<String>> by lazy { clientMembers.associate { it.userId to it.teams.orEmpty().toSet() } }

    /** The members a member search matched, shown on the chat's message line. */
    var selectedConversations: List<GroupMembership> = emptyList()

    /** The message line without a search: the members' names in their order. */
    val tenantId: String get() = members.joinToString { ActorNameUtils.getDisplayName(it) }

    fun getConversation(clientId: String): GroupMembership? = clientMembers.find { it.userId == clientId }

    fun getTeamName(teamId: String): String? = teams.find { it.groupId == teamId }?.teamName

    fun isInviteByTeam(teamId: String): Boolean = members.any { it.isFromTeam && teamId in it.teams }

    fun matches(userBinder: UserBinder): Boolean = userBinder.binderId == id

    companion object {
        @JvmStatic
        fun from(userBinder: UserBinder, preload: Boolean): ChatWrapper =
            ChatWrapper(userBinder).apply { if (preload) client2Teams }
    }
}
