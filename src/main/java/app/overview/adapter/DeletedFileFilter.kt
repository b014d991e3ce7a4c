/*
 * Drops board items that were reported deleted over the event bus, and items whose parent folder
 * has folderType 20. The subscriber collects board id and sequence keys from events with what 508,
 * filter checks each item's key against that list, and reset empties the list on attach and
 * detach.
 */
package app.overview.adapter

import app.meet3.ItemSearchService.BoardItem
import app.model.BinderItem
import com.belrazo.util.Log
import app.meetings.model.MessageBusEvent
import org.greenrobot.eventbus.Subscribe

class DeletedFileFilter : ItemFilter() {

    private val deletedKeys = ArrayList<String>()

    override fun filter(items: List<BoardItem>): List<BoardItem> {
        val result = mutableListOf<BoardItem>()
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val boardItem = iterator.next()
            // Each item's entity must be a BinderItem, or this cast throws.
            val binderFile = boardItem.toEntity() as BinderItem
            val boardId = boardItem.boardId
            val key = buildKey(boardId, binderFile.sequence)
            val parent = binderFile.getParent()
            if (parent == null || parent.folderType != 20) {
                if (!deletedKeys.contains(key)) {
                    result.add(boardItem)
                }
            }
        }
        return result
    }

    override fun reset() {
        deletedKeys.clear()
    }

    @Subscribe
    fun onSubscribeEvent(busEvent: MessageBusEvent) {
        if (busEvent.what == 508) {
            for (l in busEvent.obj as List<*>) {
                Log.d(TAG, "file deleted: ${busEvent.payload} $l")
                // One event carries one board id in payload and a list of sequences in obj, so it
                // can add several keys.
                deletedKeys.add(buildKey(busEvent.payload as String, l as Long))
            }
        }
    }

    companion object {
        private val TAG = DeletedFileFilter::class.java.simpleName
    }
}
