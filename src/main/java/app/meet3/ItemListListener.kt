/*
 * Callback contract for changed, added and removed lists of WorkflowMilestone items.
 */
package app.meet3

import app.model.WorkflowMilestone

interface ItemListListener {

    fun onItemsChanged(items: List<WorkflowMilestone>)

    fun onItemsAdded(items: List<WorkflowMilestone>)

    fun onItemsRemoved(items: List<WorkflowMilestone>)

}
