/*
 * An internal open subclass of BoardMeetUtil that adds no members of its own.
 */
package app.text

import app.util4.BoardMeetUtil

internal open class WorkflowObject : BoardMeetUtil()
