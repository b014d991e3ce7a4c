package flow

import app.model.Base
import app.model.BinderTransaction
import app.model.SignDocument

/**
 * What a flow step made in a temporary binder carries into the real flow: the temp binder's id
 * and view token, the step's action (its document) or transaction, its custom data and its base object (a to-do).
 * The view token sent with the step defaults to the temp binder's view token.
 */
class FlowTemplate(
    val boardId: String? = null,
    val boardViewToken: String? = null,
    val transaction: BinderTransaction? = null,
    val customData: String? = null,
    val baseObject: Base? = null,
    val viewToken: String? = boardViewToken,
    val action: SignDocument? = null,
    val subType: String? = null
) {
    fun getDocument(): SignDocument? = action
}
