package app.data

import app.model.BinderTransaction
import app.model.UserProfile

/**
 * One step of a new action: its assignee, order, button style and actions.
 */
class StepConfig {
    var assignee: UserProfile? = null
    var assigneeId: String? = null
    var type = 0
    var order = 0
    var style = 0
    val actions: MutableList<BinderTransaction.StepAction> = ArrayList()
}
