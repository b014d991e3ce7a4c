package com.belrazo.binder.ui.action

import app.meet3.ApiClient

/**
 * Run after files are copied into a loaded binder; it disconnects the interactor that loaded it.
 */
class FlowReloadAction(private val interactor: ApiClient) : Function0<Unit> {
    override fun invoke() {
        interactor.disconnect()
    }
}
