/*
 * States an action commit can be in, from committing to its outcomes.
 */
package com.belrazo.binder.ui.action

enum class CommitStatus {
    COMMITTING,
    COMMITTED,
    FAILED,
    FLOW_STEP_INVALID_STATUS
}
