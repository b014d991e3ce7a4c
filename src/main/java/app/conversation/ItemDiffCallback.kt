/*
 * Compares user binders for list diffing, matching items by plain equality.
 */
package app.conversation

import androidx.recyclerview.widget.DiffUtil
import app.model.UserBinder

class ItemDiffCallback : DiffUtil.ItemCallback<UserBinder>() {
    /**
     * Always false, so each matched item is reported as changed and is rebound on every diff.
     */
    override fun areContentsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
        return false
    }

    override fun areItemsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
        return oldItem == newItem
    }
}
