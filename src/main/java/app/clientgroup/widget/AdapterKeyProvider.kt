/*
 * Maps list positions to group ids and back for the selection library by asking the adapter, using
 * the cached key scope.
 */
package app.clientgroup.widget

import androidx.recyclerview.selection.ItemKeyProvider

/**
 * 根据index/position 和key的映射关系
 */
internal class AdapterKeyProvider(private val adapter: ClientGroupsAdapter)
    : ItemKeyProvider<String>(ItemKeyProvider.SCOPE_CACHED) {
    override fun getKey(position: Int): String? {
        return adapter.getTeamIdAt(position)
    }

    override fun getPosition(key: String): Int {
        return adapter.indexOfKey(key)
    }
}
