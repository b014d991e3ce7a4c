package app.overview.adapter

import app.meet3.ItemSearchService.BoardItem
import app.model.BinderTodo
import app.model.BinderTransaction
import app.model.SignatureFile
import com.belrazo.util.Log
import events.BusEvent2
import org.greenrobot.eventbus.Subscribe

class ESignFilter : ItemFilter() {

    private val eSignDeletedKeys = ArrayList<String>()
    private val eSignDeclinedKeys = ArrayList<String>()
    private val eSignCompletedKeys = ArrayList<String>()

    override fun reset() {
        eSignDeletedKeys.clear()
        eSignCompletedKeys.clear()
        eSignDeclinedKeys.clear()
    }

    override fun filter(items: List<BoardItem>): List<BoardItem> {
        val result = mutableListOf<BoardItem>()
        items.forEach { boardItem ->
            var isFiltered = false
            if (boardItem.toEntity() !is BinderTodo && boardItem.toEntity() !is BinderTransaction) {
                val document = boardItem.toEntity() as SignatureFile
                val key = buildKey(boardItem.boardId, document.sequence)
                if (eSignCompletedKeys.contains(key) ||
                    eSignDeclinedKeys.contains(key) ||
                    eSignDeletedKeys.contains(key)
                ) {
                    isFiltered = true
                }
            }
            if (!isFiltered) {
                result.add(boardItem)
            }
        }

        return result
    }

    @Subscribe
    fun onSubscribeEvent(busEvent: BusEvent2) {
        when (busEvent.type) {
            // Events 509, 510 and 511 carry the board id as source and one sequence as data. They
            // record deleted, declined and completed signatures, and all three hide the item.
            509 -> {
                Log.d(TAG, "ESign deleted: ${busEvent.source} ${busEvent.data}")
                eSignDeletedKeys.add(buildKey(busEvent.source as String, busEvent.data as Long))
            }
            510 -> {
                Log.d(TAG, "ESign declined: ${busEvent.source} ${busEvent.data}")
                eSignDeclinedKeys.add(buildKey(busEvent.source as String, busEvent.data as Long))
            }
            511 -> {
                Log.d(TAG, "ESign completed: ${busEvent.source} ${busEvent.data}")
                eSignCompletedKeys.add(buildKey(busEvent.source as String, busEvent.data as Long))
            }
        }
    }

    companion object {
        private val TAG = ESignFilter::class.java.simpleName
    }
}
