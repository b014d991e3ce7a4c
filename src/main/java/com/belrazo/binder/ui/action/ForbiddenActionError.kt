/*
 * An ActionError subtype that passes its error code and message straight to ActionError.
 */
package com.belrazo.binder.ui.action

class ForbiddenActionError(errorCode: Int, message: String) :
    ActionError(errorCode, message)
