/*
 * Lists the three states of an action: initial, succeeded and failed.
 */
package com.belrazo.binder.ui.action

enum class ActionState {
    INIT,
    SUCCESS,
    FAILURE
}
