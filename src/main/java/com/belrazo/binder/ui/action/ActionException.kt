/*
 * Action error type that passes an error code and message to ActionError.
 */
package com.belrazo.binder.ui.action

class ActionException(errorCode: Int, message: String) : ActionError(errorCode, message)
