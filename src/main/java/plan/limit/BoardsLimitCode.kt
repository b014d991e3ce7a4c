package plan.limit

/**
 * Codes for the Boards limit.
 */
enum class BoardsLimitCode {
    // Reached the Boards limit
    REACHED,
    // Not reached the Boards limit
    UNREACHED,
    // Exceeded the Boards limit
    EXCEEDED,
    // Unlimited boards
    UNLIMITED,
}
