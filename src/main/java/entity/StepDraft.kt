package entity

import app.model.BinderTransaction
import app.model.UserProfile

/**
 * One step of an action still being set up: the member it is assigned to (or the assignee's id
 * when only that is known), its order (steps with the same order run in parallel), its status,
 * type and button style (0 buttons, 10 checkboxes), the assignee group it belongs to, if any, and
 * the actions it offers.
 */
class StepDraft {
    var member: UserProfile? = null
    var assigneeId: String? = null
    var type: Int = 0
    var style: Int = 0
    var order: Int = 0
    var status: Int = 0
    var assigneeGroupId: String? = null
    val actions: MutableList<BinderTransaction.StepAction> = ArrayList()
}
