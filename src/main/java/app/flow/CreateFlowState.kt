/*
 * Lists the phases that a flow creation reports through its state LiveData.
 */
package app.flow

enum class CreateFlowState {
    COMMITTING, COMMITTED, SWITCHING_TEMPLATE, FAILED
}
