package session

/** Whether an action's assignees act one after another or all at once. */
enum class AssigneeOrder { SEQUENTIAL, PARALLEL }
