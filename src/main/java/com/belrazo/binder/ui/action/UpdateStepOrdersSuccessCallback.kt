/*
 * Success callback for step renumbering that only logs.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log

object UpdateStepOrdersSuccessCallback: Function0<Unit> {
    override fun invoke() {
        Log.d("ActionViewModel", "updateStepOrderNumbers: success")
    }
}
