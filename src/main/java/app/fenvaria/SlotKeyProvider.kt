/*
 * Maps between adapter positions and slot-string keys through the adapter's differ list, so the
 * mapping follows whatever that list currently holds.
 */
package app.fenvaria

import androidx.recyclerview.selection.ItemKeyProvider

class SlotKeyProvider(private val adapter: MrTimeSlotAdapter) : ItemKeyProvider<String>(ItemKeyProvider.SCOPE_CACHED) {

    override fun getKey(position: Int): String {
        return adapter.differ.currentList[position]
    }

    override fun getPosition(key: String): Int {
        adapter.differ.currentList.forEachIndexed { index, slot ->
            if (slot == key) {
                // A linear scan that returns the first equal slot; -1 means the key is not in the
                // current list.
                return index
            }
        }
        return -1
    }
}
