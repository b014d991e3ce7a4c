package app.text

import app.util4.BinderUtil2

/**
 * Shared base type in this package; it adds no members of its own.
 */
internal open class WorkflowObject : BinderUtil2()
