/*
 * Holds a binder action record; label, name and read sit outside equality and copy.
 */
package app.action

import app.model.BinderEntity

data class ActionEntity(
    val binderId: String? = null,
    val feedSequence: Long? = 0L,
    val type: String? = null,
    val entity: BinderEntity? = null
) {
    var label: String? = null
    var name: String? = null
    var read: Boolean? = false
}
