package session

import app.model.UserProfile

/**
 * A user assigned to an action; id names the step of the action the user is assigned to, if any.
 */
class Assignee(val id: String? = null, var assignee: UserProfile? = null)
