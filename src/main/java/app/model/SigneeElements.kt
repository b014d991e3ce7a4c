package app.model

/**
 * A signee of a signature file and the ids of the elements assigned to it, as sent when signees
 * are added, updated or deleted.
 */
class SigneeElements(
    var signeeId: String? = null,
    var userId: String? = null,
    var elements: List<String>? = null,
    var orderNumber: String? = null
)
