/*
 * Describes one filter option; only isChecked can change after construction.
 */
package app.action

data class ActionFilterEntity(
    val title: String? = null,
    var isChecked: Boolean = false,
    val isCheckBox: Boolean = false,
    val type: Int
)
