/*
 * Rebuilds the grouped sections in one pass: chats passing hasClientMembers and filterData are
 * grouped by workflow template name, each non-empty group becomes a TemplateChatSection, and the
 * sections, in comparator order and keyed by template, go to the listener.
 */
package com.belrazo.mepsdk.timeline

import app.timeline.filter.FilterData
import app.timeline.filter.FilterModeListener
import app.timeline.filter.FilteredResultsState
import app.timeline.filter.TemplateChatSection
import java.util.TreeSet

/**
 * The flow chats grouped by the template they were made from, one section a template; chats of
 * no template go under [title]. While searching, a section whose name has the keyword shows all
 * its chats, the others only the matched ones.
 */
internal class GroupedChatListPresenter(
    listener: FilterModeListener?,
    provider: ChatWrapperProvider,
    private val title: String
) : BaseChatListPresenter(listener, provider, FilterData(false)) {
    override fun hasClientMembers(chat: ChatWrapper): Boolean = chat.isActive

    override fun rebuildChatList() {
        val groups = mutableMapOf<String, TreeSet<ChatWrapper>>()
        // While searching, chats from unmatchedChats join the pool unless allChats already holds
        // their binder id, so none is added twice.
        val chats = buildList {
            addAll(allChats.values)
            if (searchState.isSearching) {
                addAll(unmatchedChats.values.filter { !allChats.containsKey(it.binderId) })
            }
        }
        for (chat in chats) {
            if (hasClientMembers(chat) && matchesFilter(chat, filterData)) {
                // A null or an empty template name both group under the empty key, which is later
                // shown as title.
                groups.addToGroup(chat.session.workflowTemplateName.orEmpty(), chat)
            }
        }
        val sections = TreeSet<TemplateChatSection>(comparator)
        for ((template, chatSet) in groups) {
            val name = template.ifEmpty { title }
            var sectionChats: Collection<ChatWrapper> = chatSet
            // The check ignores case: with keyword "inv", a section named "Invoices" keeps all its
            // chats, while "Billing" keeps only those in matchedChats or unmatchedChats, and a
            // section left empty is dropped.
            if (searchState.isSearching && !name.contains(searchState.keyword, true)) {
                sectionChats = chatSet.filter {
                    matchedChats.containsKey(it.binderId) || unmatchedChats.containsKey(it.binderId)
                }
            }
            if (sectionChats.isNotEmpty()) {
                sections.add(TemplateChatSection(name, sectionChats.toMutableList(), searchState.isSearching, template))
            }
        }
        val sectionsByTemplate = LinkedHashMap<String, TemplateChatSection>()
        // The LinkedHashMap keeps the TreeSet's comparator order, keyed by each section's
        // templateName.
        sections.forEach { sectionsByTemplate[it.templateName] = it }
        listener?.onModeDataUpdated(FilteredResultsState(filterData, searchState.keyword, updater, sectionsByTemplate))
    }
}
