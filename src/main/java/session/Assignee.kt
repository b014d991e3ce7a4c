package session

import app.model.UserProfile

/**
 * A user assigned to an action; id names the step of the action the user is assigned to, if any.
 * The callers read the user as assignee or as user.
 */
class Assignee(val id: String? = null, var assignee: UserProfile? = null) {
    val user: UserProfile? get() = assignee
}
