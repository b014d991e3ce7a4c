/*
 * Discards thumbnail page errors: invoking it with any code and message does nothing.
 */
package com.belrazo.binder.ui.action

internal object NoOpErrorCallback : (Int, String?) -> Unit {

    override fun invoke(errorCode: Int, message: String?) {
    }
}
