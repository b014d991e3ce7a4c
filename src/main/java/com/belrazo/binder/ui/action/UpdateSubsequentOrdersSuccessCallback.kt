/*
 * Success callback for renumbering the steps after a new step; it only logs.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log

object UpdateSubsequentOrdersSuccessCallback: Function0<Unit> {
    override fun invoke() {
        Log.d("ActionViewModel", "updateSubsequentOrders: success")
    }
}
