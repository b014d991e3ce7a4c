package entity

import app.model.BinderTransaction

/** The actions that each step added for an assignee is created with. */
class ActionTemplate {
    val actions: MutableList<BinderTransaction.StepAction> = ArrayList()
}
