/*
 * Callback contract for assignee lists: changes, additions and removals.
 */
package app.meet3

import app.model.Feed

interface AssigneeListListener {

    fun onAssigneesChanged(items: List<Feed>)

    fun onAssigneesAdded(items: List<Feed>)

    fun onAssigneesRemoved(items: List<Feed>)

}
