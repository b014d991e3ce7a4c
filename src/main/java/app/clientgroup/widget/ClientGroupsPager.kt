/*
 * Builds the multi-selection tracker for the client groups list, keyed by String ids under the
 * selection id "client_groups", with selection state stored as strings.
 */
package app.clientgroup.widget

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy

// Builds the selection tracker for the client groups list
object ClientGroupsPager {
    /**
     * Lets Java callers use ClientGroupsPager.create(...) directly instead of going through
     * INSTANCE.
     */
    @JvmStatic
    fun create(recyclerView: RecyclerView): SelectionTracker<String> {
        // The RecyclerView's adapter must already be set and be a ClientGroupsAdapter; otherwise
        // both casts throw before the tracker is built.
        return SelectionTracker.Builder(
            "client_groups",
            recyclerView,
            AdapterKeyProvider(recyclerView.adapter as ClientGroupsAdapter),
            GroupKeyProvider(recyclerView),
            StorageStrategy.createStringStorage()
        ).withSelectionPredicate(SelectionPredicate(recyclerView.adapter as ClientGroupsAdapter)).build()
    }
}
