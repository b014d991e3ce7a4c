/*
 * Error callback for step renumbering that only logs; the failure is not passed on to any caller.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log

object UpdateStepOrdersErrorCallback: Function2<Int, String?, Unit> {
    override fun invoke(errorCode: Int, message: String?) {
        Log.e("ActionViewModel", "updateStepOrderNumbers: errorCode=$errorCode, message=$message")
    }
}
