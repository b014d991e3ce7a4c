/*
 * Search state holding two chat lists. It counts as empty only when both lists are empty, and
 * isLoadMore defaults to false.
 */
package app.timeline.filter

import com.belrazo.mepsdk.timeline.ChatWrapper

class ChatSearchState(filterData: FilterData, searchKey: String, updateBy: UpdateBy, val chats: List<ChatWrapper>, val memberMatchedChats: List<ChatWrapper>, val isLoadMore:Boolean = false) :
    BaseSearchState(filterData, searchKey, updateBy) {

    override fun isEmpty(): Boolean {
        return chats.isEmpty() && memberMatchedChats.isEmpty()
    }
}
