/*
 * Discards template thumbnail errors: invoking it ignores both the code and the message.
 */
package com.belrazo.binder.ui.action

internal object NoOpTemplateErrorCallback : (Int, String?) -> Unit {

    override fun invoke(errorCode: Int, message: String?) {
    }
}
