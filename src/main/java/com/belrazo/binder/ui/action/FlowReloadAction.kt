package com.belrazo.binder.ui.action

import sdk.BinderInteractor

/**
 * Run after files are copied into a loaded binder; it cancels the milestones subscription.
 */
class FlowReloadAction(private val interactor: BinderInteractor) : Function0<Unit> {
    override fun invoke() {
        interactor.cancelMilestonesSubscription()
    }
}
