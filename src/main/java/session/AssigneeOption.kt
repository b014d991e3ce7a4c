package session

/** How many of an action's assignees must complete it. */
enum class AssigneeOption { ANYONE, MAJORITY, ALL }
