/*
 * An ActionError subtype that adds nothing beyond the error code and message it passes up.
 */
package com.belrazo.binder.ui.action

class ServerActionError(errorCode: Int, message: String) :
    ActionError(errorCode, message)
