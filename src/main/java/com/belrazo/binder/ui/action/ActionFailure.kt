/*
 * Concrete ActionError that passes its error code and message straight to the base.
 */
package com.belrazo.binder.ui.action

class ActionFailure(errorCode: Int, message: String) :
        ActionError(errorCode, message)
