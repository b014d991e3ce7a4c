/*
 * An immutable pair of a numeric error code and an optional message.
 */
package app.flow

data class APIError(val code: Int, val message: String?)
