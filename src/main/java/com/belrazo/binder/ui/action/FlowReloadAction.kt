package com.belrazo.binder.ui.action

import app.meet3.ApiClient

/**
 * Run after files are copied into a loaded binder; it cancels the milestones subscription.
 */
class FlowReloadAction(private val interactor: ApiClient) : Function0<Unit> {
    override fun invoke() {
        interactor.cancelMilestonesSubscription()
    }
}
