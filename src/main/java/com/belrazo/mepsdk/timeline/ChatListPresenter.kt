/*
 * Groups chats that have client members into one section per client, and hands the sections to the
 * listener. Chats must pass the current filter, and while searching they must also match by
 * keyword or by member. The base class keeps allChats, matchedChats and unmatchedChats current and
 * calls rebuildChatList after each change, while this class decides which chats qualify and how
 * sections are built.
 */
package com.belrazo.mepsdk.timeline

import app.timeline.filter.ClientSection
import app.timeline.filter.FilterData
import app.timeline.filter.FilterModeListener
import app.timeline.filter.FilteredResultsState
import app.util4.ActorNameUtils
import java.util.TreeSet

internal class ChatListPresenter(
    listener: FilterModeListener?,
    provider: ChatWrapperProvider
) : BaseChatListPresenter(listener, provider, FilterData(false)) {
    override fun hasClientMembers(chat: ChatWrapper): Boolean {
        // need to filter out chats without any client members.
        return chat.clientMembers.map { it.userId }.isNotEmpty()
    }

    override fun rebuildChatList() {
        val clientSectionMap = mutableMapOf<String, TreeSet<ChatWrapper>>()
        val chats = buildList {
            addAll(allChats.values)

            // In search mode, also show chats matched by member.
            if (searchState.isSearching) {
                // Member-matched chats already in allChats are skipped so that no chat is listed
                // twice.
                addAll(unmatchedChats.values.filter { !allChats.containsKey(it.binderId) })
            }
        }

        val chatToShow = chats
            .filter { chat -> hasClientMembers(chat) }
            .filter { chat -> matchesFilter(chat, filterData) }

        for (chat in chatToShow) {
            for (client in chat.clientMembers) {
                clientSectionMap.addToGroup(client.userId, chat)
            }
        }

        val isShowAll = searchState.isSearching
        // Sections sort by the chat order of their first chat, then by name, case-insensitively.
        val clientSections = TreeSet<ClientSection>(comparator)
        for ((clientId, chatSet) in clientSectionMap) {
            // If the set's first chat gives no conversation for this client, the whole section is
            // skipped.
            val client = chatSet.first().getConversation(clientId)?:continue
            val name = ActorNameUtils.getFallbackName(client)
            var sectionChats: Collection<ChatWrapper> = chatSet
            if (searchState.isSearching) {
                // A client whose name contains the keyword, ignoring case, keeps all its chats,
                // while other clients keep only keyword- or member-matched chats.
                val showAllChats = name.contains(searchState.keyword, true)
                sectionChats = sectionChats.filter { chat ->
                    showAllChats ||
                            matchedChats.containsKey(chat.binderId) ||
                            unmatchedChats.containsKey(
                                chat.binderId
                            )
                }
            }
            // Sections emptied by the search filter are not shown.
            if (sectionChats.isNotEmpty()) {
                clientSections.add(ClientSection(name, sectionChats.toMutableList(), isShowAll, client))
            }
        }

        // The LinkedHashMap keeps the TreeSet's sorted order for the listener.
        val clientSectionsById = LinkedHashMap<String, ClientSection>().also {
            clientSections.forEach { clientSection -> it[clientSection.client.userId] = clientSection }
        }

        // Call callback to update the chat list.
        listener?.onModeDataUpdated(
            FilteredResultsState(
                filterData,
                searchState.keyword,
                updater,
                clientSectionsById
            )
        )
    }
}
