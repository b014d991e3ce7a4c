package app.timeline.filter

import com.belrazo.mepsdk.timeline.ChatWrapper

/**
 * Read-only holder for search output; with every argument left at its default, it means a full
 * update with no results.
 */
class SearchResults(val chats: List<ChatWrapper> = emptyList(), val keyword: String = "", val titleMatchedChats: List<ChatWrapper> = emptyList(), val memberMatchedChats: List<ChatWrapper> = emptyList(), val isFullUpdate: Boolean = true)
