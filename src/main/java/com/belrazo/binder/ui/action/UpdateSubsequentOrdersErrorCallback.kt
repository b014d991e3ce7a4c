/*
 * Error callback for renumbering the steps after a new step; it only logs, so nothing waits on it.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log

object UpdateSubsequentOrdersErrorCallback : Function2<Int, String?, Unit> {
    override fun invoke(errorCode: Int, message: String?) {
        Log.e("ActionViewModel", "updateSubsequentOrders: errorCode=$errorCode, message=$message")
    }
}
