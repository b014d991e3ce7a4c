/*
 * Sealed base for action errors: every subtype carries a numeric code and a message.
 */
package com.belrazo.binder.ui.action

sealed class ActionError(val code: Int, val message: String)
