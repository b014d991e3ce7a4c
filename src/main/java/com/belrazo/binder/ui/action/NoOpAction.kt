package com.belrazo.binder.ui.action

/**
 * A function that does nothing.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() {
        doNothing()
    }

    private fun doNothing() {}
}
