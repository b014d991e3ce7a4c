/*
 * Hides sign documents whose board id and sequence key arrived in an event with what 509, 510 or
 * 511. Each code feeds its own key list from payload and obj. filter drops a matching SignDocument
 * and passes WorkflowTask and BinderTransaction items through untouched. reset clears all three
 * lists on attach and detach.
 */
package app.overview.adapter

import app.meet3.ItemSearchService.BoardItem
import app.model.WorkflowTask
import app.model.BinderTransaction
import app.model.SignDocument
import com.belrazo.util.Log
import app.meetings.model.MessageBusEvent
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
            // Every entity that is neither a WorkflowTask nor a BinderTransaction is cast to
            // SignDocument, so any other type, or a null entity, throws here.
            if (boardItem.toEntity() !is WorkflowTask && boardItem.toEntity() !is BinderTransaction) {
                val document = boardItem.toEntity() as SignDocument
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
    fun onSubscribeEvent(busEvent: MessageBusEvent) {
        // Each handled code expects payload to be the board id String and obj a single Long
        // sequence, unlike the list DeletedFileFilter reads; other codes are ignored.
        when (busEvent.what) {
            509 -> {
                Log.d(TAG, "ESign deleted: ${busEvent.payload} ${busEvent.obj}")
                eSignDeletedKeys.add(buildKey(busEvent.payload as String, busEvent.obj as Long))
            }
            510 -> {
                Log.d(TAG, "ESign declined: ${busEvent.payload} ${busEvent.obj}")
                eSignDeclinedKeys.add(buildKey(busEvent.payload as String, busEvent.obj as Long))
            }
            511 -> {
                Log.d(TAG, "ESign completed: ${busEvent.payload} ${busEvent.obj}")
                eSignCompletedKeys.add(buildKey(busEvent.payload as String, busEvent.obj as Long))
            }
        }
    }

    companion object {
        private val TAG = ESignFilter::class.java.simpleName
    }
}
