/*
 * Allows several groups to be selected but refuses any row the adapter reports as disabled. The
 * requested state is ignored, so deselecting such a row is blocked too.
 */
package app.clientgroup.widget

import androidx.recyclerview.selection.SelectionTracker

/**
 * 设置是否可以选择，允许多选
 */
internal class SelectionPredicate(
        private val adapter: ClientGroupsAdapter

) : SelectionTracker.SelectionPredicate<String>() {

    override fun canSelectMultiple(): Boolean {
        return true
    }

    override fun canSetStateAtPosition(position: Int, nextState: Boolean): Boolean {
        return adapter.isPositionEnabled(position)
    }

    override fun canSetStateForKey(key: String, nextState: Boolean): Boolean {
        return adapter.isKeyEnabled(key)
    }
}
