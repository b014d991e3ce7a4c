/*
 * Groups chats into per-team sections and hands them to the listener. rebuildChatList collects
 * allChats (plus, while searching, unmatchedChats not already in allChats), keeps those with team
 * or client links that pass the filter, and sorts them newest first. It then maps each team to its
 * own chats and to the chats of clients linked to it, resolves team names, trims sections to
 * search hits, and passes the ordered sections to onModeDataUpdated.
 */
package com.belrazo.mepsdk.timeline

import androidx.collection.ArraySet
import app.timeline.filter.FilterData
import app.timeline.filter.FilterModeListener
import app.timeline.filter.FilteredResultsState
import app.timeline.filter.TeamSection
import java.util.TreeSet

internal class ChatGroupingLoader(
    listener: FilterModeListener?,
    provider: ChatWrapperProvider
) : BaseChatListPresenter(
    listener,
    provider,
    FilterData(false)
) {

    /**
     * A chat qualifies when it lists any team id or any client-to-team entry; chats with neither
     * are dropped in rebuildChatList before grouping.
     */
    override fun hasClientMembers(chat: ChatWrapper): Boolean {
        return chat.teamIds.isNotEmpty() || chat.client2Teams.isNotEmpty()
    }

    override fun rebuildChatList() {
        val teamClients = LinkedHashMap<String, ArraySet<String>>()
        val clientChats = LinkedHashMap<String, ArraySet<String>>()

        val teamChats = LinkedHashMap<String, ArraySet<String>>()
        val clientTeams = LinkedHashMap<String, Set<String>>()

        val chats = buildList<ChatWrapper> {
            addAll(allChats.values)

            // Unmatched chats are added only while searching, and only when allChats lacks their
            // id, so each id appears once in chats.
            if (provider.isSearching) {
                val unmatchedSubset = ArrayList<ChatWrapper>()
                val unmatchedValues = unmatchedChats.values
                for (wrapper in unmatchedValues) {
                    if (!allChats.containsKey(wrapper.id)) {
                        unmatchedSubset.add(wrapper)
                    }
                }
                addAll(unmatchedSubset)
            }
        }

        val filteredList = ArrayList<ChatWrapper>()
        for (chat in chats) {
            if (!hasClientMembers(chat) || !ChatListModePresenter.matchesFilter(chat, filterData)) {
                continue
            }
            filteredList.add(chat)
        }
        // The order matters: clientTeams below keeps the first team set seen per client, so the
        // most recently updated chat decides which teams a client belongs to.
        filteredList.sortWith(ChatListManager.chatOrder)

        for (chat in filteredList) {
            val seen = LinkedHashSet<String>()
            for ((clientId, myTeamIds) in chat.client2Teams) {
                if (!clientTeams.containsKey(clientId)) {
                    clientTeams[clientId] = myTeamIds
                    seen.addAll(myTeamIds)
                }
                // Every chat naming the client is recorded, even when its team set was not the one
                // kept.
                val chatIds = clientChats.getOrPut(clientId) { ArraySet() }
                chatIds.add(chat.id)
            }

            val teamIds = ArrayList<String>()
            for (teamId in chat.teamIds) {
                // A team gets the chat directly only when isInviteByTeam is true for it.
                if (!chat.isInviteByTeam(teamId)) {
                    continue
                }
                teamIds.add(teamId)
            }
            for (teamId in teamIds) {
                val chatIds = teamChats.getOrPut(teamId) { ArraySet() }
                chatIds.add(chat.id)
            }
        }

        // Inverts clientTeams into teamClients, so each team knows the clients linked to it.
        for ((clientId, teamIds) in clientTeams) {
            for (id in teamIds) {
                val clientIds = teamClients.getOrPut(id) { ArraySet() }
                clientIds.add(clientId)
            }
        }

        ArrayList<ChatWrapper>().sortedWith(ChatListManager.chatOrder)

        // Example: team T with client C, where C's chats are {a, b} and teamChats[T] is {c}, ends
        // with {a, b, c}; a team with no direct chats gets a new set holding its clients' chats.
        for ((teamId, clientIds) in teamClients) {
            val teamChatIds = teamChats[teamId] ?: ArraySet()
            for (clientId in clientIds) {
                val clientChatIds = clientChats[clientId] ?: continue
                teamChatIds.addAll(clientChatIds)
            }
            if (teamChatIds.isEmpty()) {
                continue
            }
            teamChats[teamId] = teamChatIds
        }

        val map = LinkedHashMap<String, TreeSet<ChatWrapper>>()
        for ((teamId, chatIds) in teamChats) {
            for (chatId in chatIds) {
                // Ids are looked up in allChats first, then unmatchedChats; ids found in neither
                // are skipped.
                val chat = allChats[chatId] ?: unmatchedChats[chatId] ?: continue
                ChatListModePresenter.addToGroup(map, teamId, chat)
            }
        }

        val isSearching = provider.isSearching

        // The TreeSet orders sections by BaseChatListPresenter.comparator and keeps only one of
        // any two sections it reports equal.
        val teamSections = TreeSet<TeamSection>(BaseChatListPresenter.comparator)
        for ((teamId, chats) in map) {
            // The name comes from the first chat in the group that knows the team; a team no chat
            // can name gets no section.
            val teamName = chats.firstOrNull { it.getTeamName(teamId) != null }?.getTeamName(teamId) ?: continue
            var list: Collection<ChatWrapper> = chats
            if (provider.isSearching) {
                // A case-insensitive keyword hit on the team name keeps the whole group; otherwise
                // only chats in matchedChats or unmatchedChats stay.
                val all = teamName.contains(provider.keyword, true)
                val subset = ArrayList<ChatWrapper>()
                for (chatWrapper in list) {
                    if (all || matchedChats.containsKey(chatWrapper.id) || unmatchedChats.containsKey(chatWrapper.id)) {
                        subset.add(chatWrapper)
                    }
                }
                list = subset
            }
            // A team left with no chats after trimming gets no section.
            if (list.isEmpty()) {
                continue
            }
            val section = TeamSection(teamName, list.toMutableList(), isSearching, teamId)
            teamSections.add(section)
        }

        // Keyed by team id, the map keeps the comparator's section order.
        val sectionMap = LinkedHashMap<String, TeamSection>()
        for (section in teamSections) {
            val id = section.teamId
            sectionMap[id] = section
        }

        listener?.onModeDataUpdated(
            FilteredResultsState(
                filterData,
                provider.keyword,
                updater,
                sectionMap
            )
        )
    }
}
