package app.text

/**
 * Shared base type in this package; it adds no members of its own.
 */
internal open class WorkflowObject : ApiHelper()
