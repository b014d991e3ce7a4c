package app.overview.adapter

import app.meet3.ItemSearchService.BoardItem
import org.greenrobot.eventbus.EventBus

abstract class ItemFilter {
    /**
     * Clears keys gathered during any earlier attachment and registers once, because EventBus
     * throws if the same subscriber is registered twice.
     */
    fun attach() {
        reset()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun detach() {
        reset()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    abstract fun reset()

    /**
     * Board id and sequence are joined with a separator that never occurs in the sequence, so
     * distinct pairs produce distinct keys.
     */
    fun buildKey(binderId: String, sequence: Long) = "$binderId|$sequence"

    abstract fun filter(items: List<BoardItem>): List<BoardItem>
}
